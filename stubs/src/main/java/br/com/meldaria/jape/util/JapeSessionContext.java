// Stand-in for the platform (not part of the module): properties of the thread's jape session.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;

public class JapeSessionContext {
	public static void putProperty(String name, Object value) {
		JapeSession.getPropriedadesDaSessao().put(name, value);
	}
}
