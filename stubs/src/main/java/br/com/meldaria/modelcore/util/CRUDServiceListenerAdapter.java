// Stand-in for the platform (not part of the module): adapter of the CRUD grid's listener hooks (each does nothing).
package br.com.meldaria.modelcore.util;

import java.util.Collection;

public class CRUDServiceListenerAdapter {

	/** Called by the grid with the rows (DynamicVOs) it loaded, before they are shown. */
	public void afterResult(Collection result) throws Exception {
	}
}
