/*
 * Runs the message sender job through the scheduler tick against a GreenMail SMTP server and a
 * local ServidorSms, with database rows set up by BancoTeste. Each test first writes messages
 * (TMDMSG, with the resolved text in TMDMRS) through mensagem and queue rows (TMDFMG) through
 * fila. It then calls enviar, which rewinds the bean's static clockState so the tick does its
 * work. Results are read back as the queue row's "STATUS TENTENVIO" text from estado, the mails
 * GreenMail received, the SMS lines ServidorSms recorded and the notices in TSIAVI. The SMTP and
 * SMS configs are saved through services in limpar and resaved inside tests, always before the
 * enviar call they should affect.
 */
package br.com.meldaria.msd.model.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.msd.model.util.ClockState;
import br.com.meldaria.plataforma.Launcher;
import br.com.meldaria.plataforma.ServidorSms;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePartDataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** EnviadorMsgJob.onSchedule (job 6) through the scheduler's tick, against GreenMail and the SMS server replacement. */
class EnviadorMsgJobTest {

	/**
	 * SMTP server on a free port; smtpPorta reads that port back so the saved SMTP config points
	 * at it.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	/**
	 * Shared by every test, which is why limpar clears its received list.
	 */
	static ServidorSms sms;

	@TempDir
	Path pasta;

	@BeforeAll
	static void iniciarSms() throws Exception {
		// Port 0 is passed and the real port is read back through getPorta when the SMS config is
		// saved.
		sms = ServidorSms.iniciar(0);
	}

	@BeforeEach
	void limpar() throws Exception {
		// Recipient 0 survives the delete because rows of their own address hang on it; recipient
		// 1 is active and recipient 2 inactive, both with e-mail and phone.
		BancoTeste.executar("DELETE FROM TMDFMG", "DELETE FROM TMDDFM", "DELETE FROM TMDCON WHERE CODCON <> 0", "DELETE FROM TMDMSG",
				"DELETE FROM TMDMRS", "DELETE FROM TSISMTP", "DELETE FROM TSIUSU", "DELETE FROM TSIANX", "DELETE FROM TSIAXM",
				"DELETE FROM TSIAVI", "DELETE FROM TSIPAR WHERE CHAVE IN ('MSDSMTPPROP', 'MSDSMSPROP', 'MSDINTAGENDADOR')",
				"INSERT INTO TMDCON (CODCON, EMAIL, CELULAR, ATIVO) VALUES (1, 'ana@cliente.example', '5511999990001', 'S')",
				"INSERT INTO TMDCON (CODCON, EMAIL, CELULAR, ATIVO) VALUES (2, 'bruno@cliente.example', '5511999990002', 'N')");
		// Blank user and password; the wrong-password test resaves the config with credentials
		// later.
		smtp(smtpPorta(), "", "");
		servico("SmsConfigSP.saveConfig", "<dadosSMSmodem tipo=\"S\" servidorSms=\"127.0.0.1\" portaServ=\"" + sms.getPorta() + "\"/>");
		// Cleared here because the static server keeps lines from earlier tests.
		sms.getRecebidas().clear();
	}

	@Test
	void onScheduleEnviaAFilaPendentePorTipo() throws Exception {
		// Message arguments are subject and content type as SQL literals, indication and attempt
		// limit; 11 has no subject, 12 no content type, and 16 uses indication M.
		mensagem(10, "'Vendas do dia'", "'H'", "E", 3, "<b>Vendas</b>");
		mensagem(11, "NULL", "'P'", "E", 3, "linha 1\nlinha 2");
		mensagem(12, "'Sem tipo'", "NULL", "E", 3, "linha 1\nlinha 2");
		mensagem(13, "'Meta'", "'P'", "C", 3, "Meta atingida");
		mensagem(14, "'Todos'", "'P'", "A", 3, "Para todos");
		mensagem(15, "'Aviso BI'", "'P'", "S", 3, "Aviso do BI");
		mensagem(16, "'MSN'", "'P'", "M", 3, "Pelo MSN");
		// Row 108 points at the inactive recipient 2, and the TMDDFM row adds a copy address to
		// row 101 only.
		BancoTeste.executar(fila(101, 10, 1, "E"), fila(102, 11, 1, "E"), fila(103, 12, 1, "E"), fila(104, 13, 1, "C"),
				fila(105, 14, 1, "A"), fila(106, 15, 1, "S"), fila(107, 16, 1, "M"), fila(108, 10, 2, "E"),
				"INSERT INTO TMDDFM (CODFILA, EMAIL) VALUES (101, 'copia@cliente.example')");

		enviar();

		for (int codFila : new int[] { 101, 102, 103, 104, 105, 106 })
			assertEquals("Sucesso: Enviada 1", estado(codFila), "fila " + codFila);
		assertEquals("Pendente 0", estado(107)); // only A, C, E and S are picked
		assertEquals("Pendente 0", estado(108)); // inactive recipient

		MimeMessage html = mail("Vendas do dia").get(0);
		// The copy address travels on the same message: the first received copy lists both
		// addresses in TO.
		assertEquals(2, mail("Vendas do dia").size()); // recipient and copy
		assertArrayEquals(new Object[] { "ana@cliente.example", "copia@cliente.example" },
				Arrays.stream(html.getRecipients(Message.RecipientType.TO)).map(Object::toString).toArray());
		assertTrue(html.getContentType().startsWith("text/html"));
		// Message 11 had a NULL subject, so it arrives under this fixed subject.
		MimeMessage plano = mail("BI Móvel - Mensagem automática").get(0);
		assertTrue(plano.getContentType().startsWith("text/plain"));
		assertEquals("linha 1\nlinha 2", GreenMailUtil.getBody(plano).replace("\r\n", "\n"));
		MimeMessage semTipo = mail("Sem tipo").get(0);
		// A NULL content type is sent as HTML, and its newline becomes "<br>", unlike the plain
		// message 11 with the same text.
		assertTrue(semTipo.getContentType().startsWith("text/html"));
		assertEquals("linha 1<br>linha 2", GreenMailUtil.getBody(semTipo));
		assertEquals("Para todos", GreenMailUtil.getBody(mail("Todos").get(0)));
		// Five mails: two copies of row 101 plus rows 102, 103 and 105; type C and type S rows
		// send no e-mail.
		assertEquals(5, greenMail.getReceivedMessages().length);
		// SMS goes out only for types C and A, as "phone;text" for the active recipient's number.
		assertEquals(List.of("5511999990001;Meta atingida", "5511999990001;Para todos"), sms.getRecebidas());
		// Notices are written for types A and S, so a type A row reaches e-mail, SMS and notice.
		assertEquals(List.of("Todos|Para todos", "Aviso BI|Aviso do BI"),
				BancoTeste.linhas("SELECT TITULO, CAST(DESCRICAO AS VARCHAR) D FROM TSIAVI ORDER BY NUAVISO").stream()
						.map(l -> l.get("TITULO") + "|" + l.get("D")).toList());

		// SMS through the modem, saved without its optional pin: one line per message in the file named by the port.
		Path modem = pasta.resolve("COM3");
		// Type M is saved with a temp file path as its COM port, so the sent lines can be read
		// from disk.
		servico("SmsConfigSP.saveConfig", "<dadosSMSmodem tipo=\"M\" portaCom=\"" + modem + "\" baudRate=\"9600\"/>");
		BancoTeste.executar(fila(109, 13, 1, "C"));
		enviar();
		assertEquals("Sucesso: Enviada 1", estado(109));
		assertEquals(List.of("5511999990001;Meta atingida"), Files.readAllLines(modem));
	}

	@Test
	void contaSmtpAnexosResponderParaESla() throws Exception {
		mensagem(10, "'Vendas do dia'", "'H'", "E", 3, "<b>Vendas</b>");
		// Row 101 uses SMTP account 1, row 102 attachment 500, row 103 inline attachment 501
		// through TSIAXM, and row 104 user 7 as reply-to sender; rows 105 and 106 carry their own
		// subject, text and address.
		BancoTeste.executar(
				"INSERT INTO TSISMTP (CODSMTP, SERVIDOR, PORTA, REMETENTE, IGNORACERTIFICADO) VALUES (1, '127.0.0.1', " + smtpPorta() + ", 'conta@empresa.example', 'N')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, EMAIL) VALUES (7, 'Gerente', 'gerente@empresa.example')",
				"INSERT INTO TSIANX (NUANEXO, NOMEARQUIVO, TIPO, ANEXO) VALUES (500, 'relatorio.txt', 'text/plain', X'52656C61746F72696F')",
				"INSERT INTO TSIANX (NUANEXO, NOMEARQUIVO, TIPO, CID, ANEXO) VALUES (501, 'logo.png', 'image/png', 'logo01', X'89504E47')",
				"INSERT INTO TSIAXM (CODFILA, NUANEXO) VALUES (103, 501)",
				"INSERT INTO TMDFMG (CODFILA, CODMSG, CODCON, TIPOENVIO, STATUS, CODSMTP) VALUES (101, 10, 1, 'E', 'Pendente', 1)",
				"INSERT INTO TMDFMG (CODFILA, CODMSG, CODCON, TIPOENVIO, STATUS, NUANEXO) VALUES (102, 10, 1, 'E', 'Pendente', 500)",
				fila(103, 10, 1, "E"),
				"INSERT INTO TMDFMG (CODFILA, CODMSG, CODCON, TIPOENVIO, STATUS, CODUSUREMET) VALUES (104, 10, 1, 'E', 'Pendente', 7)",
				// A row of its own address on the schema's recipient 0, as ColetorDadosJob's error summary.
				"INSERT INTO TMDFMG (CODFILA, CODCON, TIPOENVIO, STATUS, ASSUNTO, MENSAGEM, EMAIL, MAXTENTENVIO)"
						+ " VALUES (105, 0, 'E', 'Pendente', 'SLA vencido', 'Chamado 42\nvenceu', 'sla@cliente.example', 2)",
				"INSERT INTO TMDFMG (CODFILA, CODCON, CODUSU, TIPOENVIO, STATUS, ASSUNTO, MENSAGEM, EMAIL, MAXTENTENVIO)"
						+ " VALUES (106, 0, 7, 'E', 'Pendente', 'SLA unico', 'Chamado 43', 'sla@cliente.example', 1)");

		enviar();

		for (int codFila = 101; codFila <= 106; codFila++)
			assertEquals("Sucesso: Enviada 1", estado(codFila), "fila " + codFila);
		// Sent on its only attempt: no error text, no failure notice.
		assertEquals(null, BancoTeste.valor("SELECT MSGERRO FROM TMDFMG WHERE CODFILA = 106"));
		// No row failed, so no failure notice was written.
		assertEquals(0L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TSIAVI")).longValue());
		List<MimeMessage> vendas = mail("Vendas do dia");
		// The four copies are rows 101 to 104; the indexes below rely on them arriving in that
		// order.
		assertEquals(4, vendas.size());
		// Row 101 takes the sender of its own SMTP account instead of the saved config's sender.
		assertEquals("conta@empresa.example", vendas.get(0).getFrom()[0].toString());
		// The raw content is parsed as a multipart to reach its parts: part 0 is the body, part 1
		// the attachment.
		MimeMultipart anexo = new MimeMultipart(new MimePartDataSource(vendas.get(1)));
		assertTrue(vendas.get(1).getContentType().startsWith("multipart/mixed"));
		assertEquals("relatorio.txt", anexo.getBodyPart(1).getFileName());
		assertEquals("Relatorio", GreenMailUtil.getBody(anexo.getBodyPart(1)));
		// An attachment with a CID is sent inline under multipart/related, and its Content-ID is
		// wrapped in angle brackets.
		assertTrue(vendas.get(2).getContentType().startsWith("multipart/related"));
		MimeBodyPart inline = (MimeBodyPart) new MimeMultipart(new MimePartDataSource(vendas.get(2))).getBodyPart(1);
		assertEquals("<logo01>", inline.getContentID());
		try (InputStream in = inline.getInputStream()) {
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, in.readAllBytes());
		}
		// Only a row with CODUSUREMET gets Reply-To, filled with that user's EMAIL.
		assertEquals(null, vendas.get(2).getHeader("Reply-To"));
		assertEquals("gerente@empresa.example", vendas.get(3).getHeader("Reply-To")[0]);
		MimeMessage sla = mail("SLA vencido").get(0);
		assertEquals("sla@cliente.example", sla.getRecipients(Message.RecipientType.TO)[0].toString());
		// The row's own text gets the same newline to "<br>" change as a message without a content
		// type.
		assertEquals("Chamado 42<br>venceu", GreenMailUtil.getBody(sla));
	}

	@Test
	void senhaErradaContaTentativasEReenviarRecomeca() throws Exception {
		// GreenMail now demands login, and the saved config carries a wrong password, so every
		// e-mail fails authentication (the "535" checked below).
		greenMail.setUser("bi@empresa.example", "bi", "segredo");
		smtp(smtpPorta(), "bi", "errada");
		mensagem(10, "'Vendas do dia'", "'H'", "E", 2, "<b>Vendas</b>");
		mensagem(14, "'Todos'", "'P'", "A", 2, "Para todos");
		// Row 101 gets CODUSU 7 so its failure notice goes to that user; row 103 is a row of its
		// own address whose limit, 2, comes from MAXTENTENVIO.
		BancoTeste.executar(fila(101, 10, 1, "E"), fila(102, 14, 1, "A"), "UPDATE TMDFMG SET CODUSU = 7 WHERE CODFILA = 101",
				"INSERT INTO TMDFMG (CODFILA, CODCON, CODUSU, TIPOENVIO, STATUS, ASSUNTO, MENSAGEM, EMAIL, MAXTENTENVIO)"
						+ " VALUES (103, 1, 7, 'E', 'Pendente', 'SLA vencido', 'Chamado 42', 'sla@cliente.example', 2)");

		enviar();
		// The type A row's status names only the e-mail because its SMS went out; below the limit
		// MSGERRO stays empty.
		assertEquals(List.of("Pendente: Erro 1", "Pendente: Erro e-mail 1", "Pendente: Erro 1"), estados(101, 102, 103));
		assertEquals(null, BancoTeste.valor("SELECT MSGERRO FROM TMDFMG WHERE CODFILA = 103"));
		enviar();
		// The count reaches the limit, the status still reads the count before this attempt.
		assertEquals(List.of("Pendente: Erro 2", "Pendente: Erro e-mail 2", "Pendente: Erro 2"), estados(101, 102, 103));
		// The error is kept at the limit: the row's MAXTENTENVIO (SLA) or the message's TENTATIVAS.
		for (int codFila : new int[] { 101, 102, 103 })
			assertTrue(((String) BancoTeste.valor("SELECT MSGERRO FROM TMDFMG WHERE CODFILA = ?", codFila)).startsWith("535"), "fila " + codFila);
		// The failure notice is addressed to the row's CODUSU, 7.
		Map<String, Object> aviso = BancoTeste.linhas("SELECT TITULO, CODUSU FROM TSIAVI WHERE CODUSU IS NOT NULL").get(0);
		assertEquals("Falha ao enviar e-mail", aviso.get("TITULO"));
		assertEquals(new BigDecimal(7), aviso.get("CODUSU"));
		// The notice text is cut down to "address|subject"; rows 101 and 103 each produced one for
		// user 7.
		assertEquals(List.of("ana@cliente.example|Vendas do dia", "sla@cliente.example|SLA vencido"),
				BancoTeste.linhas("SELECT CAST(DESCRICAO AS VARCHAR) D FROM TSIAVI WHERE CODUSU = 7 ORDER BY NUAVISO").stream()
						.map(l -> ((String) l.get("D")).replaceAll("A mensagem de e-mail para '(.*)' com assunto '(.*)' não pôde.*", "$1|$2")).toList());
		// The third run moves the rows to final error statuses; the count stays at 2.
		enviar();
		assertEquals(List.of("Erro: Não Enviada 2", "Erro: e-mail * Sucesso: SMS 2", "Erro: Não Enviada 2"), estados(101, 102, 103));
		enviar(); // given up: not picked again
		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals(1, sms.getRecebidas().size()); // type A: the SMS went on the first run and is not sent again

		smtp(smtpPorta(), "bi", "segredo");
		// The resend service takes several codFila values and marks each row with REENVIAR 'S'.
		String reenvio = servico("AcompanhamentoFilaEmailSP.reenviar", "<params><codFila>101</codFila><codFila>102</codFila></params>");
		assertEquals("<serviceResponse status=\"1\"><responseBody /></serviceResponse>", reenvio);
		assertEquals("S", BancoTeste.valor("SELECT REENVIAR FROM TMDFMG WHERE CODFILA = 101"));
		// The resend starts the count over, so each row succeeds with count 1, and REENVIAR is
		// cleared afterwards.
		enviar();
		assertEquals(List.of("Sucesso: Enviada 1", "Sucesso: Enviada 1"), estados(101, 102));
		assertEquals("N", BancoTeste.valor("SELECT REENVIAR FROM TMDFMG WHERE CODFILA = 101"));
		assertEquals(2, greenMail.getReceivedMessages().length);
		// The resent type A row sends its SMS again, taking the total from 1 to 2.
		assertEquals(2, sms.getRecebidas().size());
	}

	@Test
	void servidorForaDoArNaoGastaTentativas() throws Exception {
		smtp(1, "", ""); // nothing listens on port 1
		mensagem(10, "'Vendas do dia'", "'H'", "E", 3, "<b>Vendas</b>");
		mensagem(14, "'Todos'", "'P'", "A", 3, "Para todos");
		BancoTeste.executar(fila(101, 10, 1, "E"), fila(102, 14, 1, "A"));

		enviar();
		// A refused connection leaves the count at 0, while the type A row's SMS still goes on
		// this first run.
		assertEquals(List.of("Pendente: Erro 0", "Pendente: Erro e-mail 0"), estados(101, 102));
		assertEquals(1, sms.getRecebidas().size());

		// Now the e-mail goes and the SMS server is down.
		smtp(smtpPorta(), "", "");
		// Port 1 makes the SMS server unreachable for the next run.
		servico("SmsConfigSP.saveConfig", "<dadosSMSmodem tipo=\"S\" servidorSms=\"127.0.0.1\" portaServ=\"1\"/>");
		enviar();
		// Type A: the SMS already went, so only the e-mail is sent and the row is done.
		assertEquals(List.of("Sucesso: Enviada 1", "Sucesso: Enviada 1"), estados(101, 102));
		assertEquals(2, greenMail.getReceivedMessages().length);
		assertEquals(1, sms.getRecebidas().size());
	}

	private static void enviar() throws Exception {
		// clockState is a private static field, hence the reflection and get(null).
		Field campo = EnviadorMsgJobBean.class.getDeclaredField("clockState");
		campo.setAccessible(true);
		((ClockState) campo.get(null)).setClock(new Timestamp(0)); // the last run long ago
		// The clock was set to Timestamp(0), so this tick finds its last run long past and does
		// its work.
		Launcher.tique("EnviadorMsgJob");
	}

	private static String servico(String ejbMetodo, String corpo) {
		// Wraps the body in the serviceRequest envelope and fails the test unless the reply
		// carries status="1"; the reply is returned for exact comparison.
		String resposta = Launcher.servico(ejbMetodo, "<serviceRequest><requestBody>" + corpo + "</requestBody></serviceRequest>");
		assertTrue(resposta.contains("status=\"1\""), resposta);
		return resposta;
	}

	private static int smtpPorta() {
		return greenMail.getSmtp().getPort();
	}

	private static void smtp(int porta, String usuario, String senha) {
		// An empty tipoConexao is saved; user and password are written as given, blank or not.
		servico("ConfigSmtpSP.salvar", "<smtpConfig nomeServidor=\"127.0.0.1\" porta=\"" + porta + "\" tipoConexao=\"\""
				+ " remetente=\"bi@empresa.example\" usuario=\"" + usuario + "\" senha=\"" + senha + "\" ignoraCertificado=\"N\"/>");
	}

	private static void mensagem(int codMsg, String assunto, String tipoConteudo, String indicacao, int tentativas, String texto)
			throws Exception {
		// Subject and content type are pasted in as SQL literals, so callers pass quoted text or
		// NULL; the text sits inside single quotes and cannot hold one.
		BancoTeste.executar("INSERT INTO TMDMSG (CODMSG, ASSUNTO, TIPOCONTEUDO, INDICACAO, TENTATIVAS, ATIVA) VALUES (" + codMsg + ", "
				+ assunto + ", " + tipoConteudo + ", '" + indicacao + "', " + tentativas + ", 'N')",
				"INSERT INTO TMDMRS (CODMSG, MENSAGEM, NOVA) VALUES (" + codMsg + ", '" + texto + "', 0)");
	}

	private static String fila(int codFila, int codMsg, int codCon, String tipo) {
		// Returns the SQL instead of running it, so callers batch several rows into one executar
		// call.
		return "INSERT INTO TMDFMG (CODFILA, CODMSG, CODCON, TIPOENVIO, STATUS) VALUES (" + codFila + ", " + codMsg + ", " + codCon
				+ ", '" + tipo + "', 'Pendente')";
	}

	private static String estado(int codFila) throws Exception {
		// The row must exist: get(0) fails otherwise; for example status "Pendente: Erro" with
		// count 1 gives "Pendente: Erro 1".
		Map<String, Object> l = BancoTeste.linhas("SELECT STATUS, TENTENVIO FROM TMDFMG WHERE CODFILA = ?", codFila).get(0);
		return l.get("STATUS") + " " + l.get("TENTENVIO");
	}

	private static List<String> estados(int... codFilas) throws Exception {
		List<String> estados = new ArrayList<>();
		for (int codFila : codFilas)
			estados.add(estado(codFila));
		return estados;
	}

	/** The received messages with that subject, in the order sent. */
	private static List<MimeMessage> mail(String assunto) throws Exception {
		// Exact subject match, so messages with no subject are never returned.
		List<MimeMessage> achadas = new ArrayList<>();
		for (MimeMessage m : greenMail.getReceivedMessages())
			if (assunto.equals(m.getSubject()))
				achadas.add(m);
		return achadas;
	}
}
