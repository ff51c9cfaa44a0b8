/*
 * Session bean that flags queued messages for resending. reenviar reads the codFila values from
 * the request's params element, loads the MSDFilaMensagem rows whose CODFILA is among them, and
 * sets REENVIAR to S on each. All of this runs inside one Jape session, which the finally block
 * closes whether the call succeeds or fails.
 */
package br.com.meldaria.msd.model.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AcompanhamentoFilaEmailSPBean implements SessionBean {
    private SessionContext context;

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Resolves the request's codes to queue rows in one finder call, then updates each row in
     * turn.
     */
    public void reenviar(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element dadosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            Collection<BigDecimal> codFilaboletos = XMLUtils.getChildrenContentAsBigDecimalCollection(dadosElement, "codFila");
            // The IN finder binds the whole code collection as argument zero; if no row matches,
            // the loop below does nothing and the call still succeeds.
            Collection<PersistentLocalEntity> fila
                    = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                    new FinderWrapper("MSDFilaMensagem", "$IN{this.CODFILA}IN$ inCollection[0]", new Object[]{codFilaboletos})
            );

            for (PersistentLocalEntity filaMsg : fila) {
                DynamicVO filaMsgVO =  (DynamicVO) filaMsg.getValueObject();
                filaMsgVO.setProperty("REENVIAR", "S");
                // The changed value object is handed back to the entity so the new REENVIAR value
                // is applied to that row.
                filaMsg.setValueObject(filaMsgVO);
            }

        } catch (Exception e) {
            // Any failure, including a missing params element, marks the container transaction
            // rollback-only so flags set on earlier rows are not committed, and is then rethrown
            // as MGEModelException.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }
}
