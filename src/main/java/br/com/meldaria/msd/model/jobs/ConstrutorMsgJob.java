package br.com.meldaria.msd.model.jobs;

/**
 * Remote business interface of the message-builder job. It must stay in step with
 * ConstrutorMsgJobLocal.
 */
public interface ConstrutorMsgJob extends javax.ejb.EJBObject {

	/**
	 * Retorna a configuração de schedule para o job. O retorno do método deve seguir o padrão
	 * 'unix cron'. Por exemplo, para retornar um job que execute de 10 em 10 minutos deve-se
	 * retornar a string "*\/10 * * * *".
	 */
	public String getScheduleConfig() throws Exception, java.rmi.RemoteException;
	
	/**
	 * Execução normal do job. Será executado seguindo a config retornada pelo método getScheduleConfig().
	 */
	public void onSchedule() throws Exception, java.rmi.RemoteException;

	/**
	 * Resolves one message immediately. It throws if resolution fails.
	 */
	public java.math.BigDecimal resolveMensagemParaTeste(int codMensagem) throws Exception, java.rmi.RemoteException;
}
