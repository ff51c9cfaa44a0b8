// Stand-in for the platform (not part of the module): loads the CRUD grid's rows (the platform pages them in parallel; here one query).
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ParallelDatasetLoader {

	/** The finder's rows as DynamicVOs. */
	public Collection loadData(FinderWrapper finder) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
}
