// Stand-in for the platform (not part of the module): reads and writes the system parameters (TSIPAR).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.PreparedStatement;
import java.util.Map;

public class ParameterUtils {

	/** As MGECoreParameter.getParameter: the typed value, null when absent. */
	public static Object getParameter(String nome) throws Exception {
		return MGECoreParameter.getParameter(nome);
	}

	/**
	 * Writes each key -> text as the TEXTO of the global row (CODUSU 0) of that key, creating the
	 * row (TIPO T) when missing. modulo: the platform module owning the parameters (not stored here).
	 */
	public static void updateGlobalParameterValues(Map valores, String modulo) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		try {
			jdbc.openSession();
			for (Object o : valores.entrySet()) {
				Map.Entry entrada = (Map.Entry) o;
				String chave = MGECoreParameter.chave(String.valueOf(entrada.getKey()));
				String texto = entrada.getValue() == null ? null : String.valueOf(entrada.getValue());
				PreparedStatement upd = jdbc.getPreparedStatement("UPDATE TSIPAR SET TEXTO = ? WHERE CHAVE = ? AND CODUSU = 0");
				upd.setString(1, texto);
				upd.setString(2, chave);
				if (upd.executeUpdate() == 0) {
					PreparedStatement ins = jdbc.getPreparedStatement("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO, DESCRICAO) VALUES (?, 0, 'T', ?, ?)");
					ins.setString(1, chave);
					ins.setString(2, texto);
					ins.setString(3, chave);
					ins.executeUpdate();
				}
			}
		} finally {
			jdbc.closeSession();
		}
	}
}
