// Stand-in for the platform (not part of the module): the system notices (AvisoSistema) and their importance levels.
package br.com.meldaria.modelcore.facades.avisossistema;

import java.math.BigDecimal;

public interface IAvisoSistema {

	/** Value stored in AvisoSistema.IMPORTANCIA. */
	enum Importancia {
		ALTA(3), MEDIA(2), BAIXA(1);

		private final BigDecimal value;

		Importancia(int value) {
			this.value = BigDecimal.valueOf(value);
		}

		public BigDecimal getValue() {
			return value;
		}
	}
}
