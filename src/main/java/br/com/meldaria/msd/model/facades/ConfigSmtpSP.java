/*
 * Remote interface of the SMTP configuration bean. It saves and loads the global SMTP settings and
 * sends test mails, either through those global settings or through an SMTP account chosen by
 * code.
 */
package br.com.meldaria.msd.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfigSmtpSP extends EJBObject {
	public void salvar(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void carregar(ServiceContext ctx) throws Exception, RemoteException;
    public void envioTesteSMTP(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void envioTesteContasSMTP(ServiceContext ctx) throws MGEModelException, RemoteException;
}
