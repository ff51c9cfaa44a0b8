/*
 * Runs the queue building job through the scheduler tick and checks the rows it writes to TMDFMG.
 * tique rewinds the bean's static clockState a given number of minutes before ticking, and this
 * interacts with the MSDINTAGENDADOR interval that limpar sets to 1. fila and texto render query
 * rows as slash-joined values for compact comparison. The tests vary the profile flags, recent
 * sends, the interval and a lock held by another thread, and check which message/recipient pairs
 * get queued.
 */
package br.com.meldaria.msd.model.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.msd.model.util.ClockState;
import br.com.meldaria.msd.model.util.JobsLock;
import br.com.meldaria.plataforma.Launcher;

import com.meldaria.util.ResourceLock;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 5: profiles 1 (message 1) and 2 (messages 1 and 2); recipients 1 (profile 1), 2 (both) and 3
 * (profile 2, inactive); resolved messages 1 and 2 new.
 */
class GerenciadorFilaJobTest {

	@BeforeEach
	void limpar() throws Exception {
		BancoTeste.executar("DELETE FROM TMDFMG", "DELETE FROM TMDMRS", "DELETE FROM TMDMSG", "DELETE FROM TMDPER",
				"DELETE FROM TMDMPR", "DELETE FROM TMDCON WHERE CODCON <> 0", "DELETE FROM TMDCPR", "DELETE FROM TMDCMS",
				"DELETE FROM TSIPAR WHERE CHAVE = 'MSDINTAGENDADOR'",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('MSDINTAGENDADOR', 0, 'T', '1')",
				"INSERT INTO TMDMSG (CODMSG, ASSUNTO, INDICACAO, CODSMTP, ATIVA) VALUES (1, 'Vendas', 'E', 7, 'N')",
				"INSERT INTO TMDMSG (CODMSG, ASSUNTO, INDICACAO, ATIVA) VALUES (2, 'Estoque', 'C', 'N')",
				"INSERT INTO TMDMRS (CODMSG, MENSAGEM, NOVA) VALUES (1, 'Vendas: 10', 1)",
				"INSERT INTO TMDMRS (CODMSG, MENSAGEM, NOVA) VALUES (2, 'Estoque baixo', 1)",
				"INSERT INTO TMDPER (CODPER, ENVULT, USAQUERYLISTA) VALUES (1, 'N', 'N')",
				"INSERT INTO TMDPER (CODPER, ENVULT, USAQUERYLISTA) VALUES (2, 'N', 'N')",
				"INSERT INTO TMDMPR (CODPER, CODMSG) VALUES (1, 1)", "INSERT INTO TMDMPR (CODPER, CODMSG) VALUES (2, 1)",
				"INSERT INTO TMDMPR (CODPER, CODMSG) VALUES (2, 2)",
				"INSERT INTO TMDCON (CODCON, EMAIL, ATIVO) VALUES (1, 'ana@empresa.example', 'S')",
				"INSERT INTO TMDCON (CODCON, EMAIL, ATIVO) VALUES (2, 'bia@empresa.example', 'S')",
				"INSERT INTO TMDCON (CODCON, EMAIL, ATIVO) VALUES (3, 'caio@empresa.example', 'N')",
				"INSERT INTO TMDCPR (CODCON, CODPER) VALUES (1, 1)", "INSERT INTO TMDCPR (CODCON, CODPER) VALUES (2, 1)",
				"INSERT INTO TMDCPR (CODCON, CODPER) VALUES (2, 2)", "INSERT INTO TMDCPR (CODCON, CODPER) VALUES (3, 2)");
	}

	/** One scheduler tick with the job's last build set minutos back. */
	private static void tique(int minutos) throws Exception {
		// Reads the private static clockState by reflection; minutos * 60000L is computed as a
		// long.
		Field f = GerenciadorFilaJobBean.class.getDeclaredField("clockState");
		f.setAccessible(true);
		((ClockState) f.get(null)).setClock(new Timestamp(System.currentTimeMillis() - minutos * 60000L));
		Launcher.tique("GerenciadorFilaJob");
	}

	/** The rows of sql as "a/b/..." joined by spaces. */
	private static String texto(String sql, Object... parametros) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Map<String, Object> l : BancoTeste.linhas(sql, parametros))
			s.append(s.length() == 0 ? "" : " ").append(String.join("/", l.values().stream().map(String::valueOf).toList()));
		return s.toString();
	}

	/** "codmsg/codcon" of each queue row. */
	private static String fila() throws Exception {
		return texto("SELECT CODMSG, CODCON FROM TMDFMG ORDER BY CODMSG, CODCON");
	}

	@Test
	void onScheduleEnfileiraCadaMensagemNovaUmaVezPorDestinatarioAtivo() throws Exception {
		// Rounded down to the whole second, for example 12345 ms to 12000, so a DTENTRADA stored
		// without milliseconds still compares as >=.
		long antes = System.currentTimeMillis() / 1000 * 1000;
		tique(1);
		// Recipient 2 gets message 1 once although it reaches it through both profiles; CODSMTP
		// and TIPOENVIO come from the message, and inactive recipient 3 gets nothing.
		assertEquals("1/1/Pendente/E/7 1/2/Pendente/E/7 2/2/Pendente/C/null",
				texto("SELECT CODMSG, CODCON, STATUS, TIPOENVIO, CODSMTP FROM TMDFMG ORDER BY CODMSG, CODCON"));
		assertEquals(3, BancoTeste.linhas("SELECT 1 FROM TMDFMG WHERE DTENTRADA >= ?", new Timestamp(antes)).size());
		// Queued messages have NOVA reset to 0, so the second tick at the next step adds no rows.
		assertEquals(0, ((BigDecimal) BancoTeste.valor("SELECT SUM(NOVA) FROM TMDMRS")).intValue());

		tique(1);
		assertEquals("1/1 1/2 2/2", fila());
	}

	@Test
	void perfilComQueryListaTomaOsDestinatariosAtivosDaQuery() throws Exception {
		// Quotes inside the stored query are doubled for the SQL literal.
		BancoTeste.executar("UPDATE TMDPER SET USAQUERYLISTA = 'S',"
				+ " QUERYLISTADEST = 'SELECT CODCON FROM TMDCON WHERE EMAIL LIKE ''%@filial.example''' WHERE CODPER = 2",
				"INSERT INTO TMDCON (CODCON, EMAIL, ATIVO) VALUES (4, 'davi@filial.example', 'S')",
				"INSERT INTO TMDCON (CODCON, EMAIL, ATIVO) VALUES (5, 'eva@filial.example', 'N')");
		tique(1);
		// profile 2's links (recipients 2 and 3) are not used; recipient 2 still gets message 1 by profile 1
		assertEquals("1/1 1/2 1/4 2/4", fila());
	}

	@Test
	void linhaPendenteRenovadaSoComEnvUlt() throws Exception {
		BancoTeste.executar("UPDATE TMDPER SET ENVULT = 'S' WHERE CODPER = 2",
				// a pending row of recipient 2 without a message (SLA), listed before row 50: left as it is
				"INSERT INTO TMDFMG (CODFILA, CODCON, TIPOENVIO, STATUS, ASSUNTO, DTENTRADA) VALUES (40, 2, 'E', 'Pendente', 'SLA', SYSDATE - 1)",
				"INSERT INTO TMDFMG (CODFILA, CODMSG, CODCON, STATUS, DTENTRADA) VALUES (50, 2, 2, 'Pendente: Erro', SYSDATE - 1)",
				"INSERT INTO TMDFMG (CODFILA, CODMSG, CODCON, STATUS, DTENTRADA) VALUES (60, 1, 1, 'Pendente', SYSDATE - 1)");
		long antes = System.currentTimeMillis() / 1000 * 1000;
		tique(1);
		// recipient 2 (profile 2 has ENVULT) keeps row 50, refreshed; recipient 1 (profile 1 without) gets a second row
		assertEquals("1/1 1/1 1/2 2/2 null/2", fila());
		// Only row 50 carries the new DTENTRADA: its status is kept and TIPOENVIO is taken from
		// message 2.
		assertEquals("50/Pendente: Erro/C", texto("SELECT CODFILA, STATUS, TIPOENVIO FROM TMDFMG WHERE CODMSG = 2 AND DTENTRADA >= ?",
				new Timestamp(antes)));
	}

	@Test
	void ultimoEnvioRecenteSoSeguraOMesmoDestinatarioEMensagem() throws Exception {
		BancoTeste.executar("INSERT INTO TMDCMS (CODCON, CODMSG, ULTENVIO) VALUES (2, 1, SYSDATE - INTERVAL '5' MINUTE)");
		tique(1);
		// only 1/2 is held back (sent 5 minutes ago, the minimum is 30)
		assertEquals("1/1 2/2", fila());
	}

	@Test
	void intervaloDoParametroSeguraOsTiquesNoMeio() throws Exception {
		// With an interval of 2, a last build 1 minute back does nothing and leaves both NOVA
		// flags set; 2 minutes back lets it run.
		BancoTeste.executar("UPDATE TSIPAR SET TEXTO = '2' WHERE CHAVE = 'MSDINTAGENDADOR'");
		tique(1);
		assertEquals("", fila());
		assertEquals(2, ((BigDecimal) BancoTeste.valor("SELECT SUM(NOVA) FROM TMDMRS")).intValue());
		tique(2);
		assertEquals("1/1 1/2 2/2", fila());
	}

	@Test
	void esperaOJobsLockDeOutroJob() throws Exception {
		// The latch makes the tick start only after the other thread holds the lock.
		CountDownLatch tomado = new CountDownLatch(1);
		Thread outroJob = new Thread(() -> {
			try {
				// The lock is held for 1500 ms, so a tick that waits for it takes at least 1000
				// ms, as asserted below.
				ResourceLock.LockHandle h = ResourceLock.getLock(JobsLock.class.getName(), 1000);
				tomado.countDown();
				Thread.sleep(1500);
				h.release();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		outroJob.start();
		tomado.await();
		long inicio = System.currentTimeMillis();
		tique(1);
		assertTrue(System.currentTimeMillis() - inicio >= 1000);
		assertEquals("1/1 1/2 2/2", fila());
		outroJob.join();
	}
}
