// Stand-in for the platform (not part of the module): gives the shared jape facade of the default data source.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {
	private static final EntityFacade DWF_FACADE = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return DWF_FACADE;
	}
}
