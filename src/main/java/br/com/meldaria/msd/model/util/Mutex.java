package br.com.meldaria.msd.model.util;

public class Mutex {

	private static Mutex mutex = null;

	/**
	 * Método para recuperar<br>
	 * a instancia do Mutex
	 * 
	 * @return Instancia do Mutex
	 */
	public static synchronized Mutex getInstance() {
		if (mutex == null)
			mutex = new Mutex();
		// Created lazily on the first call and shared after that.
		return mutex;
	}
}
