package br.com.meldaria.msd.model.jobs;

/**
 * Local home interface for Enterprise Bean: EnviadorMsgJob
 */
public interface EnviadorMsgJobLocalHome extends javax.ejb.EJBLocalHome {

	 /**
	  * JNDI name
	  */
	public static final String JNDI_NAME = "EnviadorMsgJobLocal";

	/**
	 * EJB local name
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/EnviadorMsgJobLocal";
	
	/**
	 * Create method
	 */
	public EnviadorMsgJobLocal create() throws javax.ejb.CreateException;
}
