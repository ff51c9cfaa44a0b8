// Stand-in for the platform (not part of the module): the parameter manager; the stand-in reads TSIPAR on every call, so there is no cache to clear.
package br.com.meldaria.parameter.client;

public class ParameterManagerFactory {
	private static final ParameterManagerFactory INSTANCE = new ParameterManagerFactory();

	public static ParameterManagerFactory getInstance() {
		return INSTANCE;
	}

	/** Nothing cached: nothing to do. */
	public void clearAllCaches() {
	}
}
