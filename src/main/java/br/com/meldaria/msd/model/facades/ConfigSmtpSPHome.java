/*
 * Home interface that creates the SMTP configuration bean under the COMP_NAME and JNDI_NAME shown
 * here.
 */
package br.com.meldaria.msd.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfigSmtpSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ConfigSmtpSP";
    public static final String JNDI_NAME = "mge/msd/ejb/session/ConfigSmtpSP";

    public ConfigSmtpSP create() throws CreateException, RemoteException;
}
