/*
 * Session-bean subclass of EnviadorMsgJobBean. Its ejbActivate, ejbPassivate, setSessionContext
 * and ejbRemove callbacks delegate to the superclass, and the constructor and unsetSessionContext
 * do nothing.
 */
package br.com.meldaria.msd.model.jobs;

public class EnviadorMsgJobSession extends EnviadorMsgJobBean implements javax.ejb.SessionBean {

	public EnviadorMsgJobSession() {
	}

	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}
}
