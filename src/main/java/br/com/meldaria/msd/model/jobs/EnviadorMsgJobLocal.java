package br.com.meldaria.msd.model.jobs;

/**
 * Local interface for Enterprise Bean: EnviadorMsgJob
 */
public interface EnviadorMsgJobLocal extends javax.ejb.EJBLocalObject {

	/**
	 * Retorna a configuração de schedule para o job. O retorno do método deve seguir o padrão
	 * 'unix cron'. Por exemplo, para retornar um job que execute de 5 em 5 minutos deve-se
	 * retornar a string "*\/5 * * * *".
	 */
	public String getScheduleConfig() throws Exception;

	/**
	 * Execução normal do job. Será executado seguindo a config retornada pelo método getScheduleConfig().
	 */
	public void onSchedule() throws Exception;
}
