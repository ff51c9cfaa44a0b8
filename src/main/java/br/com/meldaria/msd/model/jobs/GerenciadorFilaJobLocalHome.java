/*
 * Local home for the queue job; create returns a GerenciadorFilaJobLocal, found under these names.
 */
package br.com.meldaria.msd.model.jobs;

public interface GerenciadorFilaJobLocalHome extends javax.ejb.EJBLocalHome {

	String COMP_NAME = "java:comp/env/ejb/GerenciadorFilaJobLocal";
	String JNDI_NAME = "GerenciadorFilaJobLocal";

	GerenciadorFilaJobLocal create() throws javax.ejb.CreateException;
}
