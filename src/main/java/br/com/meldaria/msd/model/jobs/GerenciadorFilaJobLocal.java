/*
 * Local view of the queue job: its schedule string and scheduled entry point.
 */
package br.com.meldaria.msd.model.jobs;

public interface GerenciadorFilaJobLocal extends javax.ejb.EJBLocalObject {
	String getScheduleConfig() throws Exception;
	
	void onSchedule() throws Exception;
}
