// Stand-in for the platform (not part of the module): a CRUD listener that may load the grid's rows itself.
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;

import java.util.Collection;

public interface ParallelableDataSetLoader {
	/** The rows for the grid's finder, or null to let the grid load them. */
	Collection loadCustomData(FinderWrapper finder) throws Exception;
}
