// Stand-in for the platform (not part of the module): reads the system parameters (TSIPAR, global rows CODUSU 0) typed by TIPO.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class MGECoreParameter {
	/** Logical parameter names read by the code -> their TSIPAR key; other names are their own key. */
	private static final Map<String, String> CHAVES = new HashMap<String, String>();

	static {
		CHAVES.put("msd.config.modem.sms", "MSDSMSPROP");
	}

	static String chave(String nome) {
		String chave = CHAVES.get(nome);
		return chave == null ? nome : chave;
	}

	/** TIPO T: TEXTO (String), L: LOGICO = 'S' (Boolean), I: INTEIRO (Integer); null when there is no row. */
	public static Object getParameter(String nome) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		try {
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatement("SELECT TIPO, TEXTO, LOGICO, INTEIRO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
			pstm.setString(1, chave(nome));
			ResultSet rs = pstm.executeQuery();
			if (!rs.next())
				return null;
			String tipo = rs.getString("TIPO");
			if ("L".equals(tipo)) {
				String logico = rs.getString("LOGICO");
				return logico == null ? null : Boolean.valueOf("S".equalsIgnoreCase(logico.trim()));
			}
			if ("I".equals(tipo)) {
				BigDecimal inteiro = rs.getBigDecimal("INTEIRO");
				return inteiro == null ? null : Integer.valueOf(inteiro.intValue());
			}
			return rs.getString("TEXTO");
		} finally {
			jdbc.closeSession();
		}
	}

	/** The integer parameter; 0 when absent. */
	public static int getParameterAsInt(String nome) throws Exception {
		Object valor = getParameter(nome);
		if (valor == null)
			return 0;
		if (valor instanceof Number)
			return ((Number) valor).intValue();
		return Integer.parseInt(valor.toString().trim());
	}

	/** The logical parameter; false when absent. */
	public static boolean getParameterAsBoolean(String nome) throws Exception {
		Object valor = getParameter(nome);
		if (valor instanceof Boolean)
			return (Boolean) valor;
		return valor != null && "S".equalsIgnoreCase(valor.toString().trim());
	}
}
