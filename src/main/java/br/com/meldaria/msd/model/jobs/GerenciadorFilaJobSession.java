/*
 * Session-bean subclass of GerenciadorFilaJobBean whose container callbacks delegate to the bean
 * class. There each callback is empty except setSessionContext, which stores the context, and
 * unsetSessionContext does nothing.
 */
package br.com.meldaria.msd.model.jobs;

public class GerenciadorFilaJobSession extends GerenciadorFilaJobBean implements javax.ejb.SessionBean {

	public GerenciadorFilaJobSession() {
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
