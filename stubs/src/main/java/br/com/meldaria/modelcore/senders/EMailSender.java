// Stand-in for the platform (not part of the module): sends e-mail over SMTP with javax.mail.
package br.com.meldaria.modelcore.senders;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.sun.mail.util.MailConnectException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EMailSender {

	/** The SMTP server could not be reached (unknown host, refused, timed out). */
	public static class ConnectionException extends MessagingException {
		private static final long serialVersionUID = 1L;

		public ConnectionException(String message, Exception cause) {
			super(message, cause);
		}
	}

	/** An attachment: bytes with their mime type and file name; inline when it has a Content-ID. */
	public static class AttachmentDataSource implements DataSource {
		private final String mimeType;
		private final byte[] dados;
		private final String fileName;
		private String contentID;

		public AttachmentDataSource(String mimeType, byte[] dados, String fileName) {
			this.mimeType = mimeType;
			this.dados = dados;
			this.fileName = fileName;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}

		public String getContentID() {
			return contentID;
		}

		public String getContentType() {
			return StringUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(dados);
		}

		public OutputStream getOutputStream() throws IOException {
			throw new IOException("Anexo somente para leitura");
		}

		public String getName() {
			return fileName;
		}
	}

	public static class MailParam {
		private final String remetente;
		private final String destino;
		private final String servSMTP;
		private final String usuario;
		private final String senha;
		private final String mensagem;
		private final String assunto;
		private final String typeConnection;
		private final String mimeType;
		private final Collection<AttachmentDataSource> anexos;
		private final String ignoraCertificado;
		private String responderPara;
		private boolean enviarNotificacaoLeitura;

		/**
		 * destino: comma separated addresses; servSMTP "host:port"; senha in Base64; typeConnection
		 * SSL, STARTTLS or TLS (other: plain); anexos may be null; ignoraCertificado "S" trusts any
		 * certificate.
		 */
		public MailParam(String remetente, String destino, String servSMTP, String usuario, String senha, String mensagem,
				String assunto, String typeConnection, String mimeType, Collection<AttachmentDataSource> anexos,
				String ignoraCertificado) {
			this.remetente = remetente;
			this.destino = destino;
			this.servSMTP = servSMTP;
			this.usuario = usuario;
			this.senha = senha;
			this.mensagem = mensagem;
			this.assunto = assunto;
			this.typeConnection = typeConnection;
			this.mimeType = mimeType;
			this.anexos = anexos;
			this.ignoraCertificado = ignoraCertificado;
		}

		/** Reply-To address (null: none). */
		public void setResponderPara(String responderPara) {
			this.responderPara = responderPara;
		}

		/** Asks for a read receipt (Disposition-Notification-To). */
		public void setEnviarNotificacaoLeitura(boolean enviarNotificacaoLeitura) {
			this.enviarNotificacaoLeitura = enviarNotificacaoLeitura;
		}
	}

	public static void sendMail(MailParam p) throws MessagingException {
		if (StringUtils.isEmpty(p.servSMTP))
			throw new MessagingException("Servidor SMTP não informado.");
		String host = p.servSMTP.trim();
		int porta = 25;
		int doisPontos = host.lastIndexOf(':');
		if (doisPontos > 0) {
			porta = Integer.parseInt(host.substring(doisPontos + 1).trim());
			host = host.substring(0, doisPontos).trim();
		}
		String tipo = p.typeConnection == null ? "" : p.typeConnection.trim().toUpperCase();
		boolean autentica = !StringUtils.isEmpty(p.usuario);

		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(porta));
		props.put("mail.smtp.auth", String.valueOf(autentica));
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "60000");
		props.put("mail.smtp.writetimeout", "60000");
		if ("SSL".equals(tipo)) {
			props.put("mail.smtp.ssl.enable", "true");
		} else if ("STARTTLS".equals(tipo) || "TLS".equals(tipo)) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		if ("S".equalsIgnoreCase(p.ignoraCertificado)) {
			props.put("mail.smtp.ssl.trust", "*");
			props.put("mail.smtp.ssl.checkserveridentity", "false");
		}
		Session sessao = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(sessao);
		msg.setFrom(new InternetAddress(p.remetente));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(p.destino == null ? "" : p.destino.replace(';', ',')));
		msg.setSubject(p.assunto, "UTF-8");
		if (!StringUtils.isEmpty(p.responderPara))
			msg.setReplyTo(InternetAddress.parse(p.responderPara));
		if (p.enviarNotificacaoLeitura)
			msg.setHeader("Disposition-Notification-To", StringUtils.isEmpty(p.responderPara) ? p.remetente : p.responderPara);

		String tipoCorpo = (StringUtils.isEmpty(p.mimeType) ? "text/plain" : p.mimeType) + "; charset=UTF-8";
		String corpo = p.mensagem == null ? "" : p.mensagem;
		if (p.anexos == null || p.anexos.isEmpty()) {
			msg.setContent(corpo, tipoCorpo);
		} else {
			boolean inline = false;
			for (AttachmentDataSource a : p.anexos)
				inline |= a.getContentID() != null;
			MimeMultipart multipart = new MimeMultipart(inline ? "related" : "mixed");
			MimeBodyPart parteCorpo = new MimeBodyPart();
			parteCorpo.setContent(corpo, tipoCorpo);
			multipart.addBodyPart(parteCorpo);
			for (AttachmentDataSource a : p.anexos) {
				MimeBodyPart parte = new MimeBodyPart();
				parte.setDataHandler(new DataHandler(a));
				if (a.getName() != null)
					parte.setFileName(a.getName());
				if (a.getContentID() != null) {
					String cid = a.getContentID().trim();
					parte.setContentID(cid.startsWith("<") ? cid : "<" + cid + ">");
					parte.setDisposition(Part.INLINE);
				} else {
					parte.setDisposition(Part.ATTACHMENT);
				}
				multipart.addBodyPart(parte);
			}
			msg.setContent(multipart);
		}
		msg.saveChanges();

		Transport transporte = sessao.getTransport("smtp");
		try {
			try {
				if (autentica) {
					String senha = StringUtils.isEmpty(p.senha) ? "" : new String(Base64Impl.decode(p.senha.trim()), StandardCharsets.UTF_8);
					transporte.connect(host, porta, p.usuario, senha);
				} else {
					transporte.connect();
				}
			} catch (MessagingException e) {
				if (inacessivel(e))
					throw new ConnectionException("Não foi possível conectar ao servidor SMTP " + host + ":" + porta + ": " + e.getMessage(), e);
				throw e;
			}
			transporte.sendMessage(msg, msg.getAllRecipients());
		} finally {
			try {
				transporte.close();
			} catch (MessagingException e) {
				// connection already gone
			}
		}
	}

	private static boolean inacessivel(MessagingException e) {
		if (e instanceof MailConnectException)
			return true;
		Exception causa = e.getNextException();
		return causa instanceof UnknownHostException || causa instanceof ConnectException
				|| causa instanceof NoRouteToHostException || causa instanceof SocketTimeoutException;
	}
}
