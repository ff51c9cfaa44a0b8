/*
 * Home interface that creates the SMS configuration bean under the COMP_NAME and JNDI_NAME shown
 * here.
 */
package br.com.meldaria.msd.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SmsConfigSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/SmsConfigSP";
    public static final String JNDI_NAME = "mge/msd/ejb/session/SmsConfigSP";

    public SmsConfigSP create() throws CreateException, RemoteException;
}
