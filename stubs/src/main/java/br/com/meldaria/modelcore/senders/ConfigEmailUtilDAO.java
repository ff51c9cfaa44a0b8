// Stand-in for the platform (not part of the module): reads the SMTP settings saved in the MSDSMTPPROP parameter.
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ConfigEmailUtilDAO {

	/**
	 * Parses TSIPAR MSDSMTPPROP "HOST:PORTA;TIPO;REMETENTE;USUARIO;BASE64(SENHA);IGNORA_CERTIFICADO";
	 * null when the parameter is absent or blank. A missing last field reads as "N", other
	 * missing fields as "".
	 */
	public ConfigEmailUtil.ConfigEMail getConfigEMailFromParameter() throws Exception {
		Object valor = MGECoreParameter.getParameter("MSDSMTPPROP");
		if (valor == null || valor.toString().trim().length() == 0)
			return null;
		String[] campos = valor.toString().trim().split(";", -1);
		return new ConfigEmailUtil.ConfigEMail(campo(campos, 0, ""), campo(campos, 1, ""), campo(campos, 2, ""),
				campo(campos, 3, ""), campo(campos, 4, ""), campo(campos, 5, "N"));
	}

	private static String campo(String[] campos, int i, String padrao) {
		return i < campos.length ? campos[i].trim() : padrao;
	}
}
