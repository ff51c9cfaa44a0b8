/*
 * Loads MSDFilaMensagem through the CRUD grid with FilaEnvioBoletoCrudListener and checks the
 * EMAILSEMCOPIA it shows. Row 1 has two TMDDFM addresses, which appear joined by "; ", while the
 * stored column keeps its old value; row 2 has none and shows its stored text. paginacao toggles
 * the record paging parameter, which restaurar turns back off after each test.
 */
package br.com.meldaria.msd.model.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.msd.BancoTeste;
import br.com.meldaria.plataforma.Launcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FilaEnvioBoletoCrudListener (job 16) through the CRUD grid, with and without record paging. */
class FilaEnvioBoletoCrudListenerTest {

	private static final String LISTENER = FilaEnvioBoletoCrudListener.class.getName();

	@BeforeEach
	void limpar() throws Exception {
		BancoTeste.executar("DELETE FROM TMDDFM", "DELETE FROM TMDFMG", paginacao("N"),
				"INSERT INTO TMDFMG (CODFILA, EMAILSEMCOPIA) VALUES (1, 'antigo1')",
				"INSERT INTO TMDFMG (CODFILA, EMAILSEMCOPIA) VALUES (2, 'antigo2')",
				"INSERT INTO TMDDFM (CODFILA, EMAIL) VALUES (1, 'a@empresa.example')",
				"INSERT INTO TMDDFM (CODFILA, EMAIL) VALUES (1, 'b@empresa.example')");
	}

	@AfterEach
	void restaurar() throws Exception {
		BancoTeste.executar(paginacao("N"));
	}

	private static String paginacao(String valor) {
		return "UPDATE TSIPAR SET LOGICO = '" + valor + "' WHERE CHAVE = 'global.usar.paginacao.de.registros'";
	}

	/**
	 * Sorted by natural order so the check does not depend on the order the grid returns rows.
	 */
	private static List<String> copias() throws Exception {
		List<String> copias = new ArrayList<>();
		for (Object linha : Launcher.crud("MSDFilaMensagem", LISTENER))
			copias.add(((DynamicVO) linha).asBigDecimal("CODFILA") + "=" + ((DynamicVO) linha).asString("EMAILSEMCOPIA"));
		copias.sort(null);
		return copias;
	}

	@Test
	void linhasComCopiasMostramOsEnderecos() throws Exception {
		assertEquals(List.of("1=a@empresa.example; b@empresa.example", "2=antigo2"), copias());
		assertEquals("antigo1", BancoTeste.valor("SELECT EMAILSEMCOPIA FROM TMDFMG WHERE CODFILA = 1"));
	}

	@Test
	void comPaginacaoAsLinhasVemDoCarregadorParaleloIguais() throws Exception {
		FilaEnvioBoletoCrudListener listener = new FilaEnvioBoletoCrudListener();
		// With paging off, loadCustomData returns null; with it on, it returns the two rows, and
		// the grid shows the same values.
		assertNull(listener.loadCustomData(new FinderWrapper("MSDFilaMensagem", "")));
		BancoTeste.executar(paginacao("S"));
		assertEquals(2, listener.loadCustomData(new FinderWrapper("MSDFilaMensagem", "")).size());
		assertEquals(List.of("1=a@empresa.example; b@empresa.example", "2=antigo2"), copias());
	}
}
