// Stand-in for the platform (not part of the module): the SMTP settings of an SMTP account (TSISMTP) or of the MSDSMTPPROP parameter.
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ConfigEmailUtil {

	public static class ConfigEMail {
		private final String servSMTP;
		private final String typeConnection;
		private final String remetente;
		private final String usuEMail;
		private final String senhaEMail;
		private final String ignoraCertificado;

		/** servSMTP "host:port"; senhaEMail in Base64; ignoraCertificado "S" or "N". */
		public ConfigEMail(String servSMTP, String typeConnection, String remetente, String usuEMail, String senhaEMail,
				String ignoraCertificado) {
			this.servSMTP = servSMTP;
			this.typeConnection = typeConnection;
			this.remetente = remetente;
			this.usuEMail = usuEMail;
			this.senhaEMail = senhaEMail;
			this.ignoraCertificado = ignoraCertificado;
		}

		public String getServSMTP() {
			return servSMTP;
		}

		public String getTypeConnection() {
			return typeConnection;
		}

		public String getRemetente() {
			return remetente;
		}

		public String getUsuEMail() {
			return usuEMail;
		}

		public String getSenhaEMail() {
			return senhaEMail;
		}

		public String getIgnoraCertificado() {
			return ignoraCertificado;
		}
	}

	/** The SMTP account codSmtp (null when there is no such row); codSmtp null: the MSDSMTPPROP settings. */
	public static ConfigEMail getConfigEMail(BigDecimal codSmtp) throws Exception {
		if (codSmtp == null)
			return new ConfigEmailUtilDAO().getConfigEMailFromParameter();
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		try {
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatement(
					"SELECT SERVIDOR, PORTA, TIPOCONEXAO, REMETENTE, USUARIO, SENHA, IGNORACERTIFICADO FROM TSISMTP WHERE CODSMTP = ?");
			pstm.setBigDecimal(1, codSmtp);
			ResultSet rs = pstm.executeQuery();
			if (!rs.next())
				return null;
			String servidor = rs.getString("SERVIDOR");
			BigDecimal porta = rs.getBigDecimal("PORTA");
			if (servidor != null && porta != null)
				servidor = servidor.trim() + ":" + porta.toPlainString();
			String ignora = rs.getString("IGNORACERTIFICADO");
			return new ConfigEMail(servidor, rs.getString("TIPOCONEXAO"), rs.getString("REMETENTE"), rs.getString("USUARIO"),
					rs.getString("SENHA"), ignora == null ? "N" : ignora.trim());
		} finally {
			jdbc.closeSession();
		}
	}
}
