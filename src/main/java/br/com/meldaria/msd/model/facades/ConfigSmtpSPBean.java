/*
 * Session bean that manages SMTP settings. salvar packs the request's smtpConfig attributes into
 * one semicolon-separated string and stores it in system parameter MSDSMTPPROP. carregar reads the
 * settings back through ConfigEmailUtilDAO and returns them as an smtpConfig element. The two test
 * methods read a destinatario element, choose a configuration (global or by code), and share
 * envioTest to send one fixed test message.
 */
package br.com.meldaria.msd.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.senders.ConfigEmailUtil;
import br.com.meldaria.modelcore.senders.ConfigEmailUtilDAO;
import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.mail.AuthenticationFailedException;

import org.jdom.Element;

public class ConfigSmtpSPBean implements SessionBean {
	
	private static final String MSG_ERRO_AO_ENVIAR_E_MAIL = "Erro ao enviar e-mail.\nVerifique os dados e tente novamente.\n\n";
	private static final long serialVersionUID = 7359922659313851171L;
    private SessionContext sessionContext;
    /**
     * Supplies the parsed SMTP configuration to carregar and envioTesteSMTP; it is final and set
     * only by the constructors.
     */
    private final ConfigEmailUtilDAO configEmailUtilDAO;
    
    /**
     * The no-argument constructor the container uses, wired to a default DAO.
     */
    public ConfigSmtpSPBean() {
    	this(new ConfigEmailUtilDAO());
    }
    
    /**
     * Lets a caller provide its own DAO, so the reading side can be replaced without a container.
     */
    public ConfigSmtpSPBean(ConfigEmailUtilDAO configEmailUtilDAO) {
    	this.configEmailUtilDAO = configEmailUtilDAO;
    }
    
    /**
     * Reads all seven attributes without checking them; a missing attribute is appended as the
     * text null, except senha, whose getBytes call throws.
     */
    public void salvar(ServiceContext ctx) throws MGEModelException {
    	Element smtpConfigElem = ctx.getRequestBody().getChild("smtpConfig");
        String nomeServidor = smtpConfigElem.getAttributeValue("nomeServidor");
        String porta = smtpConfigElem.getAttributeValue("porta");
        String tipoConexao = smtpConfigElem.getAttributeValue("tipoConexao");
        String remetente = smtpConfigElem.getAttributeValue("remetente");
        String usuario = smtpConfigElem.getAttributeValue("usuario");
        String senha = smtpConfigElem.getAttributeValue("senha");
        String ignoraCertificado = smtpConfigElem.getAttributeValue("ignoraCertificado");
        
        
        /*
        Formato do texto armazenado no parametro "MSDSMTPPROP":
        = HOST:PORTA;TYPECONNECTION;REMETENTE;USUEMAIL;BASE64(SENHAEMAIL);IGNORA_CERTIFICADO
        exemplo:
        = smtp.gmail.com:587;STARTTLS;usuario@empresa.example;usuario@empresa.example;<BASE64_SENHA>;S
         */
         StringBuilder buf = new StringBuilder();
         // Host and port are joined by a colon inside the first field; carregar later splits on
         // that colon, so the field order here must match what the DAO parses.
         buf.append(nomeServidor).append(":").append(porta).append(";");
         buf.append(tipoConexao).append(";");
         buf.append(remetente).append(";");
         buf.append(usuario).append(";");
         // The password is stored Base64-encoded from the platform default charset bytes; carregar
         // decodes it back with the same default.
         buf.append(Base64Impl.encode(senha.getBytes())).append(";");
         buf.append(ignoraCertificado);
         
         saveMailConfigInParameter(buf.toString());
    }
    
    /**
     * Updates the MSDSMTPPROP row with user code zero if it exists, otherwise creates it, then
     * clears parameter caches so later reads see the new text.
     */
    private void saveMailConfigInParameter(String mailConfig) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		try {    		
	    		// The primary key is the key name plus user code zero, matching the CODUSU given
	    		// to a newly created row below.
	    		PersistentLocalEntity paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {"MSDSMTPPROP", BigDecimalUtil.ZERO_VALUE});
	    		DynamicVO paramVO = ((DynamicVO)(paramEntity.getValueObject()));
	    		paramVO.setProperty("TEXTO", mailConfig.toString());
	            paramEntity.setValueObject(paramVO);
    		} catch (FinderException e) {
    			DynamicVO paramVO = dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
    			paramVO.setProperty("CHAVE", "MSDSMTPPROP");
    			paramVO.setProperty("DESCRICAO", "Configuração do servidor SMTP");
    			paramVO.setProperty("CODUSU", BigDecimalUtil.ZERO_VALUE);
    			paramVO.setProperty("TIPO", "T");
    			paramVO.setProperty("TEXTO", mailConfig.toString());
    			dwfEntityFacade.createEntity("ParametroSistema", paramVO);
    		}
            // Runs after either branch so cached parameter values do not keep serving the old
            // configuration.
            ParameterManagerFactory.getInstance().clearAllCaches();
    	} catch (Exception e) {
    		// Failures mark the transaction rollback-only, so neither the update nor the insert is
    		// committed.
    		this.sessionContext.setRollbackOnly();
    		MGEModelException.throwMe(e);
    	} finally {
    		JapeSession.close(hnd);
    	}
    }
    
    /**
     * If the DAO finds no configuration, the response body is left unchanged.
     */
    public void carregar(ServiceContext ctx) throws Exception {
    	ConfigEmailUtil.ConfigEMail cfgEmail = configEmailUtilDAO.getConfigEMailFromParameter();
    	if (cfgEmail == null) {
    		return;
    	}        
    	
    	// Splits on the first colon. For example, "host:587" gives index 4, name "host" and port
    	// "587". With no colon (-1) or a leading colon (0), nothing is added to the response.
    	int indiceDoisPontos = cfgEmail.getServSMTP().indexOf(":");
    	if (indiceDoisPontos > 0) {
    		String nomeServidor = cfgEmail.getServSMTP().substring(0, indiceDoisPontos).trim();
    		String porta = cfgEmail.getServSMTP().substring(indiceDoisPontos + 1).trim();
    		String senha = "";
    		// A password that is null or empty is returned as an empty string instead of being
    		// decoded.
    		if (StringUtils.getEmptyAsNull(cfgEmail.getSenhaEMail()) != null) {
    			senha = new String(Base64Impl.decode(cfgEmail.getSenhaEMail()));
    		}
    		Element resposta = new Element("smtpConfig");
            resposta.setAttribute("nomeServidor", nomeServidor);
            resposta.setAttribute("porta", porta);
            resposta.setAttribute("tipoConexao", cfgEmail.getTypeConnection());
            resposta.setAttribute("remetente", cfgEmail.getRemetente());
            resposta.setAttribute("usuario", cfgEmail.getUsuEMail());
            resposta.setAttribute("senha", senha);
            resposta.setAttribute("ignoraCertificado", cfgEmail.getIgnoraCertificado());
            ctx.getBodyElement().addContent(resposta);
    	}
    	
    }
    
    /**
     * Sends the test mail with the global configuration that carregar also reads; any failure,
     * including one already wrapped by envioTest, is rethrown with the generic error prefix.
     */
    public void envioTesteSMTP(ServiceContext ctx) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			String emailDestinoTeste = recuperaEmailDestinatario(ctx);
			
			envioTest(emailDestinoTeste, configEmailUtilDAO.getConfigEMailFromParameter());
			
		} catch (Exception e) {
			throw new MGEModelException(MSG_ERRO_AO_ENVIAR_E_MAIL + e.getMessage(), e);
		} finally {
			JapeSession.close(hnd);
		}
    }
    
   
    
	/**
	 * Like envioTesteSMTP, but the configuration comes from the SMTP account whose code is in the
	 * destinatario element's codsmtp attribute.
	 */
	public void envioTesteContasSMTP(ServiceContext ctx) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			String emailDestinoTeste = recuperaEmailDestinatario(ctx);
			BigDecimal codSMTP = recuperaCodSMTP(ctx);
			
			envioTest(emailDestinoTeste, ConfigEmailUtil.getConfigEMail(codSMTP));
			
		} catch (Exception e) {
			throw new MGEModelException(MSG_ERRO_AO_ENVIAR_E_MAIL + e.getMessage(), e);
		} finally {
			JapeSession.close(hnd);
		}
    }
	
	/**
	 * Both the recipient address and the account code are read from this one required element, so
	 * a request without it fails before anything is sent.
	 */
	private Element recuperaElementoDestinatario(ServiceContext ctx) throws Exception {
		return XMLUtils.getRequiredChild(ctx.getRequestBody(), "destinatario");
	}
	
	private String recuperaEmailDestinatario(ServiceContext ctx) throws Exception {
		Element elementoDestinatarioTeste = recuperaElementoDestinatario(ctx);
		return elementoDestinatarioTeste.getAttributeValue("email");
	}
	
	private BigDecimal recuperaCodSMTP(ServiceContext ctx) throws Exception {
		Element elementoDestinatario = recuperaElementoDestinatario(ctx);
		return XMLUtils.getAttributeAsBigDecimal(elementoDestinatario, "codsmtp");
	}
	
	/**
	 * Builds one HTML message with a fixed subject and body from the configuration fields, passing
	 * the stored password value as the DAO returns it, and sends it.
	 */
	private void envioTest(String emailDestinoTeste, ConfigEmailUtil.ConfigEMail cfgEmail) throws MGEModelException {
		try {
			EMailSender.MailParam mailParam = new EMailSender.MailParam(
					cfgEmail.getRemetente(), emailDestinoTeste, cfgEmail.getServSMTP(),
					cfgEmail.getUsuEMail(), cfgEmail.getSenhaEMail(),
					"Serviço de SMTP configurado corretamente!","BI Móvel - Teste SMTP",
					cfgEmail.getTypeConnection(), "text/html", null, cfgEmail.getIgnoraCertificado()
			);
			
			EMailSender.sendMail(mailParam);
			
		} catch (AuthenticationFailedException authExcep) {
			authExcep.printStackTrace();
			throw new MGEModelException("Erro ao enviar e-mail.\nNão foi possível realizar a autenticação no servidor smtp. Verifique os dados de conexão.", authExcep);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MGEModelException(MSG_ERRO_AO_ENVIAR_E_MAIL + e.getMessage(), e);
		}
	}
    
    public void setSessionContext(SessionContext ctx) throws EJBException,
            RemoteException {
        sessionContext = ctx;
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }
}
