/*
 * Remote interface through which clients ask the queue-tracking session bean to mark queued
 * messages for resending.
 */
package br.com.meldaria.msd.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AcompanhamentoFilaEmailSP extends EJBObject {
    public void reenviar(ServiceContext ctx) throws MGEModelException, RemoteException;
}
