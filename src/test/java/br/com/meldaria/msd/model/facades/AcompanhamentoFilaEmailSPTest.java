/*
 * Checks the e-mail queue resend service through Launcher.servico. Each test starts from three
 * queue rows, two in error and one sent, posts a request body, and compares the exact XML answer.
 * It then checks the REENVIAR flag of every row, read in CODFILA order.
 */
package br.com.meldaria.msd.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.plataforma.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AcompanhamentoFilaEmailSP.reenviar (job 15) through the service broker. */
class AcompanhamentoFilaEmailSPTest {

	@BeforeEach
	void limpar() throws Exception {
		// These inserts give no REENVIAR, yet unmarked rows read N in the assertions, so the
		// column's default supplies N.
		BancoTeste.executar("DELETE FROM TMDFMG", "INSERT INTO TMDFMG (CODFILA, STATUS) VALUES (1, 'Erro')",
				"INSERT INTO TMDFMG (CODFILA, STATUS) VALUES (2, 'Erro')", "INSERT INTO TMDFMG (CODFILA, STATUS) VALUES (3, 'Enviado')");
	}

	private static String reenviar(String corpo) {
		return Launcher.servico("AcompanhamentoFilaEmailSP.reenviar", "<serviceRequest><requestBody>" + corpo + "</requestBody></serviceRequest>");
	}

	private static String marcadas() throws Exception {
		return BancoTeste.linhas("SELECT REENVIAR FROM TMDFMG ORDER BY CODFILA").toString();
	}

	@Test
	void reenviarMarcaSoAsFilasInformadas() throws Exception {
		assertEquals("<serviceResponse status=\"1\"><responseBody /></serviceResponse>",
				reenviar("<params><codFila>1</codFila><codFila>3</codFila></params>"));
		// Rows 1 and 3 become S, including the row already Enviado, so only the codFila list
		// chooses the rows, not their status.
		assertEquals("[{REENVIAR=S}, {REENVIAR=N}, {REENVIAR=S}]", marcadas());
	}

	@Test
	void reenviarSemParamsRespondeOErroSemAlterar() throws Exception {
		assertEquals("<serviceResponse status=\"0\"><statusMessage>Elemento obrigatório 'params' não informado em 'requestBody'."
				+ "</statusMessage></serviceResponse>", reenviar("<codFila>1</codFila>"));
		// A body whose top element is not params fails with status 0 before any row is marked.
		assertEquals("[{REENVIAR=N}, {REENVIAR=N}, {REENVIAR=N}]", marcadas());
	}
}
