/*
 * Session bean for SMS settings, stored as a colon-separated string whose first field is S for an
 * SMS server or M for a local modem. getConfig and mandarMensagem read parameter
 * msd.config.modem.sms, split it on colons, and branch on that first field. saveConfig builds the
 * same layout from the request and writes it as MSDSMSPROP. Each method opens a Jape session and
 * closes it in finally.
 */
package br.com.meldaria.msd.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.senders.SMSSender;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.sms.client.SMSClient;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class SmsConfigSPBean implements SessionBean {
    private SessionContext context;

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Writes fields to the response only when the parameter exists and splits into three or four
     * parts. For example, "S:host:9000" yields TIPO, SERVIDOR and PORTA, while "M:COM3:9600"
     * yields TIPO, PORTACOM, BAUDRATE and an empty PIN.
     */
    public void getConfig(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            String configServidor = null;
            configServidor = (String)ParameterUtils.getParameter("msd.config.modem.sms");
            if (configServidor != null) {
                String[] paramsServidor = configServidor.split(":");
                if (paramsServidor.length == 3 || paramsServidor.length == 4) {
                    if (paramsServidor[0].equals("S")) {
                        XMLUtils.addContentElement(ctx.getBodyElement(), "TIPO", paramsServidor[0]);
                        XMLUtils.addContentElement(ctx.getBodyElement(), "SERVIDOR", paramsServidor[1]);
                        XMLUtils.addContentElement(ctx.getBodyElement(), "PORTA", paramsServidor[2]);
                    } else if (paramsServidor[0].equals("M")) {
                        XMLUtils.addContentElement(ctx.getBodyElement(), "TIPO", paramsServidor[0]);
                        XMLUtils.addContentElement(ctx.getBodyElement(), "PORTACOM", paramsServidor[1]);
                        XMLUtils.addContentElement(ctx.getBodyElement(), "BAUDRATE", paramsServidor[2]);
                        XMLUtils.addContentElement(ctx.getBodyElement(), "PIN", paramsServidor.length > 3 ? paramsServidor[3] : null);
                    } else {
                        XMLUtils.addContentElement(ctx.getBodyElement(), "NAOENCONTRADO", "naoEncontrado");
                    }
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Sends a fixed test text to the required celular attribute and reports the boolean result as
     * STATUS. Unlike getConfig it does not check the part count, so a string with fewer than three
     * parts fails with an index error that is rethrown as MGEModelException.
     */
    public void mandarMensagem(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element elementcel = XMLUtils.getRequiredChild(ctx.getRequestBody(), "smsCelular");
            String celular = XMLUtils.getRequiredAttributeAsString(elementcel, "celular");
            String configServidor = (String)ParameterUtils.getParameter("msd.config.modem.sms");
            if (configServidor != null) {
                String[] paramsServidor = configServidor.split(":");
                if (paramsServidor[0].equals("M")) {
                    String port = paramsServidor[1];
                    // A non-numeric baud rate raises NumberFormatException, which the outer catch
                    // rethrows as MGEModelException.
                    int baudRateValue = Integer.parseInt(paramsServidor[2]);
                    // The SIM PIN is optional and is null when the string has only three parts.
                    String simPin = paramsServidor.length > 3 ? paramsServidor[3] : null;
                    boolean status = SMSSender.send(celular, "BI Movel - Servidor de SMS executando corretamente!", port, baudRateValue, simPin);
                    XMLUtils.addContentElement(ctx.getBodyElement(), "STATUS", status);
                } else if (paramsServidor[0].equals("S")) {
                    String servidor = paramsServidor[1];
                    int porta = Integer.parseInt(paramsServidor[2]);
                    // open is followed by getCurrent to fetch the client it made; the inner
                    // finally closes that client even if send throws.
                    SMSClient.open(servidor, porta);
                    SMSClient smsClient = SMSClient.getCurrent();
                    boolean status;
                    try {
                        status = smsClient.send(celular, "BI Movel - Servidor de SMS executando corretamente!");
                    } finally {
                        smsClient.close();
                    }
                    // STATUS is written only after the client has closed without error; an unknown
                    // type writes nothing.
                    XMLUtils.addContentElement(ctx.getBodyElement(), "STATUS", status);
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Validates the request by type and builds the stored string. "S" needs servidorSms and
     * portaServ; "M" needs portaCom and baudRate, plus an optional pin. Any other type is
     * rejected.
     */
    public void saveConfig(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Map parametros = new HashMap();
            Element elemDadosSmsModem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosSMSmodem");
            String tipo = XMLUtils.getRequiredAttributeAsString(elemDadosSmsModem, "tipo");
            if (tipo.equals("S")) {
                String servidor = XMLUtils.getAttributeAsString(elemDadosSmsModem, "servidorSms");
                String porta = XMLUtils.getAttributeAsString(elemDadosSmsModem, "portaServ");
                if (servidor == null || porta == null) {
                    throw new Exception("O endereço do servidor de SMS e a porta de acesso são obrigatórios.");
                }

                parametros.put("MSDSMSPROP", tipo + ":" + servidor + ":" + porta);
            } else {
                if (!tipo.equals("M")) {
                    throw new Exception("Tipo de conexão desconhecido: " + tipo);
                }

                String portaCom = XMLUtils.getAttributeAsString(elemDadosSmsModem, "portaCom");
                String baudRate = XMLUtils.getAttributeAsString(elemDadosSmsModem, "baudRate");
                String pin = XMLUtils.getAttributeAsString(elemDadosSmsModem, "pin");
                if (portaCom == null || baudRate == null) {
                    throw new Exception("A porta de lógica de acesso e o baud rate são obrigatórios.");
                }

                // With no pin the fourth field is left out entirely. For example, portaCom COM3
                // and baudRate 9600 give "M:COM3:9600", and pin 1234 gives "M:COM3:9600:1234".
                parametros.put("MSDSMSPROP", tipo + ":" + portaCom + ":" + baudRate + (pin == null ? "" : ":" + pin));
            }

            // Saves the single MSDSMSPROP entry as a global parameter under the mge.core module.
            ParameterUtils.updateGlobalParameterValues(parametros, "mge.core");
        } catch (Exception e) {
            // Validation errors reach this point too, so a rejected request also marks the
            // transaction rollback-only before it is rethrown.
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
