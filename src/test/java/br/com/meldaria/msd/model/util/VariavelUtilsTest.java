/*
 * Checks VariavelUtils.nextDtResolucao against expected times built from the current clock, so
 * each expectation is recomputed on every run. It also checks that malformed settings throw with a
 * known message fragment, and that repitaParaWhileSimples rewrites its StringBuffer in place.
 */
package br.com.meldaria.msd.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;

import org.junit.jupiter.api.Test;

/**
 * VariavelUtils.nextDtResolucao: the next resolution time of a CFGDTRESOL (H;..., S;..., M;...); and the
 * translation of "repita para" loops.
 */
class VariavelUtilsTest {

	/**
	 * The array is indexed by DayOfWeek.ordinal(), which is 0 for Monday, so its order must start
	 * with Monday's code.
	 */
	private static final String[] DIAS = { "SEG", "TER", "QUA", "QUI", "SEX", "SAB", "DOM" };

	/** Today at hora when that hour is still to come, else tomorrow. */
	private static LocalDateTime proxima(int hora) {
		LocalDateTime hoje = LocalDate.now().atTime(hora, 0);
		// The strict comparison treats the current hour as already gone: at 8:30, proxima(8) is
		// tomorrow at 8:00.
		return hora > LocalDateTime.now().getHour() ? hoje : hoje.plusDays(1);
	}

	private static LocalDateTime em(String cfg) throws Exception {
		return VariavelUtils.nextDtResolucao(cfg).toLocalDateTime();
	}

	@Test
	void horaSemanaEMes() throws Exception {
		LocalDateTime oito = proxima(8), doze = proxima(12);
		// The expected value is the earlier of the two upcoming times, so the order in which hours
		// are listed must not matter.
		assertEquals(oito.isBefore(doze) ? oito : doze, em("H;12,8"));
		// getHour() is never below 0, so hour 0 always resolves to tomorrow at midnight.
		assertEquals(proxima(0), em("H;0"));

		LocalDate hoje = LocalDate.now(), amanha = hoje.plusDays(1);
		assertEquals(amanha.atTime(9, 0), em("S;" + DIAS[amanha.getDayOfWeek().ordinal()] + ":9"));
		// Today's weekday at an hour already gone: next week.
		assertEquals(hoje.plusDays(7).atStartOfDay(), em("S;" + DIAS[hoje.getDayOfWeek().ordinal()] + ":0"));

		assertEquals(amanha.atTime(10, 0), em("M;" + amanha.getDayOfMonth() + ":10"));
		// Day 0: the month's last day.
		LocalDateTime ultimo = hoje.with(TemporalAdjusters.lastDayOfMonth()).atTime(6, 0);
		// Minutes are pushed to 59 so the current hour counts as passed: at 05:10 the expectation
		// is this month at 06:00, but at 06:10 it is the last day of next month.
		if (!ultimo.isAfter(LocalDateTime.now().withMinute(59)))
			ultimo = hoje.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).atTime(6, 0);
		assertEquals(ultimo, em("M;0:6"));
	}

	@Test
	void formasInvalidas() {
		String[][] casos = { { "", "A variável  possui configuração de data de disparo inválida." },
				{ "H", "A variável H possui configuração de data de disparo inválida." },
				{ "X;8", "A configuração do disparo permite as seguintes unidades de disparo: H (hora), S (semana), M (mês)" },
				{ "S;SEG9", "Deve-se utilzar ':' para separar o dia da semana da hora." },
				{ "S;seg:9", "O dia da semana informado: seg não é válido." },
				{ "M;26", "Deve-se utilzar ':' para separar o dia do mês da hora." },
				{ "M;32:1", "O dia do mês informado: 32 não é válido." } };
		for (String[] caso : casos) {
			String msg = assertThrows(Exception.class, () -> VariavelUtils.nextDtResolucao(caso[0])).getMessage();
			// Only containment is checked, so the message may carry extra text, and a failure
			// reports the input with the actual message.
			assertEquals(true, msg.contains(caso[1]), caso[0] + " -> " + msg);
		}
	}

	@Test
	void repitaParaViraWhileComQualquerEspacamento() {
		StringBuffer fonte = new StringBuffer("repita          para          $a          {\n x = 1;\n}\nrepita para $b {}");
		VariavelUtils.repitaParaWhileSimples(fonte);
		assertEquals("while ($a.next()) {\n x = 1;\n}\nwhile ($b.next()) {}", fonte.toString());
	}
}
