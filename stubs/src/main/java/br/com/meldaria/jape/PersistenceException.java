// Stand-in for the platform (not part of the module): error of the ORM (jape) while reading or writing the database.
package br.com.meldaria.jape;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
