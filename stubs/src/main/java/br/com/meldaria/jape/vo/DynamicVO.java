// Stand-in for the platform (not part of the module): jape's value object of one row, properties by column name.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface DynamicVO extends EntityVO {
	Object getProperty(String name);

	void setProperty(String name, Object value);

	String asString(String name);

	BigDecimal asBigDecimal(String name);

	Timestamp asTimestamp(String name);

	char[] asClob(String name);

	/** The related entity's VO, found by that entity's key columns read from this VO; null if none. */
	DynamicVO asDymamicVO(String relatedEntity);

	/** A proxy of voInterface over this VO: getX()/setX(v) read/write property X, getE() the related entity E. */
	<T> T wrapInterface(Class<T> voInterface);
}
