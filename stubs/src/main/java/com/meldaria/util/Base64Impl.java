// Stand-in for the platform (not part of the module): Base64 encoding and decoding (java.util.Base64).
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static String encode(byte[] dados) {
		return Base64.getEncoder().encodeToString(dados);
	}

	/** Line breaks and other whitespace in the text are ignored. */
	public static byte[] decode(String texto) {
		return Base64.getMimeDecoder().decode(texto);
	}
}
