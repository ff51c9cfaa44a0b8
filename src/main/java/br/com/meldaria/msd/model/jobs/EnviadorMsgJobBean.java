/*
 * Picks pending entries from a message queue table, sends each one by SMS, e-mail, MSN or system
 * notice, and writes the result back to the queue row. onSchedule reads the check interval from
 * TSIPAR and calls processarFila once that many minutes have passed since the last run.
 * processarFila works in two phases: first, under a shared lock, it selects and classifies rows
 * into MsgData objects; then, after the lock is released, it sends each message and calls
 * atualizarFila to store the status, retry count and any error. Rows that cannot be sent only get
 * their last-attempt time touched, so they move to the back of the queue order.
 */
package br.com.meldaria.msd.model.jobs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDDestinatarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDMensagemResolvidaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDMensagemVO;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.senders.ConfigEmailUtil;
import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.senders.MSNClient;
import br.com.meldaria.modelcore.senders.SMSSender;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.msd.model.util.ClockState;
import br.com.meldaria.msd.model.util.JobsLock;
import br.com.meldaria.sms.client.SMSClient;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/*
 * Efetua envio de mensagens definidas para notificação.
 */
public class EnviadorMsgJobBean implements SessionBean {
	
	/**
	 * Constant guard around the e-mail branch of the send loop; while it is true, a message marked
	 * for e-mail is always attempted.
	 */
	private static final boolean ENVIAR_PARA_EMAIL = true;
	private static final String ASSUNTO_PADRAO = "BI Móvel - Mensagem automática";
	private static final String ASSUNTO_SLA = "Notificação SLA";
	/**
	 * Channel codes, compared against TIPOENVIO for SLA rows and INDICACAO for message-based rows;
	 * A means every channel.
	 */
	private static final String TIPO_TODOS = "A";
	private static final String TIPO_SMS = "C";
	private static final String TIPO_EMAIL = "E";
	private static final String TIPO_MSN = "M";
	private static final String TIPO_NOTIFICACAO_SISTEMA = "S";
	/**
	 * Searched with indexOf, so a type code passes the check when it occurs anywhere in this text.
	 */
	private static final String CHECK_TIPOS_MSG = "A-C-E-M-S";
	/**
	 * TIPOCONTEUDO codes that processarFila maps to the text/plain and text/html MIME types.
	 */
	private static final String TIPO_CONTEUDO_PLANO = "P";
	private static final String TIPO_CONTEUDO_HTML = "H";
	/**
	 * Per-channel outcome stored in MsgData; FALHA is also the int default of an unset state
	 * field.
	 */
	private static final int FALHA = ( 0 );
	private static final int SUCESSO = ( 1 );
	private static final int MAX_TENTATIVAS_ENVIO_MSN = 6;
	/**
	 * Milliseconds (60 s) handed to ResourceLock.getLock when taking the queue-selection lock.
	 */
	private static final long LOCK_TIMEOUT = ( 60 * 1000 );
	/**
	 * Static, so the last-run clock and interval are shared by every instance of this bean in the
	 * JVM.
	 */
	private static ClockState clockState = new ClockState();

    /**
     * Per instance: lets getConfigSMS print its configuration error only once for this bean's
     * lifetime.
     */
    private boolean notificouConfigModem = false;
    private static final String ID_AVISO = "PERSONALIZADO";
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbCreate() throws CreateException {}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {}

    public String getScheduleConfig() throws Exception {
		return "&1000"; // sempre checa a fila de msg sempre que possivel
    }
	
    /**
     * Runs on every scheduler tick but only processes the queue when at least the configured
     * interval, in minutes, has passed since the clock was last set.
     */
    public void onSchedule() throws Exception {
        try {
    		// Recebe parâmetro do intervalo configurável de checagem das requisições do agendador.
    		JapeSession.SessionHandle hnd = null;
    		JdbcWrapper jdbcWrapper = null;         
            try {
        		// A separate session just to read the interval parameter; it is closed in the
        		// finally block before any queue work starts.
        		hnd = JapeSession.open();
        		hnd.setReuseJDBCConnection(false);
        		
        		jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        		jdbcWrapper.openSession();
	    		
	            // Pega a propriedade do intervalo de tempo do agendador.
	            PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDINTAGENDADOR'");
	            ResultSet rset = pstm.executeQuery();
				// If the row is missing or its text is not an integer, the interval keeps whatever
				// value clockState already held, because the parse error is caught below.
				if ( rset.next() ) { 
		            clockState.setIntervaloAgendador ( Integer.parseInt( rset.getString(1) ) );
		        }
			} catch (Exception e) {
				// Falhou ao recuperar o parâmetro da tsipar então ignora não permitindo o erro abortar o Job
				// e continue a execução normal do Job com o valor padrão definido em  ClockState 
				e.printStackTrace();
			} finally {
	            if (jdbcWrapper != null) 
					jdbcWrapper.closeSession();
				JapeSession.close(hnd);
			}
            
		// Worked case: with an interval of 5 and a stored clock 4 minutes old, the difference is 4
		// < 5 and the tick does nothing; at 5 minutes the clock is reset and the queue processed.
		Timestamp clockAtual = new Timestamp( System.currentTimeMillis() );     
        // Se o horario atual menos o horario que o processo executou pela ultima vez for menor que o tempo de captura de requisições
        // entao nao faz nada ainda o relogio deve estar menor que quando checo da ultima vez
        if ( TimeUtils.getDifferenceInMinutes( clockState.getClockTimestamp(), new Timestamp( System.currentTimeMillis() ) ) >= clockState.getIntervaloAgendador() ) {
        	clockState.setClock( clockAtual ); // atribui o relogio novamente aqui pois ele deve demorar para executar
        	//e se o tempo de execução for maior que o tempo restante do relogio ele fica para executar novamente
    		processarFila();
    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	@Override
	public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {}
	

	/**
	 * Writes one message's outcome to its queue row in a single transaction: the retry count, a
	 * STATUS chosen from the channel results, the last-attempt time, the REENVIAR flag and, when
	 * the count reaches the limit, the error text plus a user notice.
	 */
	private void atualizarFila(final MsgData msgData, JapeSession.SessionHandle hnd)
			throws Exception {

		hnd.execWithTX( new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				PersistentLocalEntity entidade = null;
				MSDFilaMensagemVO filaVO = msgData.getFilaMsgVO();
				HashMap prop = new HashMap();
				prop.put("CODFILA", filaVO.getCODFILA());
				// REENVIAR is copied from the in-memory VO, so the reset to N that processarFila
				// makes for resend requests is persisted here.
				prop.put("REENVIAR", filaVO.getREENVIAR());
				prop.put( "DHULTTENTA", TimeUtils.getNow() );

				BigDecimal maxTentEnvio = null;
				String indicacao = null;

				// SLA rows have no CODMSG; their channel and retry limit come from the queue row
				// itself, otherwise from the linked message.
				boolean mensagemSLA = filaVO.getCODMSG() == null;
				if (mensagemSLA) {
					indicacao = filaVO.getTIPOENVIO();
					maxTentEnvio = BigDecimalUtil.getValueOrZero( filaVO.getMAXTENTENVIO() );
				} else {
					MSDMensagemVO tempMsg = filaVO.getMSDMensagem().wrapInterface( MSDMensagemVO.class );
					indicacao = tempMsg.getINDICACAO();
					maxTentEnvio = BigDecimalUtil.getValueOrZero( tempMsg.getTENTATIVAS() );
				}

				// The count goes up only while below the limit and only when the send loop did not
				// mark a connection error. Status below is judged on the count before this
				// increment.
				if ( msgData.isIncrementaTentativa() && ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 ) ) {
					prop.put( "TENTENVIO", filaVO.getTENTENVIO().add( BigDecimal.ONE ) );
				}

				// Worked case with a limit of 3: failures found at counts 0, 1 and 2 are written
				// as "Pendente: Erro" and raise the count to 3. The next failure finds 3 not below
				// 3 and writes "Erro: Não Enviada", which the selection query no longer picks up.
				if ( TIPO_SMS.equals( indicacao ) ) {
					if ( msgData.getEstadoSMS() == SUCESSO ) 
						prop.put("STATUS", "Sucesso: Enviada");
					else if ( msgData.getEstadoSMS() == FALHA ) {
						if ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 ) 
							prop.put("STATUS", "Pendente: Erro");
					    else
							prop.put("STATUS", "Erro: Não Enviada");
					}	
				} else if ( TIPO_EMAIL.equals( indicacao ) ) {
					if ( msgData.getEstadoEMail() == SUCESSO ) 
						prop.put("STATUS", "Sucesso: Enviada");				
					else if ( msgData.getEstadoEMail() == FALHA ) {
						if ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 ) 
							prop.put("STATUS", "Pendente: Erro");
					    else
							prop.put("STATUS", "Erro: Não Enviada");
					}
				} else if ( TIPO_MSN.equals( indicacao ) ) {
					if ( msgData.getEstadoMSN() == SUCESSO ) 
						prop.put("STATUS", "Sucesso: Enviada");
					else if ( msgData.getEstadoMSN() == FALHA ) {
						if ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 ) 
							prop.put("STATUS", "Pendente: Erro");
					    else
							prop.put("STATUS", "Erro: Não Enviada");
					}
				} else if ( TIPO_NOTIFICACAO_SISTEMA.equals( indicacao ) ) {
					if ( msgData.getEstadoNotificacaoSistema() == SUCESSO )
						prop.put( "STATUS", "Sucesso: Enviada" );
					else if ( msgData.getEstadoNotificacaoSistema() == FALHA ) {
						if ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 )
							prop.put( "STATUS", "Pendente: Erro" );
						else
							prop.put( "STATUS", "Erro: Não Enviada" );
					}
				} else if ( TIPO_TODOS.equals( indicacao ) ) {
					// For type A the final status depends only on the SMS and e-mail results; MSN
					// and system notice outcomes are not looked at. An SMS or e-mail that was not
					// attempted, because an earlier run delivered it, counts as SUCESSO.
					if ( msgData.getEstadoSMS() == SUCESSO
							&& msgData.getEstadoEMail() == SUCESSO ) 
						prop.put( "STATUS", "Sucesso: Enviada" );
					else if ( ( msgData.getEstadoSMS() == SUCESSO ) && ( msgData.getEstadoEMail() == FALHA ) ) {
						if ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 )
							prop.put( "STATUS", "Pendente: Erro e-mail" );						
						else
							prop.put( "STATUS", "Erro: e-mail * Sucesso: SMS" );
					}
					else if ( ( msgData.getEstadoSMS() == FALHA) && ( msgData.getEstadoEMail() == SUCESSO ) ) {
						if ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 )
							prop.put( "STATUS", "Pendente: Erro SMS" );	
						else
							prop.put( "STATUS", "Erro: SMS * Sucesso: e-mail" );
					}
					else {
						if ( filaVO.getTENTENVIO().compareTo( maxTentEnvio ) < 0 ) 
							prop.put( "STATUS", "Pendente: Erro" );
					    else
							prop.put( "STATUS", "Erro: Não Enviada" );
					}
				}

				// The entity is loaded fresh by primary key here, inside the transaction, rather
				// than written from the VO built during selection.
				entidade = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey( "MSDFilaMensagem", filaVO.getCODFILA() );
				DynamicVO vo = ( DynamicVO ) entidade.getValueObject();
				// Se o envio falhou e esgotou as tentativas, ele grava a mensagem de erro
				if ( !"Sucesso: Enviada".equals( prop.get( "STATUS" ) ) && BigDecimalUtil.getValueOrZero( ( BigDecimal ) prop.get( "TENTENVIO" ) ).equals( maxTentEnvio ) ) {
					String erroEnvioEmail = StringUtils.isEmpty( msgData.getErroEnvioEmail() ) ? "Sem mensagem de erro" : msgData.getErroEnvioEmail();
					vo.setProperty( "MSGERRO", erroEnvioEmail );
					
					//Se existe um usuário informado na fila, envia uma notificação de erro de e-mail ao usuário
					if ( BigDecimalUtil.getValueOrZero( filaVO.getCODUSU() ).intValue() > 0 ) {
						// The notice is addressed to the queue row's CODUSU and always speaks of
						// an e-mail failure, whatever the message's channel.
						DynamicVO avisoUsuario = EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance( "AvisoSistema" );
						avisoUsuario.setProperty( "TITULO", "Falha ao enviar e-mail" );
						avisoUsuario.setProperty( "DESCRICAO", "A mensagem de e-mail para '" + msgData.getEMail() + "' com assunto '" + msgData.getAssunto() + "' não pôde ser entregue, verifique.");
						avisoUsuario.setProperty( "IDENTIFICADOR", ID_AVISO );
						avisoUsuario.setProperty( "IMPORTANCIA", IAvisoSistema.Importancia.ALTA.getValue() );
						avisoUsuario.setProperty( "CODUSU", filaVO.getCODUSU() );
						EntityFacadeFactory.getDWFFacade().createEntity( "AvisoSistema", avisoUsuario );
					}
				}
				
				// Merges the collected properties into the loaded VO; setValueObject then stores
				// them on the entity within the same transaction.
				ValueObjectManager.getSingleton().updateValueObject( vo, prop );
				entidade.setValueObject( vo );
			}
		});
	}


	/**
	 * Stamps DHULTTENTA with the current time on each skipped row in one transaction. Since the
	 * selection orders by this column, the skipped rows stop blocking the front of the queue.
	 */
	private void atualizarFila(final Collection<MSDFilaMensagemVO> msgFilaCollection, JapeSession.SessionHandle hnd) throws Exception {

		hnd.execWithTX( new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				for ( MSDFilaMensagemVO filaMensagemVO : msgFilaCollection ) {
					PersistentLocalEntity filaMensagemEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey( "MSDFilaMensagem", filaMensagemVO.getCODFILA() );
					DynamicVO vo = (DynamicVO) filaMensagemEntity.getValueObject();
					vo.setProperty( "DHULTTENTA", TimeUtils.getNow() );
					filaMensagemEntity.setValueObject( vo );
				}
			}
		} );

	}


	/**
	 * Return codes of enviarEMail. SENT shares the value 1 with SUCESSO and NOT_SENT the value 0
	 * with FALHA, which lets enviarEMail return FALHA for a missing configuration.
	 */
	private interface SENT_STATUS  {
		int NOT_SENT = 0;
		int SENT = 1;
		int CONNECTION_ERROR = 2;
	}
	
	
	/**
	 * Sends the message by SMTP using the given configuration and returns 1 when sent, 2 on a
	 * connection error and 0 on any other failure. The error text is saved in msgData so
	 * atualizarFila can store it.
	 */
	@SuppressWarnings("deprecation")
	private int enviarEMail(MsgData msgData, String assunto, ConfigEmailUtil.ConfigEMail cfg)
			throws Exception {
		// No SMTP configuration means no attempt: the method returns 0 and the retry count is
		// still incremented.
		if (cfg == null) {
			return FALHA;
		}
		
		String mimeType = msgData.getMimeType();
		
		// Sem tipo de conteúdo definido, a mensagem é enviada como HTML.
		// Se a quebra de linha existe, ele coloca a tag BR no lugar.
		if (mimeType == null) {
			StringBuffer mensagem = new StringBuffer( msgData.mensagem);
			StringUtils.replaceString( "\r\n", "<br>", mensagem, true );
			StringUtils.replaceString( "\n", "<br>", mensagem, true );
			msgData.mensagem = mensagem.toString();
			
			mimeType = "text/html";
		}
		
		// Pega o anexo nas associacoes N para N
		MSDFilaMensagemVO filaVO = msgData.getFilaMsgVO();
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// Recebe os anexos comuns.
			final BigDecimal nuAnexo = filaVO.getNUANEXO();
			Collection<EMailSender.AttachmentDataSource> anexos = new ArrayList<EMailSender.AttachmentDataSource>();
			// A row with NUANEXO set gets exactly that one attachment; only rows without it look
			// up the linked inline attachments. Entries whose bytes are null are left out.
			if ( nuAnexo != null ) {
				DynamicVO anexoMsgVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO("AnexoMensagem", nuAnexo);
				final byte[] bytesAnexo = (byte[]) anexoMsgVO.getProperty( "ANEXO" );
				if ( bytesAnexo != null )
					anexos.add( new EMailSender.AttachmentDataSource( anexoMsgVO.asString("TIPO"), bytesAnexo, anexoMsgVO.asString("NOMEARQUIVO") ) );		
			} else {			
				// Recebe o anexos inline.
				Collection<DynamicVO> anexoPorMsgs = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("AnexoPorMensagem", "this.CODFILA = ?", new Object[]{ filaVO.getCODFILA() }) );
				for ( DynamicVO anexoPorMsgVO : anexoPorMsgs ) {
					DynamicVO anexoVO = anexoPorMsgVO.asDymamicVO("AnexoMensagem");
					final byte[] bytesAnexo = (byte[]) anexoVO.getProperty( "ANEXO" );
					if ( bytesAnexo != null ) {
						EMailSender.AttachmentDataSource attachmentDataSource = new EMailSender.AttachmentDataSource( anexoVO.asString("TIPO"), bytesAnexo, anexoVO.asString("NOMEARQUIVO") );
						// The content ID lets the HTML body reference this inline attachment.
						attachmentDataSource.setContentID( anexoVO.asString( "CID" ));
						anexos.add( attachmentDataSource );
					}
				}
			}

			// Informa ao servidor o remetente, destinatario, servidor, usuario e senha, 
			// e mensagem
			EMailSender.MailParam mailParam = new EMailSender.MailParam( cfg.getRemetente(), msgData.getEMail(),
					cfg.getServSMTP(), cfg.getUsuEMail(),
					cfg.getSenhaEMail(), msgData.getMensagem(), assunto,
					cfg.getTypeConnection(), mimeType, anexos, cfg.getIgnoraCertificado() );
			
			/* REGRA para preencher o parâmetro 'Responder para'
			 * 
			 * Se o código do usuário remetente da mensagem está preenchido, então 
			 * consulta o e-mail do usuário remetente, e preenche replyTo (Responder para).
			 * O endereço do remetente será o definido no Usuário.Email do usuário remetente, 
			 * se esta informação é válida.
			 */
			BigDecimal codUsuRemetente = (BigDecimal) filaVO.getProperty("CODUSUREMET");
			// Without a sender user code, no reply-to address and no read receipt are set. An
			// empty user e-mail becomes null, leaving reply-to unset.
			if (codUsuRemetente != null) {
				DynamicVO usuarioRemetenteVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuRemetente);
				mailParam.setResponderPara( StringUtils.getEmptyAsNull( usuarioRemetenteVO.asString("EMAIL") ) );
				
				/* REGRA para enviar o parâmetro 'Enviar notificação de leitura'
				 * 
				 * Se o parâmetro geral mge.responder.email.usuario.logado e o paramtro geral mgecom.solicitar.confirmacao.email
				 * estiverem ativos, então a mensagem deve enviar a notificação de leitura ao remetente.
				 */
				boolean respUsaLog = (Boolean) MGECoreParameter.getParameter("mge.responder.email.usuario.logado");
				boolean confirmaEmail = (Boolean) MGECoreParameter.getParameter("mgecom.solicitar.confirmacao.email");
				if (respUsaLog && confirmaEmail)
					mailParam.setEnviarNotificacaoLeitura(true);
			}
			
			// Agora envia o e-mail
			EMailSender.sendMail(mailParam);
			return SENT_STATUS.SENT;
		} catch (EMailSender.ConnectionException e) {
			// Kept apart so the send loop can skip the retry increment for connection failures.
			return SENT_STATUS.CONNECTION_ERROR;
		} catch ( Exception e ) {
			// Only a non-empty exception message is kept as erroEnvioEmail; otherwise
			// atualizarFila later writes its fallback text.
			if (StringUtils.isEmpty( e.getMessage() ))
				e.printStackTrace();
			else {
				System.out.println( "[EnviadorMsgJob] Erro email: " + e.getMessage() );
				msgData.setErroEnvioEmail( e.getMessage() );
				e.printStackTrace();
			}
			return FALHA;
		}
	}
	
	/**
	 * Returns the MSN client's own result; any exception is printed and reported as false.
	 */
	private boolean enviarMSN(String destino, String msg) {
		try {
			return MSNClient.getInstance().send(destino, msg);
		} catch (Exception e) {
			if (e.getMessage() != null)
				System.out.println("[EnviadorMsgJob] Erro MSN: " + e.getMessage());
			else
				e.printStackTrace();
			return false;
		}
	}
			
	
	/**
	 * Returns false when there is no configuration. Type M sends through the local modem with
	 * port, baud rate and optional PIN; any other type opens the SMS server client at host and
	 * port. Any Throwable during the send yields false.
	 */
	private boolean enviarSMS( String destino, String msg, ConfigSMSModem cfg ) {
	   if (cfg == null)
			return false;
		boolean status = false;
		try {
			if ( "M".equals(cfg.getType()) ) {
				status = SMSSender.send( destino, msg, cfg.getLogicalPort(), cfg.getBaudRate(), cfg.getSimPin() );
			} else { // S - servidor
				SMSClient.open( cfg.getHost(), cfg.getPort() );
				SMSClient smsClient = SMSClient.getCurrent();
				status = smsClient.send( destino, msg );				
			}
		} catch (Throwable e) {
			if (e.getMessage() != null)
				System.out.println("[EnviadorMsgJob] Erro SMS: " + e.getMessage());
			else
				e.printStackTrace();
		} finally {
			// The current SMS client is closed after every call, whichever path ran; a failure
			// while closing is only printed.
			try { SMSClient.getCurrent().close(); } catch (Exception e) {e.printStackTrace();}
		}
		return status;       
	}

	
	/**
	 * Creates one system notice with the message subject as title and its text as description, in
	 * its own transaction. Any exception is printed and returned as false, so the caller just
	 * records a failure.
	 */
	private boolean enviarNotificacaoSistema( JapeSession.SessionHandle hnd, MsgData msgData ) throws Exception {
		try {
			hnd.execWithTX( new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO avisoVO = dwfFacade.getDefaultValueObjectInstance( "AvisoSistema" ); 
					avisoVO.setProperty( "TITULO", msgData.assunto );
					avisoVO.setProperty( "DESCRICAO", msgData.mensagem );
					avisoVO.setProperty( "TIPO", "P" ); // Tipo padrão
					avisoVO.setProperty( "IDENTIFICADOR", ID_AVISO );
					// Prioridade média padrão.
					avisoVO.setProperty( "IMPORTANCIA",  IAvisoSistema.Importancia.MEDIA.getValue() );
					
					dwfFacade.createEntity( "AvisoSistema", avisoVO );	
				}
			} );
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
		return true;
	}

	
	/**
	 * SMS transport settings parsed by getConfigSMS: type M fills logicalPort, baudRate and
	 * simPin; type S fills host and port; the fields of the other type stay null or zero.
	 */
	private class ConfigSMSModem {
		private String host;
		private String logicalPort;
		private String simPin;
		
		private int baudRate;
		private int port;
		private String type;
				
		public ConfigSMSModem(String type, int baudRate, String logicalPort, String simPin, String host, int port) {
			super();
			this.type = type;
			this.baudRate = baudRate;
			this.logicalPort = logicalPort;
			this.simPin = simPin;
			this.host = host;
			this.port = port;			
		}

		public int getBaudRate() {
			return baudRate;
		}

		public String getHost() {
			return host;
		}
		
		public String getLogicalPort() {
			return logicalPort;
		}
		
		public int getPort() {
			return port;
		}

		public String getSimPin() {
			return simPin;
		}
		
		public String getType() {
			return type;
		}
		
		public void setHost(String host) {
			this.host = host;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
	
	/**
	 * Per-message state built in the selection phase and filled in the send phase. The enviar*
	 * flags choose which channels to try, the estado* fields hold each result, and atualizarFila
	 * reads both.
	 */
	private class MsgData {
		private MSDFilaMensagemVO filaMsgVO;
		private String assunto;
		private String celular;
		private String email;
		private String mensagem;
		private String mimeType;
		private String erroEnvioEmail;
		private boolean enviarEmail;
		private boolean enviarMSN;
		private boolean enviarSMS;
		/**
		 * These states start at 0, the value of FALHA, so an MSN or system notice that was never
		 * attempted reads as a failure in atualizarFila; SMS and e-mail not attempted are set to
		 * SUCESSO by the send loop.
		 */
		private int estadoEmail;
		private int estadoMSN; 
		private int estadoSms;
		private int estadoNotificacaoSistema;
		/**
		 * Set to false only when an e-mail send ends in a connection error, so atualizarFila
		 * leaves the retry count unchanged.
		 */
		private boolean incrementaTentativa = true;
		private boolean enviarSistema;
		
		/**
		 * An EMAIL stored on the queue row takes precedence over the recipient's own e-mail passed
		 * in.
		 */
		public MsgData(MSDFilaMensagemVO filaMsgVO, String celular, String email, String assunto, String mensagem, String mimeType) {
			this.celular = celular;
			if( filaMsgVO.getEMAIL() != null )
				this.email = filaMsgVO.getEMAIL();
			else
				this.email = email;
			this.assunto = assunto;
			this.mensagem = mensagem;
			this.filaMsgVO = filaMsgVO;
			this.mimeType = mimeType;
		}

		public String getAssunto() {
			return assunto;
		}
		
		public String getCelular() {
			return celular;
		}
		
		public String getEMail() {
			return email;
		}
		
		/**
		 * Builds a comma-separated list by appending to the current address.
		 */
		public void addEmailCopia( String emailCopia ){
			email = email + "," + emailCopia;
		}
		
		public boolean getEnviarEMail() {
			return enviarEmail;
		}
		
		public boolean getEnviarMSN() {
			return enviarMSN;
		}
		
		public boolean getEnviarSMS() {
			return enviarSMS;
		}
		
		public int getEstadoEMail() {
			return estadoEmail;
		}
		
		public int getEstadoMSN() {
			return estadoMSN;
		}
		
		public int getEstadoSMS() {
			return estadoSms;
		}
		
		public int getEstadoNotificacaoSistema() {
			return estadoNotificacaoSistema;
		}
		
		public MSDFilaMensagemVO getFilaMsgVO() {
			return filaMsgVO;
		}
		
		public String getMensagem() {
			return mensagem;
		}

		public String getMimeType() {
			return mimeType;
		}
		
		public void setEnviarEMail(boolean enviar) {
			enviarEmail = enviar;
		}
		
		public void setEnviarMSN(boolean enviar) {
			enviarMSN = enviar;
		}
		
		public void setEnviarSMS(boolean enviar) {
			enviarSMS = enviar;
		}
		
		public void setEstadoEMail(int estado) {
			estadoEmail = estado;
		}
		
		public void setEstadoMSN(int estado) {
			estadoMSN = estado;
		}
		
		public void setEstadoNotificacaoSistema(int estado) {
			this.estadoNotificacaoSistema = estado;
		}

		public void setEstadoSMS(int estado) {
			estadoSms = estado;
		}

		public boolean isIncrementaTentativa() {
			return incrementaTentativa;
		}

		public void setIncrementaTentativa(boolean incrementaTentativa) {
			this.incrementaTentativa = incrementaTentativa;
		}

		public String getErroEnvioEmail() {
			return erroEnvioEmail;
		}

		public void setErroEnvioEmail( String erroEnvioEmail ) {
			this.erroEnvioEmail = erroEnvioEmail;
		}

		public boolean getEnviarSistema() {
			return enviarSistema;
		}

		public void setEnviarSistema( boolean enviarSistema ) {
			this.enviarSistema = enviarSistema;
		}
	}
	 
    
	/**
	 * Reads the general parameter "msd.config.modem.sms" and returns null when it is unset or
	 * cannot be parsed, so enviarSMS will report a failure for each SMS.
	 */
	private ConfigSMSModem getConfigSMS() {
        JdbcWrapper jdbcWrapper = null;
        ConfigSMSModem cfg = null;
        JapeSession.SessionHandle hnd = null;

        try {
        	hnd = JapeSession.open();
    		hnd.setReuseJDBCConnection( false );

        	String configServidor = (String) ParameterUtils.getParameter( "msd.config.modem.sms" );
        	
        	// Verifica se é Modem ou Servidor
        	if ( configServidor != null ) {
        		// Expected forms are "M:<logicalPort>:<baudRate>[:<simPin>]" and
        		// "S:<host>:<port>"; missing fields or a non-numeric number throw and end in the
        		// catch below.
        		String[] params = configServidor.split( ":" );
        		String type = params[0];

        		int port = 0;
        		String host = null;
        		String logicalPort = null;
        		int baudRate = 0;
        		String simPin = null;
        		if ( type.equals( "M" ) ) { // Seta os itens referentes ao modem
        			logicalPort = params[1];
        			baudRate = Integer.parseInt( params[2] );
        			simPin = params.length > 3 ? params[3] : null; // the pin is optional
        		} else if ( type.equals( "S" ) ) { // Seta os itens referentes ao servidor
        			host = params[1];
        			port = Integer.parseInt( params[2] );
        		} else {
        			throw new Exception( "Formato do parametro 'msd.config.modem.sms' inválido: " + configServidor );
        		}
        		
        		cfg = new ConfigSMSModem( type, baudRate, logicalPort, simPin, host, port );
        	}
        	
        } catch (Exception e) {
        	// A bad value is reported only the first time per bean instance; later calls silently
        	// return null.
        	if ( !notificouConfigModem ) {
        		System.out.println("[EnviadorMsgJob] ERRO Modem SMS: Não foi possível ler a configuração do modem pelo parâmetro MSDSMSPROP da TSIPAR.");
        		notificouConfigModem = true;
        	}
        } finally {
        	JdbcWrapper.closeSession( jdbcWrapper );
    		JapeSession.close( hnd );
   		}
	   
	   return cfg;
	}
	
	/**
	 * Statuses that record the e-mail as already delivered: full success, or a type A row where
	 * only the SMS failed. Such rows do not get their e-mail sent again.
	 */
	private boolean isSucessoEmail(String status) {
		return ( "Sucesso: Enviada".equals(status) || "Erro: SMS * Sucesso: e-mail".equals(status) || "Pendente: Erro SMS".equals(status) );
	}
	
	private boolean isSucessoMSN(String status) {
		return ( "Sucesso: Enviada".equals(status) );
	}
	
	/**
	 * Mirror of isSucessoEmail for SMS: full success, or a type A row where only the e-mail
	 * failed.
	 */
	private boolean isSucessoSMS(String status) {
		return (
				( "Sucesso: Enviada".equals(status) )
				|| ( "Erro: e-mail * Sucesso: SMS".equals(status) )
				|| ( "Pendente: Erro e-mail".equals(status) )
		);
	}

	private boolean isSucessoSistema ( String status ) {
		return ( "Sucesso: Enviada".equals( status ) );
	}
	
	/**
	 * Appends every e-mail registered for this queue row in MSDDestFilaMensagem to the message's
	 * recipient list.
	 */
	private void addDestinatariosCopia( EntityFacade entityFacade, MsgData msgData, BigDecimal codFila ) throws Exception {
		
		Collection<DynamicVO> destinatariosCopia = entityFacade.findByDynamicFinderAsVO( new FinderWrapper( "MSDDestFilaMensagem", "this.CODFILA = ?", codFila ) );
		if ( destinatariosCopia != null && destinatariosCopia.size() > 0 ) {
			for ( DynamicVO destVO: destinatariosCopia ) {
				msgData.addEmailCopia( destVO.asString("EMAIL" ) );
			}
		}

	}
	
	
	/**
	 * First phase, holding the JobsLock resource lock: selects a limited batch of pending rows,
	 * builds a MsgData for each sendable one and touches the rest. The lock and session are
	 * released before the second phase, which sends each message in its own session and records
	 * the result.
	 */
	private void processarFila() throws Exception {
		ResourceLock.LockHandle lkHnd = null;
		Collection msgsEnviar = new ArrayList();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		/* Data usada na ordenação para as mensagens que nunca tiveram tentativa de envio,
		 * sem atribuir uma DHULTTENTA arbitrária a elas.
		 */
		final String DATA_DIA = "01/01/1970";

		
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection( false );

			// The lock covers only the selection and touch steps, not the sending.
			lkHnd = ResourceLock.getLock( JobsLock.class.getName(), LOCK_TIMEOUT );

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = entityFacade.getJdbcWrapper();			

			// As mensagens não enviadas ou cujo reenvio de mensagem de erro está marcado como sim.
			Collection statusPendentes = new ArrayList();
			// With REENVIAR = N, a row is selected only while its status is in this list; with
			// REENVIAR = S, any non-success status qualifies.
			statusPendentes.add( "Pendente" );
			statusPendentes.add( "Pendente: Erro" );
			statusPendentes.add( "Pendente: Erro SMS" );
			statusPendentes.add( "Pendente: Erro e-mail" );
			statusPendentes.add( "Pendente: Erro MSN" );

			NativeSql sqlBuscaMensagensEnvio = new NativeSql( jdbc );
			sqlBuscaMensagensEnvio.appendSql(" SELECT /*LIMIT_SQL*/ X.* FROM ( ");
			sqlBuscaMensagensEnvio.appendSql(" 		SELECT /*LIMIT_SQL_ORDER*/ FMG.CODFILA ");
			sqlBuscaMensagensEnvio.appendSql(" 		FROM TMDFMG FMG INNER JOIN TMDCON CON ON (FMG.CODCON = CON.CODCON) ");
			sqlBuscaMensagensEnvio.appendSql(" 		WHERE (" );
			sqlBuscaMensagensEnvio.appendSql("(FMG.REENVIAR = 'S' AND FMG.STATUS <> 'Sucesso: Enviada') OR (FMG.REENVIAR = 'N' AND " ).appendSql( SQLUtils.buildINClauseByValuesWithQuotes( "FMG.STATUS", statusPendentes, 10) ).appendSql(" )" );
			// The contact must be active, and only rows whose TIPOENVIO is A, C, E or S are
			// returned.
			sqlBuscaMensagensEnvio.appendSql(") AND CON.ATIVO = 'S' AND FMG.TIPOENVIO IN ('A', 'C', 'E', 'S') ");
			sqlBuscaMensagensEnvio.appendSql("		 ORDER BY /*ORDERBY_EXP*/ ) X /*LIMIT_ORCL*/");

			// Rows come oldest DHULTTENTA first, with never-tried rows treated as 1970 and so
			// taken first; ties are broken by CODFILA. This parameter caps how many rows one run
			// takes.
			int qtdMensagens = MGECoreParameter.getParameterAsInt( "bi.enviadormsg.qtd.msgs.por.vez" );
			// Dialect 0 limits the outer result with ROWNUM. The other dialect uses TOP on the
			// outer query and TOP 1000 inside, because SQL Server rejects ORDER BY in a derived
			// table without TOP.
			if ( jdbc.getDialect() == 0 ) { // Oracle
				StringUtils.replaceString( "/*ORDERBY_EXP*/", " NVL(FMG.DHULTTENTA, TO_DATE('" + DATA_DIA + "')), FMG.CODFILA ", sqlBuscaMensagensEnvio.getSqlBuf() );
				StringUtils.replaceString( "/*LIMIT_ORCL*/", " WHERE ROWNUM <= " + qtdMensagens, sqlBuscaMensagensEnvio.getSqlBuf() );
				StringUtils.replaceString( "/*LIMIT_SQL*/", "", sqlBuscaMensagensEnvio.getSqlBuf() );
				StringUtils.replaceString( "/*LIMIT_SQL_ORDER*/", "", sqlBuscaMensagensEnvio.getSqlBuf() );
			} else {
				StringUtils.replaceString( "/*ORDERBY_EXP*/", " ISNULL(FMG.DHULTTENTA, CONVERT( DATETIME, '" + DATA_DIA + "' ,103)), FMG.CODFILA ", sqlBuscaMensagensEnvio.getSqlBuf() );
				StringUtils.replaceString( "/*LIMIT_SQL*/", " TOP " + qtdMensagens, sqlBuscaMensagensEnvio.getSqlBuf() );
				StringUtils.replaceString( "/*LIMIT_ORCL*/", "", sqlBuscaMensagensEnvio.getSqlBuf() );
				StringUtils.replaceString( "/*LIMIT_SQL_ORDER*/", " TOP 1000 ", sqlBuscaMensagensEnvio.getSqlBuf() );
			}
			
			ResultSet rset = sqlBuscaMensagensEnvio.executeQuery();
			Collection<MSDFilaMensagemVO> msgParaAtualizarDhUltTentativa = new ArrayList<MSDFilaMensagemVO>();
			while( rset.next() ){
				// Each selected code is reloaded as a full VO; the query returns only CODFILA.
				MSDFilaMensagemVO filaMsgVO = entityFacade.findEntityByPrimaryKeyAsVO( "MSDFilaMensagem", new Object[]{ rset.getBigDecimal("CODFILA") }, MSDFilaMensagemVO.class );

				// A resend request is reset in memory to a fresh pending row with zero attempts.
				// Every isSucesso check then fails, so all of its channels are tried again, and
				// atualizarFila persists REENVIAR = N.
				if ( "S".equals( filaMsgVO.getREENVIAR() ) ) {
					filaMsgVO.setREENVIAR( "N" );
					filaMsgVO.setSTATUS( "Pendente" );
					filaMsgVO.setTENTENVIO( BigDecimal.ZERO );
				}

				String mensagem = null;
				if ( filaMsgVO.getCODMSG() == null )  {// mensagem de SLA
					// An SLA row with no text cannot be sent; it is only touched so it moves
					// behind other rows.
					if (filaMsgVO.getMENSAGEM() == null) {
						msgParaAtualizarDhUltTentativa.add( filaMsgVO );
						System.out.println("AVISO: A entrada " + filaMsgVO.getCODFILA() + " da fila de mensagens será ignorada, pois o código da mensagem e a mensagem estão nulos.");
					} else {
						String tipoEnvio = filaMsgVO.getTIPOENVIO();
						if ( tipoEnvio != null && CHECK_TIPOS_MSG.indexOf( tipoEnvio ) > -1 ) {
							StringBuffer mensagemBuff = new StringBuffer( new String( filaMsgVO.getMENSAGEM() ) );
							StringUtils.replaceString("\r\n", "\n", mensagemBuff, true);

							MSDDestinatarioVO tempCon = filaMsgVO.getMSDDestinatario().wrapInterface( MSDDestinatarioVO.class );

							// An SLA row without a subject gets the SLA default here;
							// message-based rows fall back to ASSUNTO_PADRAO only at send time.
							String assunto = filaMsgVO.getASSUNTO();
							if ( assunto == null )
								assunto = ASSUNTO_SLA;
							MsgData msgData = new MsgData(filaMsgVO, tempCon.getCELULAR(), tempCon.getEMAIL(), assunto, mensagemBuff.toString(), filaMsgVO.getMIMETYPE() );
							addDestinatariosCopia( entityFacade, msgData, filaMsgVO.getCODFILA() );

							// Each channel is enabled only if the current status does not already
							// record it as delivered, so a partial type A failure resends just the
							// failed side.
							if ( TIPO_TODOS.equals(tipoEnvio) ) {
								msgData.setEnviarEMail( !isSucessoEmail( filaMsgVO.getSTATUS() ) );
								msgData.setEnviarSMS( !isSucessoSMS( filaMsgVO.getSTATUS() ) );
								msgData.setEnviarMSN( !isSucessoMSN( filaMsgVO.getSTATUS() ) );
								msgData.setEnviarSistema( !isSucessoSistema ( filaMsgVO.getSTATUS() ) );
							} else if (TIPO_SMS.equals(tipoEnvio)) {
								msgData.setEnviarEMail( false );
								msgData.setEnviarSMS( !isSucessoSMS( filaMsgVO.getSTATUS() ) );
								msgData.setEnviarMSN( false );
								msgData.setEnviarSistema( false );
							} else if (TIPO_EMAIL.equals(tipoEnvio)) {
								msgData.setEnviarEMail( !isSucessoEmail( filaMsgVO.getSTATUS() ) );
								msgData.setEnviarSMS( false );
								msgData.setEnviarMSN( false );
								msgData.setEnviarSistema( false );
							} else if (TIPO_MSN.equals(tipoEnvio))  {
								msgData.setEnviarEMail( false );
								msgData.setEnviarSMS( false );
								msgData.setEnviarMSN( !isSucessoMSN( filaMsgVO.getSTATUS() ) );
								msgData.setEnviarSistema( false );
							} else if (TIPO_NOTIFICACAO_SISTEMA.equals( tipoEnvio )) {
								msgData.setEnviarEMail( false );
								msgData.setEnviarSMS( false );
								msgData.setEnviarMSN( false );
								msgData.setEnviarSistema( !isSucessoSistema( filaMsgVO.getSTATUS() ) );
							} else {
								// An exception here ends the selection loop. The messages gathered
								// so far are still sent in the second phase, but the skipped rows
								// collected so far are not touched.
								throw new IllegalStateException("Tipo de envio desconhecido: " + tipoEnvio);
							}
							
							msgsEnviar.add( msgData );
						} else {
							msgParaAtualizarDhUltTentativa.add( filaMsgVO );
						}
					}
				} else {
					// Message-based rows take their text from the resolved message; a null text
					// leaves mensagem null, so the block below does nothing and the row is only
					// touched.
					MSDMensagemResolvidaVO msgResVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "MSDMensagemResolvida", filaMsgVO.getCODMSG(), MSDMensagemResolvidaVO.class );
					if( msgResVO.getMENSAGEM() != null )
						mensagem = new String( msgResVO.getMENSAGEM() );
					else
						msgParaAtualizarDhUltTentativa.add( filaMsgVO );
				}

				// Only these four pending statuses go on to sending for message-based rows. A
				// resend request passes because its status was reset to "Pendente" above.
				if ( 	( "Pendente".equals( filaMsgVO.getSTATUS() ) || 
						"Pendente: Erro".equals( filaMsgVO.getSTATUS() ) ||
						"Pendente: Erro SMS".equals( filaMsgVO.getSTATUS() ) ||
						"Pendente: Erro e-mail".equals( filaMsgVO.getSTATUS() ) ) &&
						mensagem != null ) {
					MSDMensagemVO tempMsg = filaMsgVO.getMSDMensagem().wrapInterface( MSDMensagemVO.class );
					MSDDestinatarioVO tempCon = filaMsgVO.getMSDDestinatario().wrapInterface( MSDDestinatarioVO.class );

					String indicacao = tempMsg.getINDICACAO();
					if ( indicacao != null && CHECK_TIPOS_MSG.indexOf( indicacao ) > -1 ) {
						StringBuffer buf = new StringBuffer( mensagem );
						StringUtils.replaceString("\r\n", "\n", buf, true);
						String mimeType = null;
						
						// Any other TIPOCONTEUDO leaves the MIME type null, and enviarEMail then
						// sends the text as HTML with line breaks turned into <br>.
						if ( TIPO_CONTEUDO_PLANO.equals( tempMsg.getTIPOCONTEUDO() ) ) {
							mimeType = "text/plain";
						} else if ( TIPO_CONTEUDO_HTML.equals( tempMsg.getTIPOCONTEUDO() ) ) {
							mimeType = "text/html";
						}
						
						MsgData msgData = new MsgData( filaMsgVO, tempCon.getCELULAR(), tempCon.getEMAIL(), tempMsg.getASSUNTO(), buf.toString(), mimeType );
						addDestinatariosCopia( entityFacade, msgData, filaMsgVO.getCODFILA() );
						
						if ( TIPO_TODOS.equals( indicacao ) ) {
							msgData.setEnviarEMail( !isSucessoEmail( filaMsgVO.getSTATUS() ) );
							msgData.setEnviarSMS( !isSucessoSMS( filaMsgVO.getSTATUS() ) );
							msgData.setEnviarMSN( !isSucessoMSN( filaMsgVO.getSTATUS() ) );
							msgData.setEnviarSistema( !isSucessoSistema( filaMsgVO.getSTATUS() ) );
						} 
						else if (TIPO_SMS.equals(indicacao)) {
							msgData.setEnviarEMail( false );
							msgData.setEnviarSMS( !isSucessoSMS( filaMsgVO.getSTATUS() ) );
							msgData.setEnviarMSN( false );
							msgData.setEnviarSistema( false );
						} 
						else if (TIPO_EMAIL.equals(indicacao)) {
							msgData.setEnviarEMail( !isSucessoEmail( filaMsgVO.getSTATUS() ) );
							msgData.setEnviarSMS( false );
							msgData.setEnviarMSN( false );
							msgData.setEnviarSistema( false );
						} 
						else if (TIPO_MSN.equals(indicacao))   {
							msgData.setEnviarEMail( false );
							msgData.setEnviarSMS( false );
							msgData.setEnviarMSN( !isSucessoEmail( filaMsgVO.getSTATUS() ) );
							msgData.setEnviarSistema( false );
						}
						else if (TIPO_NOTIFICACAO_SISTEMA.equals( indicacao ))   {
							msgData.setEnviarEMail( false );
							msgData.setEnviarSMS( false );
							msgData.setEnviarMSN( false );
							msgData.setEnviarSistema( !isSucessoSistema( filaMsgVO.getSTATUS() ) );
						} else {
							throw new IllegalStateException("Tipo de envio desconhecido: " + indicacao);
						}

						msgsEnviar.add(msgData);
					} else {
						msgParaAtualizarDhUltTentativa.add( filaMsgVO );
					}
				}
			}  

			// Skipped rows get their timestamp only after the loop finishes without error.
			atualizarFila( msgParaAtualizarDhUltTentativa, hnd );

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The lock is released even when selection fails, so the next run is not blocked for
			// the lock timeout.
			if ( lkHnd != null ) 
				lkHnd.release();  
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
			

		try {
			// Configurações do modem...
			ConfigSMSModem cfgModem = null;
    		// The SMS configuration is read once per run and shared by every message in the batch.
    		try {
    			hnd = JapeSession.open();
    			hnd.setReuseJDBCConnection(false);
    			
    			cfgModem = getConfigSMS();
    		} finally {
    			JapeSession.close(hnd);			
    		}
		
			// After the first MSN failure in a run, later MSN messages are marked as failed
			// without another send attempt.
			boolean falhouMsn = false;
			Iterator iterator = msgsEnviar.iterator();
			while ( iterator.hasNext() ) {
				MsgData msgData = (MsgData) iterator.next();
				// A channel that is not requested counts as SUCESSO for SMS and e-mail, so a type
				// A status is decided only by the channels actually tried.
				if (msgData.getEnviarSMS()) {
					if (enviarSMS(msgData.getCelular(), msgData.getMensagem(), cfgModem))
						msgData.setEstadoSMS(SUCESSO);
					else
						msgData.setEstadoSMS(FALHA);
				} else
					msgData.setEstadoSMS(SUCESSO); // already delivered, or not a channel of this type
				
				try {
					hnd = JapeSession.open();
					hnd.setReuseJDBCConnection(false);

					if (msgData.getEnviarEMail()) {
						if (ENVIAR_PARA_EMAIL) {
							
							// The SMTP configuration is looked up per message from the row's
							// CODSMTP; a null result makes enviarEMail return 0.
							ConfigEmailUtil.ConfigEMail cfgEmail = ConfigEmailUtil.getConfigEMail( msgData.filaMsgVO.getCODSMTP() );
							String assunto = msgData.getAssunto();
							if (assunto == null)
								assunto = ASSUNTO_PADRAO;
							
							int status = enviarEMail(msgData, assunto, cfgEmail);
							if ( status == SENT_STATUS.SENT ) {
								msgData.setEstadoEMail(SUCESSO);								
							} else {
								msgData.setEstadoEMail(FALHA);
								// A connection error still records FALHA, but it does not consume
								// a retry.
								msgData.setIncrementaTentativa( status != SENT_STATUS.CONNECTION_ERROR );							
							}
						}
					} else
						msgData.setEstadoEMail(SUCESSO); // already delivered, or not a channel of this type
					
					if (msgData.getEnviarMSN()) {
						if (!falhouMsn && enviarMSN(msgData.getEMail(), msgData.getMensagem()))
							msgData.setEstadoMSN(SUCESSO);
						else {
							msgData.setEstadoMSN(FALHA);
							falhouMsn = true;
						}
					} 
					
					// MSN and system-notice states are set only when requested; otherwise they
					// keep 0, the FALHA value.
					if (msgData.getEnviarSistema()) {
						if (enviarNotificacaoSistema( hnd, msgData ) )
							msgData.setEstadoNotificacaoSistema( SUCESSO );
						else
							msgData.setEstadoNotificacaoSistema( FALHA );
					}
					
					// Uses this message's session; each message is recorded in its own
					// transaction, so a failure here leaves the rows already written unchanged.
					atualizarFila(msgData, hnd);
				} catch (Exception e) {
					// The error is printed and the loop goes on with the next message; this row
					// keeps its previous status and is selected again on a later run.
					System.out.println("** Falha ao tentar enviar mensagem:");
					e.printStackTrace();	
				} finally {
					JapeSession.close(hnd);
				}				
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
