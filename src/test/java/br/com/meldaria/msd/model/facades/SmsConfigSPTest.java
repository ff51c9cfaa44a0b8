/*
 * Tests the SMS settings service over two transports. The first is a ServidorSms started by the
 * test on a free port. The second is a modem whose port name is a file path in a temporary
 * directory, so each sent message becomes a line in that file. saveConfig stores one ':'-separated
 * text under MSDSMSPROP, getConfig returns its parts as elements, and mandarMensagem sends a fixed
 * text to the given celular.
 */
package br.com.meldaria.msd.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.plataforma.Launcher;
import br.com.meldaria.plataforma.ServidorSms;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SmsConfigSP (jobs 12 to 14) through the service broker: the SMS server replacement and the modem file. */
class SmsConfigSPTest {

	/**
	 * The fixed text mandarMensagem sends. Both transports record it as "celular;text".
	 */
	private static final String TEXTO = "BI Movel - Servidor de SMS executando corretamente!";
	private static final String CELULAR = "<smsCelular celular=\"5511999990000\"/>";

	@BeforeEach
	void limpar() throws Exception {
		BancoTeste.executar("DELETE FROM TSIPAR WHERE CHAVE = 'MSDSMSPROP'");
	}

	private static String servico(String metodo, String corpo) {
		return Launcher.servico("SmsConfigSP." + metodo, "<serviceRequest><requestBody>" + corpo + "</requestBody></serviceRequest>");
	}

	private static Object salvo() throws Exception {
		return BancoTeste.valor("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMSPROP'");
	}

	@Test
	void servidorDeSmsSalvoLidoETestado() throws Exception {
		// Port 0 lets ServidorSms pick a free port, which getPorta then gives to the request and
		// to the expected strings.
		ServidorSms servidor = ServidorSms.iniciar(0);
		int porta = servidor.getPorta();
		try {
			String salvar = servico("saveConfig", "<dadosSMSmodem tipo=\"S\" servidorSms=\"127.0.0.1\" portaServ=\"" + porta + "\"/>");
			assertEquals("<serviceResponse status=\"1\"><responseBody /></serviceResponse>", salvar);
			assertEquals("S:127.0.0.1:" + porta, salvo());
			assertEquals("<serviceResponse status=\"1\"><responseBody><TIPO>S</TIPO><SERVIDOR>127.0.0.1</SERVIDOR><PORTA>" + porta
					+ "</PORTA></responseBody></serviceResponse>", servico("getConfig", ""));
			assertEquals("<serviceResponse status=\"1\"><responseBody><STATUS>true</STATUS></responseBody></serviceResponse>",
					servico("mandarMensagem", CELULAR));
			assertEquals(Arrays.asList("5511999990000;" + TEXTO), servidor.getRecebidas());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server listening.
			servidor.parar();
		}
		// After parar, the same stored setting answers status 0 with a message naming host:port as
		// unreachable.
		String foraDoAr = servico("mandarMensagem", CELULAR);
		assertTrue(foraDoAr.startsWith("<serviceResponse status=\"0\"><statusMessage>Servidor de SMS 127.0.0.1:" + porta + " inacessível"),
				foraDoAr);
	}

	@Test
	void modemSalvoLidoETestado(@TempDir Path dir) throws Exception {
		Path modem = dir.resolve("modem.txt");
		String salvar = servico("saveConfig", "<dadosSMSmodem tipo=\"M\" portaCom=\"" + modem + "\" baudRate=\"9600\" pin=\"1234\"/>");
		assertEquals("<serviceResponse status=\"1\"><responseBody /></serviceResponse>", salvar);
		// The modem form is M:portaCom:baudRate:pin, with the file path as portaCom.
		assertEquals("M:" + modem + ":9600:1234", salvo());
		assertEquals("<serviceResponse status=\"1\"><responseBody><TIPO>M</TIPO><PORTACOM>" + modem
				+ "</PORTACOM><BAUDRATE>9600</BAUDRATE><PIN>1234</PIN></responseBody></serviceResponse>", servico("getConfig", ""));
		assertEquals("<serviceResponse status=\"1\"><responseBody><STATUS>true</STATUS></responseBody></serviceResponse>",
				servico("mandarMensagem", CELULAR));
		List<String> linhas = Files.readAllLines(modem, StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("5511999990000;" + TEXTO), linhas);

		// the same modem setting without its optional pin: three parts
		BancoTeste.executar("UPDATE TSIPAR SET TEXTO = REPLACE(TEXTO, ':1234', '') WHERE CHAVE = 'MSDSMSPROP'");
		// The row is edited directly to test reading a three-field text without a pin, a form
		// saveConfig was not used to produce. getConfig then answers an empty PIN element.
		assertEquals("M:" + modem + ":9600", salvo());
		assertEquals("<serviceResponse status=\"1\"><responseBody><TIPO>M</TIPO><PORTACOM>" + modem
				+ "</PORTACOM><BAUDRATE>9600</BAUDRATE><PIN /></responseBody></serviceResponse>", servico("getConfig", ""));
		assertEquals("<serviceResponse status=\"1\"><responseBody><STATUS>true</STATUS></responseBody></serviceResponse>",
				servico("mandarMensagem", CELULAR));
		// The second send appends a line instead of rewriting the file, which leaves two lines.
		assertEquals(2, Files.readAllLines(modem, StandardCharsets.UTF_8).size());
	}

	@Test
	void saveConfigRecusaDadosFaltandoOuTipoDesconhecidoSemAlterar() throws Exception {
		// Baseline setting that every rejected save in the loop must leave untouched.
		servico("saveConfig", "<dadosSMSmodem tipo=\"S\" servidorSms=\"127.0.0.1\" portaServ=\"7000\"/>");
		// Each case pairs a body with its exact message: a server without host, a server without
		// port, a modem without baudRate, and an unknown tipo X even though the server fields are
		// complete.
		String[][] casos = {
				{ "<dadosSMSmodem tipo=\"S\" portaServ=\"7001\"/>", "O endereço do servidor de SMS e a porta de acesso são obrigatórios." },
				{ "<dadosSMSmodem tipo=\"S\" servidorSms=\"outro\"/>", "O endereço do servidor de SMS e a porta de acesso são obrigatórios." },
				{ "<dadosSMSmodem tipo=\"M\" portaCom=\"/tmp/modem\"/>", "A porta de lógica de acesso e o baud rate são obrigatórios." },
				{ "<dadosSMSmodem tipo=\"X\" servidorSms=\"outro\" portaServ=\"7001\"/>", "Tipo de conexão desconhecido: X" } };
		for (String[] caso : casos) {
			assertEquals("<serviceResponse status=\"0\"><statusMessage>" + caso[1] + "</statusMessage></serviceResponse>",
					servico("saveConfig", caso[0]));
			// Checked after every case, so a refusal that still wrote anything would show up at
			// once.
			assertEquals("S:127.0.0.1:7000", salvo());
		}
	}
}
