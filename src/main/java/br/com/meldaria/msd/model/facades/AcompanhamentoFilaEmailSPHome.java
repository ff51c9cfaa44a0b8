/*
 * Home interface that creates the queue-tracking session bean; COMP_NAME and JNDI_NAME are the
 * names clients look it up by.
 */
package br.com.meldaria.msd.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AcompanhamentoFilaEmailSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/AcompanhamentoFilaEmailSP";
    public static final String JNDI_NAME = "mge/msd/ejb/session/AcompanhamentoFilaEmailSP";

    public AcompanhamentoFilaEmailSP create() throws CreateException, RemoteException;
}
