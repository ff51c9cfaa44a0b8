// Stand-in for the platform (not part of the module): string helpers (blank checks, replacing, hiding string literals).
package com.meldaria.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/** null, empty or only blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** null when isEmpty, else s unchanged. */
	public static String getEmptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String replicate(String s, int vezes) {
		return vezes <= 0 ? "" : s.repeat(vezes);
	}

	/** Replaces every occurrence of antigo by novo in buf. */
	public static void replaceString(String antigo, String novo, StringBuffer buf) {
		replaceString(antigo, novo, buf, true);
	}

	/**
	 * Replaces antigo by novo in buf: the first occurrence, or all when todos. The search goes on
	 * after the inserted text, so novo may contain antigo.
	 */
	public static void replaceString(String antigo, String novo, StringBuffer buf, boolean todos) {
		if (antigo == null || antigo.length() == 0 || buf == null)
			return;
		String subst = novo == null ? "" : novo;
		int i = buf.indexOf(antigo);
		while (i >= 0) {
			buf.replace(i, i + antigo.length(), subst);
			if (!todos)
				break;
			i = buf.indexOf(antigo, i + subst.length());
		}
	}

	/**
	 * Hides the literals of buf: the text between the delimiters (delimitadores: opening and
	 * closing char, e.g. "\"\""; a backslash escapes the next char) is replaced by a marker
	 * marca + n + marca that does not occur in the original text; the delimiters stay. Returns
	 * marker -> original text, for rollbackTokens.
	 */
	public static Map<String, String> removeTokens(StringBuffer buf, String delimitadores, String marca) {
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		char abre = delimitadores.charAt(0);
		char fecha = delimitadores.length() > 1 ? delimitadores.charAt(1) : abre;
		String original = buf.toString();
		int len = original.length();
		StringBuilder saida = new StringBuilder(len);
		int n = 0;
		int i = 0;
		while (i < len) {
			char c = original.charAt(i);
			if (c != abre) {
				saida.append(c);
				i++;
				continue;
			}
			int j = i + 1;
			while (j < len && original.charAt(j) != fecha) {
				if (original.charAt(j) == '\\')
					j++;
				j++;
			}
			j = Math.min(j, len);
			String marcador;
			do {
				marcador = marca + (n++) + marca;
			} while (original.contains(marcador));
			tokens.put(marcador, original.substring(i + 1, j));
			saida.append(abre).append(marcador);
			if (j < len)
				saida.append(fecha);
			i = j + 1;
		}
		buf.setLength(0);
		buf.append(saida);
		return tokens;
	}

	/** Puts back the literals hidden by removeTokens (every occurrence of each marker). */
	public static void rollbackTokens(StringBuffer buf, Map tokens, String marca) {
		if (tokens == null || tokens.isEmpty())
			return;
		Matcher m = Pattern.compile(Pattern.quote(marca) + "\\d+" + Pattern.quote(marca)).matcher(buf);
		StringBuilder saida = new StringBuilder(buf.length());
		while (m.find()) {
			Object literal = tokens.get(m.group());
			m.appendReplacement(saida, Matcher.quoteReplacement(literal == null ? m.group() : literal.toString()));
		}
		m.appendTail(saida);
		buf.setLength(0);
		buf.append(saida);
	}
}
