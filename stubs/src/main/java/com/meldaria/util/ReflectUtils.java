// Stand-in for the platform (not part of the module): builds maps keyed by a property of each item.
package com.meldaria.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectUtils {

	public interface KeyBuilder {
		Object build(Object item);
	}

	/** Map key -> item, in the collection's order; a later item with the same key replaces the earlier one. */
	public static Map buildMapFromCollection(Collection itens, KeyBuilder keyBuilder) {
		Map<Object, Object> mapa = new LinkedHashMap<Object, Object>();
		if (itens != null)
			for (Object item : itens)
				mapa.put(keyBuilder.build(item), item);
		return mapa;
	}
}
