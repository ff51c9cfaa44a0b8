/*
 * Local home for ColetorDadosJobLocal: global and environment lookup names, and create() returning
 * a local instance.
 */
package br.com.meldaria.msd.model.jobs;

public interface ColetorDadosJobLocalHome extends javax.ejb.EJBLocalHome {

	public static final String JNDI_NAME = "ColetorDadosJobLocal";

	public static final String COMP_NAME = "java:comp/env/ejb/ColetorDadosJobLocal";
	
	public ColetorDadosJobLocal create() throws javax.ejb.CreateException;
}
