// Stand-in for the platform (not part of the module): client of the SMS server (stubs' ServidorSms), one line "celular;texto" per message over TCP, answer OK or ERRO.
package br.com.meldaria.sms.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SMSClient {
	/** Until a client is opened, the current one is a client that is not connected. */
	private static SMSClient current = new SMSClient(null, 0);

	private final String host;
	private final int port;
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	private SMSClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** Connects to the server host:port; the client becomes the current one (the previous is closed). */
	public static synchronized SMSClient open(String host, int port) throws IOException {
		SMSClient cliente = new SMSClient(host, port);
		cliente.socket = new Socket();
		try {
			cliente.socket.connect(new InetSocketAddress(host, port), 5000);
			cliente.socket.setSoTimeout(30000);
			cliente.in = new BufferedReader(new InputStreamReader(cliente.socket.getInputStream(), StandardCharsets.UTF_8));
			cliente.out = new OutputStreamWriter(cliente.socket.getOutputStream(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			cliente.close();
			throw new IOException("Servidor de SMS " + host + ":" + port + " inacessível: " + e.getMessage(), e);
		}
		current.close();
		current = cliente;
		return cliente;
	}

	public static synchronized SMSClient getCurrent() {
		return current;
	}

	/** Sends one message; true when the server answers OK, false when ERRO; IOException when not connected or the connection fails. */
	public synchronized boolean send(String celular, String texto) throws IOException {
		if (out == null)
			throw new IOException("Cliente de SMS não conectado");
		String linha = celular + ";" + (texto == null ? "" : texto.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n"));
		out.write(linha + "\n");
		out.flush();
		String resposta = in.readLine();
		if (resposta == null)
			throw new IOException("O servidor de SMS " + host + ":" + port + " encerrou a conexão");
		return "OK".equals(resposta.trim());
	}

	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		socket = null;
		in = null;
		out = null;
	}
}
