/*
 * Remote home for ColetorDadosJob: global JNDI and component-environment lookup names, and
 * create() for a remote instance.
 */
package br.com.meldaria.msd.model.jobs;

public interface ColetorDadosJobHome extends javax.ejb.EJBHome {

	public static final String JNDI_NAME = "ejb/ColetorDadosJob";
	public static final String COMP_NAME = "java:comp/env/ejb/ColetorDadosJob";
	
	public ColetorDadosJob create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
