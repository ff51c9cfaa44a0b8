/*
 * Session bean class for the data-collector job that forwards the container's activate, passivate,
 * set-context and remove callbacks to ColetorDadosJobBean, so the job logic lives in that
 * superclass and only the lifecycle entry points are declared here.
 */
package br.com.meldaria.msd.model.jobs;

import javax.ejb.SessionContext;

public class ColetorDadosJobSession extends ColetorDadosJobBean implements javax.ejb.SessionBean {

	public ColetorDadosJobSession() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
   
	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		
		super.ejbActivate();
	}
	
	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		
		super.ejbPassivate();
	}
	
	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	public void setSessionContext(SessionContext ctx)
		throws javax.ejb.EJBException, java.rmi.RemoteException {
		
		super.setSessionContext(ctx);
	}
	
	/**
	 * Makes no superclass call; clearing the context does nothing here.
	 */
	public void unsetSessionContext() {
	}
	
	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
		
		super.ejbRemove();
	}

}
