/*
 * Container-facing subclass of the SMTP configuration bean. Its lifecycle callbacks delegate to
 * the parent, and it relies on the parent's empty ejbCreate. Its constructor uses the parent's
 * default DAO.
 */
package br.com.meldaria.msd.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConfigSmtpSPSession extends ConfigSmtpSPBean implements SessionBean {
    public ConfigSmtpSPSession() {
        super();
    }

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException {
        // Passing the context up is required, because the parent's save path calls setRollbackOnly
        // on it.
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

}
