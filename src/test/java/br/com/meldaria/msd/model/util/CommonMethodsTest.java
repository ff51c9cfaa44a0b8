/*
 * Exercises the CommonMethods entity helpers against TMDFMG and TMDCMS, plus its array helpers and
 * the Mutex singleton. limpar leaves queue row 41 for recipient 1 and two TMDCMS rows, (1, 2) and
 * (2, 1), so key generation and updates by simple and composite key can be checked by their effect
 * on those rows.
 */
package br.com.meldaria.msd.model.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDDestinatarioMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.msd.BancoTeste;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 18. */
class CommonMethodsTest {

	@BeforeEach
	void limpar() throws Exception {
		BancoTeste.executar("DELETE FROM TMDFMG", "DELETE FROM TMDCMS",
				"INSERT INTO TMDFMG (CODFILA, CODCON, STATUS) VALUES (41, 1, 'Pendente')",
				"INSERT INTO TMDCMS (CODCON, CODMSG, ULTENVIO) VALUES (1, 2, SYSDATE - 1)",
				"INSERT INTO TMDCMS (CODCON, CODMSG, ULTENVIO) VALUES (2, 1, SYSDATE - 1)");
	}

	@Test
	void incluirAlterarERemoverEntidade() throws Exception {
		Map<String, Object> prop = new HashMap<>();
		prop.put("CODCON", new BigDecimal(3));
		prop.put("STATUS", "Pendente");
		// Only CODCON and STATUS are given; the key becomes 42 (MAX 41 + 1), and TENTENVIO 0 and
		// REENVIAR N come back as column defaults.
		DynamicVO novo = (DynamicVO) CommonMethods.incluirEntidade(prop, MSDFilaMensagemVO.class, "MSDFilaMensagem");
		// key MAX + 1 and the column defaults come back
		assertEquals("42/3/Pendente/0/N", novo.asBigDecimal("CODFILA") + "/" + novo.asBigDecimal("CODCON") + "/"
				+ novo.asString("STATUS") + "/" + novo.asBigDecimal("TENTENVIO") + "/" + novo.asString("REENVIAR"));

		prop.put("CODFILA", new BigDecimal(41));
		prop.put("STATUS", "Enviada");
		// The same map still holds CODCON 3, so row 41 changes its recipient from 1 to 3 as well
		// as its status.
		DynamicVO alterado = (DynamicVO) CommonMethods.alterarEntidade(prop, MSDFilaMensagemVO.class, "MSDFilaMensagem", "CODFILA");
		assertEquals("Enviada", alterado.asString("STATUS"));
		assertEquals("41/3/Enviada 42/3/Pendente", linhas("SELECT CODFILA, CODCON, STATUS FROM TMDFMG ORDER BY CODFILA"));

		// composite key: the names in key order, trimmed
		Timestamp agora = Timestamp.valueOf("2026-03-02 10:30:00");
		Map<String, Object> chave = new HashMap<>();
		chave.put("CODCON", new BigDecimal(2));
		chave.put("CODMSG", new BigDecimal(1));
		chave.put("ULTENVIO", agora);
		// The key names are given as "CODCON, CODMSG" with a space; only row (2, 1) changes, and
		// the count of 1 afterwards shows row (1, 2) kept its time.
		CommonMethods.alterarEntidade(chave, MSDDestinatarioMensagemVO.class, "MSDDestinatarioMensagem", "CODCON, CODMSG");
		assertEquals(agora, BancoTeste.valor("SELECT ULTENVIO FROM TMDCMS WHERE CODCON = 2 AND CODMSG = 1"));
		assertEquals(1, BancoTeste.linhas("SELECT 1 FROM TMDCMS WHERE ULTENVIO = ?", agora).size());

		// Removes by key value, leaving only row 42.
		CommonMethods.removerEntidade(new BigDecimal(41), "MSDFilaMensagem");
		assertEquals("42/3/Pendente", linhas("SELECT CODFILA, CODCON, STATUS FROM TMDFMG ORDER BY CODFILA"));
	}

	@Test
	void bubbleSortEmbaralhaEMutex() {
		// Cases cover empty, one element, reversed, duplicates with negatives, and already sorted
		// input.
		int[][] casos = { {}, { 5 }, { 3, 1, 2 }, { 9, 8, 7, 6, 5, 4, 3, 2, 1 }, { 2, -1, 2, 0, -1, 7, 0 }, { 1, 2, 3, 4 } };
		for (int[] caso : casos) {
			int[] esperado = caso.clone();
			Arrays.sort(esperado);
			CommonMethods.bubbleSort(caso);
			assertArrayEquals(esperado, caso);
		}

		int[] vet = { 4, 1, 4, 2, 9, 0, 7 };
		// The shuffle is checked by sorting afterwards: the same values must remain, duplicates
		// included.
		CommonMethods.embaralha(vet);
		CommonMethods.bubbleSort(vet);
		assertArrayEquals(new int[] { 0, 1, 2, 4, 4, 7, 9 }, vet);
		// An empty array must not throw.
		CommonMethods.embaralha(new int[0]);

		assertSame(Mutex.getInstance(), Mutex.getInstance());
	}

	private static String linhas(String sql) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Map<String, Object> l : BancoTeste.linhas(sql))
			s.append(s.length() == 0 ? "" : " ").append(String.join("/", l.values().stream().map(String::valueOf).toList()));
		return s.toString();
	}
}
