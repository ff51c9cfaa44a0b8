/*
 * Tests the collector job, which resolves variable definitions in TMDVAR into results in TMDVRE
 * and, for table outputs, into BI_ tables. Tests insert variables with variavel and then either
 * tick the scheduled job with Launcher.tique, or call resolveVariavelParaTeste for one variable,
 * which leaves the schedule alone. A tick resolves the active, due variables and moves their
 * schedule and the job-wide time in TMDPRV. A second data source, OTRODS, backed by its own
 * in-memory database and set up once per class, lets a formula read another source by naming it in
 * braces.
 */
package br.com.meldaria.msd.model.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.msd.model.util.VariavelUtils;
import br.com.meldaria.plataforma.Launcher;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ColetorDadosJob (jobs 1 and 2): variables of TMDVAR resolved into TMDVRE and BI_ tables. */
class ColetorDadosJobTest {

	/** DTREF of every variable here: EXPDTREF "retorne mes(0);" of the prelude, the first day of this month. */
	private static final Timestamp MES0 = Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).atStartOfDay());

	@BeforeAll
	static void outraFonte() throws Exception {
		// Set before the platform is opened; the data source is then looked up as java:/OTRODS.
		// CD_ESTOQUE lives only there, so the main database cannot answer a query on it.
		System.setProperty("msd.ds.OTRODS.url", "jdbc:h2:mem:coletorotro;DB_CLOSE_DELAY=-1");
		BancoTeste.abrir();
		try (Connection con = ((DataSource) new InitialContext().lookup("java:/OTRODS")).getConnection();
				Statement stm = con.createStatement()) {
			stm.execute("DROP TABLE IF EXISTS CD_ESTOQUE");
			stm.execute("CREATE TABLE CD_ESTOQUE (QTD NUMBER(10))");
			// 7 + 35 = 42, the value $cd_estoque is expected to give.
			stm.execute("INSERT INTO CD_ESTOQUE VALUES (7), (35)");
		}
	}

	@BeforeEach
	void limpar() throws Exception {
		// CD_VENDAS is rebuilt with the same three rows for every test: ANA 100.5 and 200 on dated
		// days, and BIA 50.25 with a null day. That makes a total of 350.75, ANA 300.5, BIA 50.25,
		// and a latest day of 2026-03-06.
		BancoTeste.executar("DELETE FROM TMDVRE", "DELETE FROM TMDVAR", "DELETE FROM TMDCPV", "DELETE FROM TMDCAM", "DELETE FROM TMDPRV",
				"DELETE FROM TMDFMG", "DELETE FROM TSIPAR WHERE CHAVE = 'NOTIFVARBIEMAIL'", "DROP TABLE IF EXISTS BI_CD_VENDAS",
				"DROP TABLE IF EXISTS BI_CD_RESUMO", "DROP TABLE IF EXISTS BI_CD_LISTA", "DROP TABLE IF EXISTS CD_VENDAS",
				"CREATE TABLE CD_VENDAS (VENDEDOR VARCHAR(20), VALOR NUMBER(12,2), DIA DATE)",
				"INSERT INTO CD_VENDAS VALUES ('ANA', 100.5, DATE '2026-03-05'), ('ANA', 200, DATE '2026-03-06'), ('BIA', 50.25, NULL)");
	}

	/** An active variable with EXPDTREF "retorne mes(0);" and CFGDTRESOL "H;8", due (PROXRESOL null). */
	private static void variavel(int cod, String nome, String tipo, String saida, String formula, String valorPadrao) throws Exception {
		// Single quotes in the formula are doubled, so formulas may hold SQL string literals; the
		// other values go in as given. ORDEM equals the code, so within a tick the variables are
		// taken in insertion order and a later formula can use an earlier result.
		BancoTeste.executar("INSERT INTO TMDVAR (CODVAR, NOMEVAR, TIPO, TIPOSAIDA, FORMULA, EXPDTREF, CFGDTRESOL, ORDEM, ATIVA, VALORPADRAO)"
				+ " VALUES (" + cod + ", '" + nome + "', '" + tipo + "', '" + saida + "', '" + formula.replace("'", "''")
				+ "', 'retorne mes(0);', 'H;8', " + cod + ", 'S', '" + valorPadrao + "')");
	}

	private static Map<String, Object> resolvida(int codVar) throws Exception {
		List<Map<String, Object>> linhas = BancoTeste.linhas("SELECT VALOR, VALORNUMERICO, DTREF FROM TMDVRE WHERE CODVAR = ?", codVar);
		// Fails on more than one result row, so each rerun for the same DTREF must replace the
		// row, not add one.
		assertTrue(linhas.size() <= 1, linhas.toString());
		return linhas.isEmpty() ? null : linhas.get(0);
	}

	private static void numero(String esperado, int codVar) throws Exception {
		// Uses compareTo, not equals, so scale differences such as 12 against 12.00 still match.
		assertEquals(0, new BigDecimal(esperado).compareTo((BigDecimal) resolvida(codVar).get("VALORNUMERICO")), esperado);
	}

	private static String resolver(int codVar) {
		// Returns the new CODVARRES as text on success, or a text starting with "Erro: ".
		return Launcher.chamar("ColetorDadosJob.resolveVariavelParaTeste", codVar, codVar);
	}

	@Test
	void resolveVariavelParaTesteDevolveAChaveNovaSemMexerNaAgenda() throws Exception {
		variavel(1, "$cd_qtd", "V", "I", "12.9", "N");

		String chave = resolver(1);
		assertEquals(chave, BancoTeste.valor("SELECT CODVARRES FROM TMDVRE WHERE CODVAR = 1").toString());
		Map<String, Object> vre = resolvida(1);
		assertEquals("12.9", vre.get("VALOR"));
		// For this V variable with output I, VALOR keeps the text 12.9 while VALORNUMERICO holds
		// 12. Compare $cd_int further down, an S variable whose 12.5 becomes 13.
		numero("12", 1);
		assertEquals(MES0, vre.get("DTREF"));
		// Resolving through resolveVariavelParaTeste leaves ULTRESOL and PROXRESOL null, unlike a
		// tick.
		assertEquals("[{ULTRESOL=null, PROXRESOL=null}]", BancoTeste.linhas("SELECT ULTRESOL, PROXRESOL FROM TMDVAR WHERE CODVAR = 1").toString());

		// An unknown code gives an error text instead of an exception.
		assertEquals("Erro: A variável precisa ser salva antes de ser executada.", resolver(99));
	}

	@Test
	void onScheduleResolveAsDevidasEmOrdemMoveAAgendaEResumeOsErros() throws Exception {
		variavel(1, "$cd_a", "V", "F", "1234.5", "N");
		variavel(2, "$cd_total", "S", "F", "SELECT SUM(VALOR) FROM CD_VENDAS", "N");
		// $cd_a[mes(0)] names the current period explicitly. 1234.5 + 350.75 = 1585.25, which
		// requires variables 1 and 2 to resolve before 3.
		variavel(3, "$cd_soma", "C", "F", "retorne $cd_a[mes(0)] + $cd_total;", "N");
		variavel(4, "$cd_ruim", "C", "F", "retorne $cd_naoexiste + 1;", "N");
		variavel(5, "$cd_futura", "V", "F", "1", "N");
		variavel(6, "$cd_inativa", "V", "F", "1", "N");
		// Variable 5 is not due until tomorrow and variable 6 is inactive, so neither gets a
		// result.
		BancoTeste.executar("UPDATE TMDVAR SET PROXRESOL = DATEADD(DAY, 1, CURRENT_TIMESTAMP) WHERE CODVAR = 5",
				"UPDATE TMDVAR SET ATIVA = 'N' WHERE CODVAR = 6");

		Launcher.tique("ColetorDadosJob");
		assertEquals("1234.5", resolvida(1).get("VALOR"));
		assertEquals("350.75", resolvida(2).get("VALOR"));
		assertEquals("1585.25", resolvida(3).get("VALOR"));
		// A failing formula leaves no result row and, as checked below, no ULTRESOL, while the
		// other variables still resolve in the same tick.
		assertNull(resolvida(4));
		assertNull(resolvida(5));
		assertNull(resolvida(6));
		// The expected next time comes from the same VariavelUtils call for 'H;8', and TMDPRV must
		// hold that same value.
		Timestamp proxima = VariavelUtils.nextDtResolucao("H;8");
		List<Map<String, Object>> agenda = BancoTeste.linhas("SELECT ULTRESOL, PROXRESOL FROM TMDVAR WHERE CODVAR IN (1, 2, 3) ORDER BY CODVAR");
		for (Map<String, Object> linha : agenda) {
			assertEquals(proxima, linha.get("PROXRESOL"));
			// ULTRESOL must lie within the last minute, i.e. set by this tick.
			assertTrue(System.currentTimeMillis() - ((Timestamp) linha.get("ULTRESOL")).getTime() < 60000L, linha.toString());
		}
		assertNull(BancoTeste.valor("SELECT ULTRESOL FROM TMDVAR WHERE CODVAR = 4"));
		assertEquals(proxima, BancoTeste.valor("SELECT PROXRESOL FROM TMDPRV"));
		// Without NOTIFVARBIEMAIL the failure is not mailed.
		assertEquals(0L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TMDFMG")).longValue());

		// A tick before MSDProximaResolucao does nothing.
		BancoTeste.executar("UPDATE TMDVAR SET FORMULA = '99' WHERE CODVAR = 1");
		// TMDPRV's time has not come yet, so the tick does nothing and the new formula 99 stays
		// unresolved.
		Launcher.tique("ColetorDadosJob");
		assertEquals("1234.5", resolvida(1).get("VALOR"));

		// Once it has come: one summary e-mail for the failing variables.
		variavel(7, "$cd_ruim2", "C", "F", "retorne $cd_outra;", "N");
		// Moving TMDPRV a minute back makes the job due. The NOTIFVARBIEMAIL row supplies the
		// recipient that failures are queued to.
		BancoTeste.executar("UPDATE TMDPRV SET PROXRESOL = DATEADD(MINUTE, -1, CURRENT_TIMESTAMP)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('NOTIFVARBIEMAIL', 0, 'T', 'bi@empresa.example')");
		Launcher.tique("ColetorDadosJob");
		// MENSAGEM is cast to VARCHAR so it comes back as a String for the text checks.
		List<Map<String, Object>> fila = BancoTeste.linhas("SELECT EMAIL, STATUS, TIPOENVIO, ASSUNTO, CAST(MENSAGEM AS VARCHAR(4000)) M FROM TMDFMG");
		assertEquals(1, fila.size());
		assertEquals("bi@empresa.example", fila.get(0).get("EMAIL"));
		assertEquals("Pendente", fila.get(0).get("STATUS"));
		assertEquals("E", fila.get(0).get("TIPOENVIO"));
		assertEquals("Variáveis de BI - Resumo de erros no agendador", fila.get(0).get("ASSUNTO"));
		String texto = (String) fila.get(0).get("M");
		// Each failing variable gets a block with its code and name, the exception class and the
		// message. Variables 4 and 7 share the single queued e-mail.
		assertTrue(texto.contains("Variável: 4 - $cd_ruim\nErro: java.lang.IllegalArgumentException\nMensagem:\n"
				+ "Variável '$cd_naoexiste' referenciada na fórmula da variável '$cd_ruim' não existe."), texto);
		assertTrue(texto.contains("Variável: 7 - $cd_ruim2"), texto);

		// Due again on the same scheduled bean: resolved, but no second summary that day.
		BancoTeste.executar("UPDATE TMDPRV SET PROXRESOL = DATEADD(MINUTE, -1, CURRENT_TIMESTAMP)", "UPDATE TMDVAR SET PROXRESOL = NULL");
		// Clearing every PROXRESOL makes all variables due again. Variable 1 now gives 99, yet the
		// queue still holds one row although 4 and 7 fail again.
		Launcher.tique("ColetorDadosJob");
		assertEquals("99", resolvida(1).get("VALOR"));
		assertEquals(1L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM TMDFMG")).longValue());
	}

	@Test
	void tiposDeSaidaValoresPadraoEOutraFonte() throws Exception {
		variavel(1, "$cd_int", "S", "I", "SELECT 12.5 FROM DUAL", "N");
		variavel(2, "$cd_vazio", "S", "F", "SELECT SUM(VALOR) FROM CD_VENDAS WHERE 1 = 0", "S");
		variavel(3, "$cd_semvalor", "S", "F", "SELECT SUM(VALOR) FROM CD_VENDAS WHERE 1 = 0", "N");
		variavel(4, "$cd_texto", "S", "S", "SELECT MIN(VENDEDOR) FROM CD_VENDAS WHERE VALOR < 0", "S");
		variavel(5, "$cd_dia", "S", "D", "SELECT MAX(DIA) FROM CD_VENDAS", "N");
		variavel(6, "$cd_estoque", "S", "I", "SELECT SUM(QTD) FROM {OTRODS} CD_ESTOQUE", "N");
		variavel(7, "$cd_hora", "S", "H", "SELECT TIME '08:30:00' FROM DUAL", "N");

		Launcher.tique("ColetorDadosJob");
		assertEquals("13", resolvida(1).get("VALOR"));
		numero("13", 1);
		assertEquals("0.0", resolvida(2).get("VALOR"));
		assertNull(resolvida(3));
		// "" for text, which the Oracle-mode database keeps as NULL.
		assertEquals("{VALOR=null, VALORNUMERICO=null, DTREF=" + MES0 + "}", String.valueOf(resolvida(4)));
		// The latest day, 2026-03-06, is stored as its epoch milliseconds, and VALORNUMERICO stays
		// null for a date.
		assertEquals(String.valueOf(Timestamp.valueOf("2026-03-06 00:00:00").getTime()), resolvida(5).get("VALOR"));
		assertNull(resolvida(5).get("VALORNUMERICO"));
		assertEquals("42", resolvida(6).get("VALOR"));
		assertEquals(String.valueOf(Time.valueOf("08:30:00").getTime()), resolvida(7).get("VALOR")); // a plain TIME column
	}

	@Test
	void tabelasPorDtrefReferenciasEmOrdemECalculadas() throws Exception {
		// A table variable's VALOR is the BI_ table name. $cd_maior then queries that table
		// through the variable name, with columns written as $var.COL.
		variavel(1, "$cd_vendas", "S", "T", "SELECT VENDEDOR, SUM(VALOR) TOTAL FROM CD_VENDAS GROUP BY VENDEDOR", "N");
		variavel(2, "$cd_maior", "S", "F", "SELECT MAX($cd_vendas.TOTAL) FROM $cd_vendas", "N");
		// Builds a table row by row: novaLinha starts a row, fields are assigned, and salvar
		// writes it. retorne null fits because the result is the table itself.
		variavel(3, "$cd_resumo", "C", "T", "repita para $cd_vendas {\n  $cd_resumo.novaLinha();\n  $cd_resumo.NOME = $cd_vendas.VENDEDOR;\n"
				+ "  $cd_resumo.DOBRO = $cd_vendas.TOTAL * 2;\n  $cd_resumo.salvar();\n}\nretorne null;", "N");
		// $c is a cursor with a named parameter :MINIMO, bound by set before abrir. With 60, ANA's
		// 100.5 and 200 pass.
		variavel(4, "$cd_lista", "C", "T", "$c = select VENDEDOR, VALOR from CD_VENDAS where VALOR > :MINIMO;\n$c.set(\"MINIMO\", 60);\n$c.abrir();\n"
				+ "repita para $c {\n  $cd_lista.novaLinha();\n  $cd_lista.NOME = $c.VENDEDOR;\n  $cd_lista.DOBRO = $c.VALOR;\n  $cd_lista.salvar();\n}\nretorne null;", "N");
		// TMDCAM defines the NOME and DOBRO columns, and TMDCPV gives each of variables 3 and 4
		// both columns. The schema check below expects NOME as VARCHAR(20) and DOBRO as DECFLOAT.
		BancoTeste.executar("INSERT INTO TMDCAM VALUES (1, 'NOME', 'S', 20), (2, 'DOBRO', 'F', 0)",
				"INSERT INTO TMDCPV VALUES (3, 1), (3, 2), (4, 1), (4, 2)");

		Launcher.tique("ColetorDadosJob");
		assertEquals("BI_CD_VENDAS", resolvida(1).get("VALOR"));
		numero("300.5", 2);
		// ANA 300.5 × 2 = 601 and BIA 50.25 × 2 = 100.5. Rows are read for the current DTREF, the
		// column the job adds to BI_ tables.
		assertEquals("[{NOME=ANA, DOBRO=601}, {NOME=BIA, DOBRO=100.5}]",
				BancoTeste.linhas("SELECT NOME, DOBRO FROM BI_CD_RESUMO WHERE DTREF = ? ORDER BY NOME", MES0).toString());
		// 2E+2 is how the DECFLOAT value 200 prints.
		assertEquals("[{NOME=ANA, DOBRO=100.5}, {NOME=ANA, DOBRO=2E+2}]",
				BancoTeste.linhas("SELECT NOME, DOBRO FROM BI_CD_LISTA ORDER BY DOBRO").toString());
		assertEquals("[{DATA_TYPE=CHARACTER VARYING, CHARACTER_MAXIMUM_LENGTH=20}, {DATA_TYPE=DECFLOAT, CHARACTER_MAXIMUM_LENGTH=null}]",
				BancoTeste.linhas("SELECT DATA_TYPE, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'BI_CD_RESUMO'"
						+ " AND COLUMN_NAME <> 'DTREF' ORDER BY COLUMN_NAME DESC").toString());

		// A second run for the same DTREF replaces the rows, and $cd_maior reads the fresh table.
		BancoTeste.executar("INSERT INTO CD_VENDAS VALUES ('ANA', 1000, NULL)", "DELETE FROM TMDPRV", "UPDATE TMDVAR SET PROXRESOL = NULL");
		// Deleting TMDPRV and clearing PROXRESOL lets the tick run at once. ANA is now 1300.5,
		// i.e. 130050 cents. BI_CD_LISTA holds 3 rows, the two old ones plus the new 1000, not 5,
		// so the rows for the same DTREF were replaced.
		Launcher.tique("ColetorDadosJob");
		assertEquals("[{VENDEDOR=ANA, CENTAVOS=130050}, {VENDEDOR=BIA, CENTAVOS=5025}]",
				BancoTeste.linhas("SELECT VENDEDOR, CAST(TOTAL * 100 AS INT) CENTAVOS FROM BI_CD_VENDAS ORDER BY VENDEDOR").toString());
		numero("1300.5", 2);
		assertEquals(2L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM BI_CD_RESUMO")).longValue());
		assertEquals(3L, ((Number) BancoTeste.valor("SELECT COUNT(*) FROM BI_CD_LISTA")).longValue());
	}

	@Test
	void cursorComparadoNaCondicaoEConsultaQueFalhaAoAbrir() throws Exception {
		// The cursor field is compared with null: BIA's null DIA gives DOBRO 0, while the other
		// rows copy VALOR.
		variavel(1, "$cd_lista", "C", "T", "$c = select VENDEDOR, VALOR, DIA from CD_VENDAS;\n$c.abrir();\nrepita para $c {\n  $cd_lista.novaLinha();\n"
				+ "  $cd_lista.NOME = $c.VENDEDOR;\n  se ($c.DIA == null) $cd_lista.DOBRO = 0; senao $cd_lista.DOBRO = $c.VALOR;\n  $cd_lista.salvar();\n}\nretorne null;", "N");
		// With DIVISOR 0 the WHERE clause divides by zero when the cursor opens.
		variavel(2, "$cd_resumo", "C", "T", "$c = select VENDEDOR from CD_VENDAS where VALOR / :DIVISOR > 60;\n$c.set(\"DIVISOR\", 0);\n$c.abrir();\n"
				+ "repita para $c {\n  $cd_resumo.novaLinha();\n  $cd_resumo.NOME = $c.VENDEDOR;\n  $cd_resumo.salvar();\n}\nretorne null;", "N");
		BancoTeste.executar("INSERT INTO TMDCAM VALUES (1, 'NOME', 'S', 20), (2, 'DOBRO', 'F', 0)", "INSERT INTO TMDCPV VALUES (1, 1), (1, 2), (2, 1)");

		resolver(1);
		assertEquals("[{NOME=ANA, DOBRO=100.5}, {NOME=ANA, DOBRO=2E+2}, {NOME=BIA, DOBRO=0}]",
				BancoTeste.linhas("SELECT NOME, DOBRO FROM BI_CD_LISTA ORDER BY NOME, DOBRO").toString());
		// The division by zero when the cursor opens fails the variable instead of giving an empty table.
		String erro = resolver(2);
		assertTrue(erro.startsWith("Erro: ") && erro.contains("Division by zero"), erro);
		assertNull(resolvida(2));
	}

	@Test
	void calculadaComDoisBuscarAteOFimDaFormula() throws Exception {
		variavel(1, "$cd_vendas", "S", "T", "SELECT VENDEDOR, SUM(VALOR) TOTAL FROM CD_VENDAS GROUP BY VENDEDOR", "N");
		// buscar with filtrando positions the table on the matching row, so the row saved holds
		// BIA. The second buscar, after salvar and just before the end, must not add a row or
		// fail.
		variavel(2, "$cd_resumo", "C", "T", "buscar $cd_vendas filtrando igual($cd_vendas.VENDEDOR, \"BIA\");\n$cd_resumo.novaLinha();\n"
				+ "$cd_resumo.NOME = $cd_vendas.VENDEDOR;\n$cd_resumo.salvar();\nbuscar $cd_vendas filtrando igual($cd_vendas.VENDEDOR, \"ANA\");\n"
				+ "retorne null;", "N");
		BancoTeste.executar("INSERT INTO TMDCAM VALUES (1, 'NOME', 'S', 20)", "INSERT INTO TMDCPV VALUES (2, 1)");

		String chave = resolver(2);
		// String.valueOf accepts CODVARRES whatever type the driver returns.
		assertEquals(String.valueOf(BancoTeste.valor("SELECT CODVARRES FROM TMDVRE WHERE CODVAR = 2")), chave);
		assertEquals("[{NOME=BIA}]", BancoTeste.linhas("SELECT NOME FROM BI_CD_RESUMO").toString());
	}
}
