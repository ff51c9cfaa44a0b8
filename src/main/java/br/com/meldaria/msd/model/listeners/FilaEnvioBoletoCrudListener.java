/*
 * Fills in each result row's carbon-copy e-mail list after a query on the queue entity, and can
 * hand data loading to a parallel loader. For each returned row it finds the MSDDestFilaMensagem
 * entities with the same CODFILA. If any exist, it writes their EMAIL values into EMAILSEMCOPIA.
 * loadCustomData uses ParallelDatasetLoader only when the global pagination parameter is true.
 */
package br.com.meldaria.msd.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;
import java.util.Iterator;

public class FilaEnvioBoletoCrudListener extends CRUDServiceListenerAdapter
		implements ParallelableDataSetLoader {

	/**
	 * One finder query runs per result row, so the cost grows with row count; rows without copy
	 * recipients keep EMAILSEMCOPIA unchanged.
	 */
	public void afterResult(Collection result) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = result.iterator();
		while (ite.hasNext()) {
			DynamicVO mensagemVO = (DynamicVO) ite.next();
			
			Collection<PersistentLocalEntity> destinatariosEmCopia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MSDDestFilaMensagem", "this.CODFILA = ?", new Object[]{mensagemVO.asBigDecimal("CODFILA")}));
			if (!destinatariosEmCopia.isEmpty()) {
				mensagemVO.setProperty("EMAILSEMCOPIA", this.buildEmailEmCopia(destinatariosEmCopia));
			}
		}
	}
	
	private String buildEmailEmCopia(final Collection<PersistentLocalEntity> destinatariosEmCopia) throws PersistenceException {
		StringBuilder emailsEmCopia = new StringBuilder();
		
		for (final PersistentLocalEntity destinatario : destinatariosEmCopia) {
			DynamicVO destinatarioVO = (DynamicVO) destinatario.getValueObject();
			
			// The separator goes before every address except the first, so EMAIL values x and y
			// give "x; y" with no trailing separator.
			if (emailsEmCopia.length() != 0) {
				emailsEmCopia.append("; ");
			}
			
			emailsEmCopia.append(destinatarioVO.asString("EMAIL"));
		}
		
		return emailsEmCopia.toString();
	}

	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		// When this parameter is false the method returns null and loads nothing itself.
		if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros")) {
			return new ParallelDatasetLoader().loadData(finder);
		}
		return null;
	}
	
}
