/*
 * Tests the message builder job, which evaluates templates from TMDMSG against resolved variables
 * and writes the text into TMDMRS. preparar sets up variables of each output type with results for
 * the current month and some for the previous one, plus two BI_ tables. A tick builds active, due
 * messages whose condition holds and moves their schedule and TMDPRM. resolveMensagemParaTeste
 * builds one message by code even when ATIVA is N and leaves the schedule untouched.
 */
package br.com.meldaria.msd.model.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.plataforma.Launcher;

import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ConstrutorMsgJob (jobs 3 and 4): message templates over resolved variables become TMDMRS text. */
class ConstrutorMsgJobTest {

	/**
	 * TAB opens every tab{} table and TH opens every header cell; the table assertions build
	 * expected prefixes from them.
	 */
	private static final String TAB = "<br><br><table style=\"width:100%; border:2px ridge green;\"><tr>";
	private static final String TH = "<th scope=\"col\" style=\"color: #FFFFFF; background-color:#307055\">";

	/** Variables as ColetorDadosJob leaves them: TMDVAR, TMDVRE and the BI_ tables, at mes(0) and mes(-1). */
	@BeforeEach
	void preparar() throws Exception {
		// Literals for the first day of this month and of the previous one, matching the periods
		// mes(0) and mes(-1).
		String atual = "TIMESTAMP '" + Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).atStartOfDay()) + "'";
		String anterior = "TIMESTAMP '" + Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).minusMonths(1).atStartOfDay()) + "'";
		// One instant, stored as epoch-millisecond text for the R, D and H variables. The
		// templates then show it as date and time, date, and time. BI_MVENDAS holds Ana 5 S, Bia
		// 15.5 N and Caio 30 S for this month and Ana 50 for the previous one. $mvendas points at
		// that single table for both periods, told apart by DTREF.
		long quando = Timestamp.valueOf("2024-03-05 14:07:09").getTime();
		BancoTeste.executar("DELETE FROM TMDMRS", "DELETE FROM TMDPRM", "DELETE FROM TMDMSG", "DELETE FROM TMDVRE", "DELETE FROM TMDVAR",
				"DROP TABLE IF EXISTS BI_MVENDAS", "DROP TABLE IF EXISTS BI_MREGIOES",
				"CREATE TABLE BI_MVENDAS (DTREF DATE, VENDEDOR VARCHAR(20), VALOR NUMBER(10,2), REGIAO VARCHAR(5))",
				"INSERT INTO BI_MVENDAS VALUES (" + atual + ", 'Ana', 5, 'S'), (" + atual + ", 'Bia', 15.5, 'N'), (" + atual
						+ ", 'Caio', 30, 'S'), (" + anterior + ", 'Ana', 50, 'S')",
				"CREATE TABLE BI_MREGIOES (DTREF DATE, REGIAO VARCHAR(5), NOME VARCHAR(20))",
				"INSERT INTO BI_MREGIOES VALUES (" + atual + ", 'S', 'Sul'), (" + atual + ", 'N', 'Norte')",
				"INSERT INTO TMDVAR (CODVAR, NOMEVAR, TIPO, TIPOSAIDA, ATIVA) VALUES (1, '$mqtd', 'V', 'I', 'N'), (2, '$mpreco', 'V', 'F', 'N'),"
						+ " (3, '$mnome', 'V', 'S', 'N'), (4, '$mquando', 'S', 'R', 'N'), (5, '$mdia', 'S', 'D', 'N'), (6, '$mhora', 'S', 'H', 'N'),"
						+ " (7, '$mvendas', 'S', 'T', 'N'), (8, '$mregioes', 'S', 'T', 'N')",
				"INSERT INTO TMDVRE (CODVARRES, CODVAR, DTREF, VALOR) VALUES (1, 1, " + anterior + ", '41'), (2, 1, " + atual + ", '42'),"
						+ " (3, 2, " + atual + ", '1234.567'), (4, 3, " + atual + ", 'Fulano'), (5, 4, " + atual + ", '" + quando + "'),"
						+ " (6, 5, " + atual + ", '" + quando + "'), (7, 6, " + atual + ", '" + quando + "'), (8, 7, " + anterior
						+ ", 'BI_MVENDAS'), (9, 7, " + atual + ", 'BI_MVENDAS'), (10, 8, " + atual + ", 'BI_MREGIOES')");
	}

	private static void mensagem(int cod, String texto, String condicao, String ativa, String proxResol) throws Exception {
		// A null condicao is inserted as SQL NULL, i.e. no condition. proxResol is an SQL
		// expression inserted verbatim, such as NULL or a DATEADD.
		BancoTeste.executar("INSERT INTO TMDMSG (CODMSG, MENSAGEM, CONDICAO, ATIVA, CFGDTRESOL, PROXRESOL) VALUES (" + cod + ", '" + texto + "', "
				+ (condicao == null ? "NULL" : "'" + condicao + "'") + ", '" + ativa + "', 'H;8', " + proxResol + ")");
	}

	private static String texto(int cod) throws Exception {
		// Returns null when no result exists, as after a false condition.
		return (String) BancoTeste.valor("SELECT CAST(MENSAGEM AS VARCHAR(20000)) FROM TMDMRS WHERE CODMSG = ?", cod);
	}

	private static String resolver(int cod) {
		// Returns the code as text when the run succeeds, even if the condition was false, or an
		// "Erro: " text.
		return Launcher.chamar("ConstrutorMsgJob.resolveMensagemParaTeste", cod);
	}

	@Test
	void onScheduleConstroiSoAsAtivasDevidasEMoveAAgenda() throws Exception {
		String passado = "DATEADD(HOUR, -1, CURRENT_TIMESTAMP)", futuro = "DATEADD(HOUR, 2, CURRENT_TIMESTAMP)";
		// Message 1 is due (null) and 42 > 40 holds. Message 2 is due, but its condition is false.
		// Message 3 is not due yet, and message 4 is inactive.
		mensagem(1, "Qtd $mqtd", "retorne $mqtd > 40;", "S", "NULL");
		mensagem(2, "Nunca", "retorne $mqtd > 100;", "S", passado);
		mensagem(3, "Futura", null, "S", futuro);
		mensagem(4, "Inativa", null, "N", "NULL");

		Launcher.tique("ConstrutorMsgJob");

		assertEquals(1L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TMDMRS")).longValue());
		assertEquals("Qtd 42", texto(1));
		// NOVA 1 marks a freshly built result.
		assertEquals(1, ((Number) BancoTeste.valor("SELECT NOVA FROM TMDMRS WHERE CODMSG = 1")).intValue());
		assertNotNull(BancoTeste.valor("SELECT ULTRESOL FROM TMDMSG WHERE CODMSG = 1"));
		assertEquals(1L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TMDMSG WHERE CODMSG = 1 AND PROXRESOL > CURRENT_TIMESTAMP")).longValue());
		assertNull(BancoTeste.valor("SELECT ULTRESOL FROM TMDMSG WHERE CODMSG = 2"), "condição falsa: nada construído nem movido");
		// TMDPRM holds a single row whose time is the earliest PROXRESOL among active messages.
		assertEquals(BancoTeste.valor("SELECT MIN(PROXRESOL) FROM TMDMSG WHERE ATIVA = 'S'"), BancoTeste.valor("SELECT PROXRESOL FROM TMDPRM"));
		assertEquals(1L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TMDPRM")).longValue());

		// Before the time in MSDProximaResolucaoMensagens, a tick does nothing even if a message is due.
		BancoTeste.executar("UPDATE TMDPRM SET PROXRESOL = " + futuro, "UPDATE TMDMSG SET PROXRESOL = " + passado + " WHERE CODMSG = 1",
				"DELETE FROM TMDMRS");
		// TMDPRM's time lies in the future, so nothing is built although message 1 is due.
		Launcher.tique("ConstrutorMsgJob");
		assertEquals(0L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TMDMRS")).longValue());
	}

	@Test
	void resolveMensagemParaTesteVariaveisMascaraECondicao() throws Exception {
		// 1234.567 shows as 1234.57 on its own and as 1.234,57 through masc. $mqtd.valor equals
		// $mqtd. The date variable prints its date followed by a space.
		mensagem(1, "Qtd: $mqtd; anterior: $mqtd[mes(-1)]; valor: $mqtd.valor; preco: $mpreco; nome: $mnome; quando: $mquando;"
				+ " dia: $mdia; hora: $mhora; total: masc($mpreco, \"#,##0.00\")", null, "N", "NULL");
		assertEquals("1", resolver(1));
		assertEquals("Qtd: 42; anterior: 41; valor: 42; preco: 1234.57; nome: Fulano; quando: 05/03/2024 14:07:09;"
				+ " dia: 05/03/2024 ; hora: 14:07:09; total: 1.234,57", texto(1));
		assertEquals(1, ((Number) BancoTeste.valor("SELECT NOVA FROM TMDMRS WHERE CODMSG = 1")).intValue());
		assertEquals(1L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TMDMSG WHERE CODMSG = 1 AND ULTRESOL IS NULL AND PROXRESOL IS NULL"))
				.longValue(), "a agenda não se move");

		// The previous period gives 41 < 42, so the condition is true.
		mensagem(2, "Alta: $mqtd", "se ($mqtd[mes(-1)] < 42) retorne verdadeiro; senao retorne falso;", "N", "NULL");
		mensagem(3, "Baixa: $mqtd", "retorne $mqtd > 100;", "N", "NULL");
		mensagem(4, "", null, "N", "NULL");
		assertEquals("2", resolver(2));
		assertEquals("Alta: 42", texto(2));
		// With a false condition the code still returns, but no TMDMRS row is written.
		assertEquals("3", resolver(3));
		assertNull(texto(3));
		// An empty template is the one case here that yields an error text.
		assertEquals("Erro: Não foi possível resolver a mensagem. Expressão da mensagem não foi informada.", resolver(4));
	}

	@Test
	void tabelasELacos() throws Exception {
		// A column list limits and orders the columns, and [retorne mes(-1);] picks the previous
		// period's rows, here Ana 50. Without a list every column shows, DTREF included.
		mensagem(1, "A: tab{$mvendas (VENDEDOR, VALOR)} B: tab{$mvendas (VALOR) [retorne mes(-1);]} C: tab{$mregioes}", null, "N", "NULL");
		// The filter keeps Bia 15.5 and Caio 30. Inside loop bodies the values print with two
		// decimals.
		mensagem(2, "Vendas: repita para $mvendas filtrando $mvendas.VALOR > 10 { linha $mvendas.VENDEDOR = $mvendas.VALOR } fim", null, "N", "NULL");
		// The inner loop filters by the outer row's REGIAO, grouping sellers under Sul and Norte.
		mensagem(3, "repita para $mregioes { $mregioes.NOME: repita para $mvendas filtrando igual($mvendas.REGIAO, $mregioes.REGIAO)"
				+ " { - $mvendas.VENDEDOR masc($mvendas.VALOR, \"#,##0.00\") } } fim", null, "N", "NULL");
		// A loop over an unknown variable prints nothing, and the text around it stays.
		mensagem(4, "Antes repita para $minexistente { linha $minexistente.COL } Depois", null, "N", "NULL");
		// A table named by the loop's output becomes HTML too.
		BancoTeste.executar("DROP TABLE IF EXISTS BI_MTABS", "CREATE TABLE BI_MTABS (DTREF DATE, NOMEVAR VARCHAR(20))",
				"INSERT INTO BI_MTABS SELECT DTREF, '$mregioes' FROM TMDVRE WHERE CODVARRES = 10",
				"INSERT INTO TMDVAR (CODVAR, NOMEVAR, TIPO, TIPOSAIDA, ATIVA) VALUES (9, '$mtabs', 'S', 'T', 'N')",
				"INSERT INTO TMDVRE (CODVARRES, CODVAR, DTREF, VALOR) SELECT 11, 9, DTREF, 'BI_MTABS' FROM TMDVRE WHERE CODVARRES = 10");
		// NOMEVAR holds a variable name, and tab{} over it renders that variable's table.
		mensagem(5, "repita para $mtabs { tab{$mtabs.NOMEVAR} } fim", null, "N", "NULL");
		for (int cod = 1; cod <= 5; cod++)
			assertEquals(String.valueOf(cod), resolver(cod));

		String tabela = texto(1);
		// Cells are right-aligned, and every second row gets a gray background.
		assertTrue(tabela.startsWith("A: " + TAB + TH + "VENDEDOR</th>" + TH + "VALOR</th></tr><tr align=\"right\"><td>Ana</td><td>5</td></tr>"
				+ "<tr style=\"background-color:#E8E8E8\" align=\"right\"><td>Bia</td><td>15.5</td></tr><tr align=\"right\"><td>Caio</td><td>30</td>"
				+ "</tr></table><br> B: " + TAB + TH + "VALOR</th></tr><tr align=\"right\"><td>50</td></tr></table><br> C: " + TAB + TH + "DTREF</th>"
				+ TH + "REGIAO</th>" + TH + "NOME</th></tr>"), tabela);
		assertTrue(tabela.endsWith("<td>N</td><td>Norte</td></tr></table><br>"), tabela);
		assertEquals("Vendas:  linha Bia = 15.50\n linha Caio = 30.00\n fim", texto(2));
		assertEquals("  Sul:\n - Ana 5,00\n - Caio 30,00\n  Norte:\n - Bia 15,50\n fim", texto(3));
		assertEquals("Antes  Depois", texto(4));
		assertTrue(texto(5).startsWith("  " + TAB + TH + "DTREF</th>" + TH + "REGIAO</th>" + TH + "NOME</th></tr>"), texto(5));
	}

	@Test
	void lacosDeFaixaVariavelRepetidaCorpoEmLinhasEInternosSeguidos() throws Exception {
		// The range runs from 1 to 3 inclusive, one body per value.
		mensagem(1, "repita para [$i=1...3] { n $i } fim", null, "N", "NULL");
		mensagem(2, "repita para $mvendas filtrando $mvendas.VALOR > 10 { $mvendas.VENDEDOR/$mvendas.VENDEDOR }", null, "N", "NULL");
		mensagem(3, "repita para $mregioes {\n<b class=\"r\">$mregioes.NOME</b>\n}", null, "N", "NULL");
		// Two inner loops in a row inside the outer one. The second is not tied to the region, so
		// Caio 30 puts one "+" under each region.
		mensagem(4, "repita para $mregioes { $mregioes.NOME: repita para $mvendas filtrando igual($mvendas.REGIAO, $mregioes.REGIAO)"
				+ " { $mvendas.VENDEDOR } repita para $mvendas filtrando $mvendas.VALOR > 20 { + } }", null, "N", "NULL");
		for (int cod = 1; cod <= 4; cod++)
			assertEquals(String.valueOf(cod), resolver(cod));

		assertEquals("  n 1\n  n 2\n  n 3\n fim", texto(1));
		assertEquals(" Bia/Bia\n Caio/Caio\n", texto(2));
		assertEquals(" \n<b class=\"r\">Sul</b>\n \n<b class=\"r\">Norte</b>\n", texto(3));
		assertEquals("  Sul:\n Ana\n Caio\n +\n  Norte:\n Bia\n +\n", texto(4));
	}
}
