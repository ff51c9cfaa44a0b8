// Stand-in for the platform (not part of the module): SQL text helpers.
package com.meldaria.util;

import java.util.Collection;

public class SQLUtils {

	/**
	 * "(COL IN ('a','b') OR COL IN ('c'))": the values quoted (quotes doubled), at most maxPerIn per IN.
	 * No values: "(1 = 2)".
	 */
	public static String buildINClauseByValuesWithQuotes(String coluna, Collection valores, int maxPerIn) {
		if (valores == null || valores.isEmpty())
			return "(1 = 2)";
		int max = maxPerIn > 0 ? maxPerIn : Integer.MAX_VALUE;
		StringBuilder sb = new StringBuilder("(");
		int n = 0;
		for (Object valor : valores) {
			if (n % max == 0) {
				if (n > 0)
					sb.append(") OR ");
				sb.append(coluna).append(" IN (");
			} else {
				sb.append(", ");
			}
			sb.append('\'').append(String.valueOf(valor).replace("'", "''")).append('\'');
			n++;
		}
		return sb.append("))").toString();
	}
}
