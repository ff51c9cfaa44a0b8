// Stand-in for the platform (not part of the module): BigDecimal helpers (zero for null, half-up rounding).
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

	public static BigDecimal getValueOrZero(BigDecimal valor) {
		return valor == null ? ZERO_VALUE : valor;
	}

	public static BigDecimal getRounded(BigDecimal valor, int casas) {
		return valor == null ? null : valor.setScale(casas, RoundingMode.HALF_UP);
	}

	public static BigDecimal getRounded(double valor, int casas) {
		return BigDecimal.valueOf(valor).setScale(casas, RoundingMode.HALF_UP);
	}
}
