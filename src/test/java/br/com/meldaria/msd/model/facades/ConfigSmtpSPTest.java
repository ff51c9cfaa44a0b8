/*
 * Exercises the SMTP settings service against an embedded GreenMail SMTP server on a port picked
 * at run time. salvar stores one TSIPAR row under MSDSMTPPROP, and carregar reads it back as an
 * smtpConfig element. envioTesteSMTP sends a test mail through that stored setting, while
 * envioTesteContasSMTP sends through a TSISMTP account chosen by codsmtp. Each test first deletes
 * both sources, so carregar starts empty and no account exists.
 */
package br.com.meldaria.msd.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.plataforma.Launcher;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** ConfigSmtpSP (jobs 8 to 11) through the service broker, against GreenMail with the user bi / segredo. */
class ConfigSmtpSPTest {

	/**
	 * The port is dynamic, so requests and expected strings read it through porta() and never use
	 * a fixed number.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("bi@empresa.example", "bi", "segredo"));

	/**
	 * Request with an empty body, for carregar, which reads no input.
	 */
	private static final String VAZIO = "<serviceRequest><requestBody/></serviceRequest>";

	@BeforeEach
	void limpar() throws Exception {
		BancoTeste.executar("DELETE FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'", "DELETE FROM TSISMTP");
	}

	private static int porta() {
		return greenMail.getSmtp().getPort();
	}

	/**
	 * Always sends the same host, empty tipoConexao, sender, user and ignoraCertificado S. Only
	 * the port and the password vary between calls.
	 */
	private static String salvar(int porta, String senha) {
		return Launcher.servico("ConfigSmtpSP.salvar", "<serviceRequest><requestBody><smtpConfig nomeServidor=\"127.0.0.1\""
				+ " porta=\"" + porta + "\" tipoConexao=\"\" remetente=\"bi@empresa.example\" usuario=\"bi\" senha=\"" + senha
				+ "\" ignoraCertificado=\"S\"/></requestBody></serviceRequest>");
	}

	private static String servico(String metodo, String corpo) {
		// Error messages span lines, so CRLF is turned into \n to let the assertions use plain \n.
		return Launcher.servico("ConfigSmtpSP." + metodo, "<serviceRequest><requestBody>" + corpo + "</requestBody></serviceRequest>")
				.replace("\r\n", "\n");
	}

	@Test
	void salvarECarregarDevolvemAConfiguracao() throws Exception {
		// With nothing stored, carregar still answers status 1, with an empty body instead of an
		// error.
		assertEquals("<serviceResponse status=\"1\"><responseBody /></serviceResponse>", Launcher.servico("ConfigSmtpSP.carregar", VAZIO));

		// Saving twice, first with port 1 and then with the real port, and counting one
		// MSDSMTPPROP row afterwards shows that salvar replaces the row instead of adding a second
		// one.
		assertTrue(salvar(1, "antiga").contains("status=\"1\""));
		String salvo = salvar(porta(), "segredo");
		assertTrue(salvo.contains("status=\"1\""), salvo);
		assertEquals(1L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'")).longValue());
		// The stored text has six ';'-separated fields: host:port, the empty connection type,
		// sender, user, the password in a stored form different from what was typed, and the
		// certificate flag. The carregar call that follows returns the password as typed.
		assertEquals("127.0.0.1:" + porta() + ";;bi@empresa.example;bi;c2VncmVkbw==;S",
				BancoTeste.valor("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'"));

		String carregado = Launcher.servico("ConfigSmtpSP.carregar", VAZIO);
		assertEquals("<serviceResponse status=\"1\"><responseBody><smtpConfig nomeServidor=\"127.0.0.1\" porta=\"" + porta() + "\" tipoConexao=\"\""
				+ " remetente=\"bi@empresa.example\" usuario=\"bi\" senha=\"segredo\" ignoraCertificado=\"S\" /></responseBody></serviceResponse>",
				carregado);
	}

	@Test
	void envioTesteSMTPEnviaPelaConfiguracaoSalva() throws Exception {
		salvar(porta(), "segredo");
		String resposta = servico("envioTesteSMTP", "<destinatario email=\"gerente@empresa.example\"/>");
		assertEquals("<serviceResponse status=\"1\"><responseBody /></serviceResponse>", resposta);
		MimeMessage[] recebidas = greenMail.getReceivedMessages();
		assertEquals(1, recebidas.length);
		// Subject, sender and body are fixed by the service. The body is compared as GreenMailUtil
		// returns it, still in its transfer encoding.
		assertEquals("BI Móvel - Teste SMTP", recebidas[0].getSubject());
		assertEquals("bi@empresa.example", recebidas[0].getFrom()[0].toString());
		assertEquals("gerente@empresa.example", recebidas[0].getAllRecipients()[0].toString());
		assertEquals("Servi=C3=A7o de SMTP configurado corretamente!", GreenMailUtil.getBody(recebidas[0]));
	}

	@Test
	void envioTesteSMTPSemServidorOuComSenhaErradaRespondeOErro() throws Exception {
		int fechada;
		// Binding port 0 and closing the socket at once yields a port that is very likely free
		// with nothing listening, so the send meets a refused connection.
		try (ServerSocket s = new ServerSocket(0)) {
			fechada = s.getLocalPort();
		}
		salvar(fechada, "segredo");
		String semServidor = servico("envioTesteSMTP", "<destinatario email=\"gerente@empresa.example\"/>");
		// The error starts with a fixed two-line text, and the next assertion checks that it also
		// names the host:port that failed.
		assertTrue(semServidor.startsWith("<serviceResponse status=\"0\"><statusMessage>Erro ao enviar e-mail.\nVerifique os dados e tente novamente."),
				semServidor);
		assertTrue(semServidor.contains("127.0.0.1:" + fechada), semServidor);

		// Same server with the wrong password: the message speaks of authentication, and the
		// received count of zero confirms that neither attempt delivered mail.
		salvar(porta(), "errada");
		String senhaErrada = servico("envioTesteSMTP", "<destinatario email=\"gerente@empresa.example\"/>");
		assertTrue(senhaErrada.startsWith("<serviceResponse status=\"0\">"), senhaErrada);
		assertTrue(senhaErrada.contains("Não foi possível realizar a autenticação no servidor smtp."), senhaErrada);
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void envioTesteContasSMTPEnviaPelaContaInformada() throws Exception {
		// The account row carries the same stored password form that salvar wrote for the correct
		// password, so the service can log in with GreenMail's user.
		BancoTeste.executar("INSERT INTO TSISMTP (CODSMTP, SERVIDOR, PORTA, REMETENTE, USUARIO, SENHA, IGNORACERTIFICADO)"
				+ " VALUES (1, '127.0.0.1', " + porta() + ", 'contas@empresa.example', 'bi', 'c2VncmVkbw==', 'N')");
		String resposta = servico("envioTesteContasSMTP", "<destinatario email=\"gerente@empresa.example\" codsmtp=\"1\"/>");
		assertEquals("<serviceResponse status=\"1\"><responseBody /></serviceResponse>", resposta);
		MimeMessage[] recebidas = greenMail.getReceivedMessages();
		assertEquals(1, recebidas.length);
		assertEquals("BI Móvel - Teste SMTP", recebidas[0].getSubject());
		// The sender comes from the account's REMETENTE, since this test never saves an
		// MSDSMTPPROP setting.
		assertEquals("contas@empresa.example", recebidas[0].getFrom()[0].toString());

		// An unknown codsmtp and a body without destinatario each answer status 0. The final count
		// of one shows that neither of them sent anything.
		String contaDesconhecida = servico("envioTesteContasSMTP", "<destinatario email=\"gerente@empresa.example\" codsmtp=\"99\"/>");
		assertTrue(contaDesconhecida.startsWith("<serviceResponse status=\"0\"><statusMessage>Erro ao enviar e-mail."), contaDesconhecida);
		String semDestinatario = servico("envioTesteContasSMTP", "<outro/>");
		assertTrue(semDestinatario.startsWith("<serviceResponse status=\"0\">"), semDestinatario);
		assertTrue(semDestinatario.contains("Elemento obrigatório 'destinatario' não informado"), semDestinatario);
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
