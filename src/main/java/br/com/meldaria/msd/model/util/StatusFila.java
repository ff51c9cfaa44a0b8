/*
 * Fixed status texts for message sending: pending states, per-channel pending errors, success and
 * final errors.
 */
package br.com.meldaria.msd.model.util;

/**
 * 
 * Interface para representar<br>
 * as constantes dos status de envio de mensagens.
 * 
 */
public interface StatusFila {

	public static final String STATUS_PENDENTE = "Pendente";
	public static final String STATUS_PENDENTE_ERRO = "Pendente: Erro";
	public static final String STATUS_PENDENTE_ERRO_SMS = "Pendente: Erro SMS";
	public static final String STATUS_PENDENTE_ERRO_EMAIL = "Pendente: Erro e-mail";
	public static final String STATUS_PENDENTE_ERRO_MSN = "Pendente: Erro MSN";
	public static final String STATUS_ENVIADA = "Sucesso: Enviada";
	public static final String STATUS_ERRO = "Erro: Não Enviada";
	/**
	 * Here SMS failed while e-mail succeeded; the next constant is the reverse case.
	 */
	public static final String STATUS_ERRO_SMS = "Erro: SMS * Sucesso: e-mail";
	public static final String STATUS_ERRO_EMAIL = "Erro: e-mail * Sucesso: SMS";
	public static final String STATUS_ERRO_MSN = "Erro: MSN";
}
