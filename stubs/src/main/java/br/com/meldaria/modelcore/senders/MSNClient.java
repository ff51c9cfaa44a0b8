// Stand-in for the platform (not part of the module): MSN messenger client; MSN is a sign-in service, so the message is printed.
package br.com.meldaria.modelcore.senders;

public class MSNClient {
	private static final MSNClient INSTANCE = new MSNClient();

	public static MSNClient getInstance() {
		return INSTANCE;
	}

	/** Prints the message for destino; true. */
	public boolean send(String destino, String texto) {
		System.out.println("[MSN] para " + destino + ": " + texto);
		return true;
	}
}
