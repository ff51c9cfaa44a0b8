package br.com.meldaria.msd.model.jobs;

/**
 * Local counterpart of ColetorDadosJob, with the same methods but no RemoteException.
 */
public interface ColetorDadosJobLocal extends javax.ejb.EJBLocalObject {

	/**
	 * Retorna a configuração de schedule para o job. O retorno do método deve seguir o padrão
	 * 'unix cron'. Por exemplo, para retornar um job que execut ade 10 em 10 minutos deve-se
	 * retornar a string "*\/10 * * * *".
	 */
	public String getScheduleConfig() throws Exception;
	
	/**
	 * Execução normal do job. Será executado seguindo a config retornada pelo método getScheduleConfig().
	 */
	public void onSchedule() throws Exception;

	public java.math.BigDecimal resolveVariavelParaTeste(int codigoVariavel, int ordem) throws Exception;
}
