// Stand-in for the platform (not part of the module): working replacement of the SMS server: takes lines "celular;texto" over TCP on loopback, prints them, answers OK (ERRO for a malformed line).
package br.com.meldaria.plataforma;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServidorSms {
	private final ServerSocket servidor;
	private final List<String> recebidas = Collections.synchronizedList(new ArrayList<String>());
	private final List<Socket> conexoes = Collections.synchronizedList(new ArrayList<Socket>());
	private Thread aceitando;

	private ServidorSms(ServerSocket servidor) {
		this.servidor = servidor;
	}

	/** Listens on loopback port porta (0: any free port, see getPorta) in a daemon thread. */
	public static ServidorSms iniciar(int porta) throws IOException {
		ServidorSms s = new ServidorSms(new ServerSocket(porta, 50, InetAddress.getLoopbackAddress()));
		s.aceitando = new Thread(s::aceitar, "servidor-sms-" + s.getPorta());
		s.aceitando.setDaemon(true);
		s.aceitando.start();
		System.out.println("[ServidorSms] escutando em " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getPorta());
		return s;
	}

	public int getPorta() {
		return servidor.getLocalPort();
	}

	/** The lines "celular;texto" received so far (live list). */
	public List<String> getRecebidas() {
		return recebidas;
	}

	/** Returns once the server accepts no more connections, those it still serves closed. */
	public void parar() throws InterruptedException {
		try {
			servidor.close();
		} catch (IOException e) {
			// already closed
		}
		aceitando.join();
		synchronized (conexoes) {
			for (Socket c : conexoes)
				try {
					c.close();
				} catch (IOException e) {
					// already closed
				}
		}
	}

	private void aceitar() {
		while (!servidor.isClosed()) {
			try {
				Socket conexao = servidor.accept();
				conexoes.add(conexao);
				Thread t = new Thread(() -> atender(conexao), "servidor-sms-conexao");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!servidor.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void atender(Socket conexao) {
		try (Socket c = conexao;
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
			String linha;
			while ((linha = in.readLine()) != null) {
				int sep = linha.indexOf(';');
				boolean ok = sep > 0 && linha.substring(0, sep).trim().length() > 0;
				if (ok) {
					recebidas.add(linha);
					System.out.println("[ServidorSms] SMS para " + linha.substring(0, sep) + ": " + linha.substring(sep + 1));
				} else {
					System.out.println("[ServidorSms] mensagem inválida recusada: " + linha);
				}
				out.write(ok ? "OK\n" : "ERRO\n");
				out.flush();
			}
		} catch (IOException e) {
			// client gone
		} finally {
			conexoes.remove(conexao);
		}
	}
}
