package br.com.meldaria.msd.model.jobs;

/**
 * Remote business interface of the data-collector job. It must stay in step with
 * ColetorDadosJobLocal.
 */
public interface ColetorDadosJob extends javax.ejb.EJBObject {

	/**
	 * Retorna a configuração de schedule para o job. O retorno do método deve seguir o padrão
	 * 'unix cron'. Por exemplo, para retornar um job que execut ade 10 em 10 minutos deve-se
	 * retornar a string "*\/10 * * * *".
	 */
	public String getScheduleConfig() throws Exception, java.rmi.RemoteException;
	
	/**
	 * Execução normal do job. Será executado seguindo a config retornada pelo método getScheduleConfig().
	 */
	public void onSchedule() throws Exception, java.rmi.RemoteException;

	/**
	 * Resolves one variable on demand, outside the schedule.
	 */
	public java.math.BigDecimal resolveVariavelParaTeste(int codigoVariavel, int ordem) throws Exception, java.rmi.RemoteException;
}
