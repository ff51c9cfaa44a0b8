/*
 * Remote home for ConstrutorMsgJob: global JNDI and component-environment lookup names, and
 * create() for a remote instance.
 */
package br.com.meldaria.msd.model.jobs;

public interface ConstrutorMsgJobHome extends javax.ejb.EJBHome {

	public static final String JNDI_NAME = "ejb/ConstrutorMsgJob";
	public static final String COMP_NAME = "java:comp/env/ejb/ConstrutorMsgJob";
	
	public ConstrutorMsgJob create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
