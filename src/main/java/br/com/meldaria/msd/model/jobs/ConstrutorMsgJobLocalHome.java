/*
 * Local home for ConstrutorMsgJobLocal: global and environment lookup names, and create()
 * returning a local instance.
 */
package br.com.meldaria.msd.model.jobs;

public interface ConstrutorMsgJobLocalHome extends javax.ejb.EJBLocalHome {

	public static final String JNDI_NAME = "ConstrutorMsgJobLocal";

	public static final String COMP_NAME = "java:comp/env/ejb/ConstrutorMsgJobLocal";
	
	public ConstrutorMsgJobLocal create() throws javax.ejb.CreateException;
}
