// Stand-in for the platform (not part of the module): the business error the platform shows to the user.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Throws t: as it is when already an MGEModelException, else wrapped keeping its message. */
	public static void throwMe(Throwable t) throws MGEModelException {
		if (t instanceof MGEModelException)
			throw (MGEModelException) t;
		throw new MGEModelException(t.getMessage() != null ? t.getMessage() : t.toString(), t);
	}
}
