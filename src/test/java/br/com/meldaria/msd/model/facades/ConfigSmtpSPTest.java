package br.com.meldaria.msd.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.plataforma.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigSmtpSPTest {

	@BeforeEach
	void limpar() throws Exception {
		BancoTeste.executar("DELETE FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
	}

	@Test
	void salvarECarregarDevolvemAConfiguracao() throws Exception {
		String salvo = Launcher.servico("ConfigSmtpSP.salvar", "<serviceRequest><requestBody><smtpConfig nomeServidor=\"127.0.0.1\""
				+ " porta=\"3025\" tipoConexao=\"\" remetente=\"bi@empresa.example\" usuario=\"bi\" senha=\"segredo\" ignoraCertificado=\"S\"/>"
				+ "</requestBody></serviceRequest>");
		assertTrue(salvo.contains("status=\"1\""), salvo);
		assertEquals("127.0.0.1:3025;;bi@empresa.example;bi;c2VncmVkbw==;S",
				BancoTeste.valor("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'"));

		String carregado = Launcher.servico("ConfigSmtpSP.carregar", "<serviceRequest><requestBody/></serviceRequest>");
		assertEquals("<serviceResponse status=\"1\"><responseBody><smtpConfig nomeServidor=\"127.0.0.1\" porta=\"3025\" tipoConexao=\"\""
				+ " remetente=\"bi@empresa.example\" usuario=\"bi\" senha=\"segredo\" ignoraCertificado=\"S\" /></responseBody></serviceResponse>",
				carregado);
	}
}
