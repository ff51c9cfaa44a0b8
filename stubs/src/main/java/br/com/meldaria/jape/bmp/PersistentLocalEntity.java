// Stand-in for the platform (not part of the module): an entity row handled by jape (read its VO, write it back by key).
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.EntityVO;

public interface PersistentLocalEntity {
	/** The row's value object (a DynamicVO). */
	EntityVO getValueObject() throws PersistenceException;

	/** UPDATE of the row by its key with the properties changed in vo; the row is then read again. */
	void setValueObject(EntityVO vo) throws PersistenceException;
}
