/*
 * EJB session-bean class whose container callbacks for activation, passivation, context setup and
 * removal pass straight to SmsConfigSPBean; unsetSessionContext has an empty body.
 */
package br.com.meldaria.msd.model.facades;

import javax.ejb.SessionBean;

public class SmsConfigSPSession extends SmsConfigSPBean implements SessionBean {

	public void ejbActivate() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx)
			throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbRemove();
	}

}
