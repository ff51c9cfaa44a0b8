/*
 * Remote interface of the SMS configuration bean. It reads the SMS gateway or modem settings,
 * sends a test SMS, and saves new settings.
 */
package br.com.meldaria.msd.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SmsConfigSP extends EJBObject {
    public void getConfig(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void mandarMensagem(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void saveConfig(ServiceContext ctx) throws MGEModelException, RemoteException;
}
