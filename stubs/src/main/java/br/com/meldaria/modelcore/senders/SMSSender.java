// Stand-in for the platform (not part of the module): SMS through the GSM modem; the modem is a device, so the message is appended as a line to the file named by the port.
package br.com.meldaria.modelcore.senders;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class SMSSender {

	/** Appends "celular;texto" (line breaks of texto written as \n) to the file porta; true when written. */
	public static synchronized boolean send(String celular, String texto, String porta, int baudRate, String pin) throws IOException {
		String linha = celular + ";" + (texto == null ? "" : texto.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n"))
				+ System.lineSeparator();
		Files.write(Paths.get(porta), linha.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return true;
	}
}
