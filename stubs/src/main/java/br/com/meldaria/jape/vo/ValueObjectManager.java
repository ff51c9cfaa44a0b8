// Stand-in for the platform (not part of the module): copies a map of properties into a value object.
package br.com.meldaria.jape.vo;

import java.util.Map;

public class ValueObjectManager {
	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	public void updateValueObject(DynamicVO vo, Map props) {
		for (Object o : props.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			vo.setProperty(String.valueOf(e.getKey()), e.getValue());
		}
	}
}
