/*
 * Resolves scheduled messages: on each per-minute tick, onSchedule compares the current time with
 * the single stored wake-up time and, once it has passed, processarMsg evaluates each due active
 * message's condition and text and saves the result into MSDMensagemResolvida. Each resolved
 * message gets new last and next resolution times, and then atualizaTabelaProxResolucao stores the
 * earliest next time among active messages as the new wake-up time. resolveMensagemParaTeste runs
 * the same path for one message code without touching its schedule. All database work runs inside
 * a JapeSession opened by the public entry point, while processing holds the JobsLock.
 */
package br.com.meldaria.msd.model.jobs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDProximaResolucaoMensagensVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.msd.model.interpreter.MSDInterpreter;
import br.com.meldaria.msd.model.interpreter.MSDInterpreterMsg;
import br.com.meldaria.msd.model.interpreter.RepositorioVariavel;
import br.com.meldaria.msd.model.util.JobsLock;
import br.com.meldaria.msd.model.util.VariavelUtils;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionContext;

public class ConstrutorMsgJobBean implements javax.ejb.SessionBean {

	/**
	 * Sentinel code for processarMsg meaning a normal scheduled run; any other value names one
	 * message to resolve by force.
	 */
	private static final int EXECUTAR_NORMALMENTE = -1;
    /**
     * Milliseconds to wait for the JobsLock: 60 * 1000 = 60 seconds.
     */
    private static final long LOCK_TIMEOUT = 60 * 1000;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#Object()
	 */
	public ConstrutorMsgJobBean() {
		super();
	}
			
	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbActivate()
     *
	 */
    public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
    	
	}

	/**
	 * @see javax.ejb.EnterpriseBean#ejbRemove()
	 */
	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
		
	}
	 

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		
	}
	
	public void ejbCreate() throws javax.ejb.CreateException {
		
	}
	
	/**
	 * Retorna a configuração de schedule para o job. O retorno do método deve seguir o padrão
	 * 'unix cron'. Por exemplo, para retornar um job que execute de 10 em 10 minutos deve-se
	 * retornar a string "*\/10 * * * *".
	 */
	public String getScheduleConfig() throws Exception {

		/* Execução do JOB será a cada minuto conforme configurado. */
		return "* * * * *";
		
	}
	
	/**
	 * Execução normal do job. Será executado seguindo a config retornada pelo método getScheduleConfig().
	 * @throws Exception 
	 */
	public void onSchedule() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Waking is driven by the stored next-resolution time, so most ticks return here
			// without querying messages; the finally block still closes the session.
			long dtAcordar = getDataAcordar();
			long dtAtual = System.currentTimeMillis();
			//Timemillis menor que a data do proxexec
			if(dtAtual < dtAcordar) return;
			// Resolution must run before the wake-up table is refreshed, because it moves each
			// resolved message's PROXRESOL forward and the refresh reads those new values.
			processarMsg(dtAtual,EXECUTAR_NORMALMENTE);
			atualizaTabelaProxResolucao(dtAtual);
		} catch (Exception e) {
			// Failures are only printed, so the scheduler sees a normal return.
			e.printStackTrace();
		} finally{
			JapeSession.close(hnd);		
		}

	}
	
	
	public BigDecimal resolveMensagemParaTeste(int codMsg) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			RepositorioVariavel repositorio = new RepositorioVariavel();
			MSDInterpreter interp = new MSDInterpreter();
			MSDInterpreterMsg iMsg = new MSDInterpreterMsg(interp);
			iMsg.setRepositorioVariavel(repositorio);
			interp.setRepositorioVariavel(repositorio);
			// A code other than -1 makes processarMsg find the message by CODMSG alone, even if
			// inactive, and leave its schedule unchanged.
			String retorno = processarMsg(System.currentTimeMillis(),codMsg);
			
			if (retorno != null) {
				// processarMsg returns the last per-message error text, which reaches the tester
				// as the exception message.
				throw new Exception(retorno);
			}

			return new BigDecimal(codMsg);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {

		
	}

	/**
	 * Gives each message whose PROXRESOL is null or already past a fresh next time computed from
	 * its CFGDTRESOL setting, writing it back through the entity.
	 */
	private void atualizaProxExecucaoNulos(long proxExecucao) throws Exception {
		PersistentLocalEntity entidade = null;
		FinderWrapper finder = new FinderWrapper("MSDMensagem", "this.PROXRESOL is NULL or this.PROXRESOL < ?",new Timestamp(System.currentTimeMillis()));
		Collection mensagens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		MSDMensagemVO msgVO = null;
		Iterator iter = mensagens.iterator();
		//Atualiza proxexec de mensagens com o proxexecucao NULL na configuração
		while (iter.hasNext()) {
			entidade = (PersistentLocalEntity) iter.next();
			msgVO = ((DynamicVO)entidade.getValueObject()).wrapInterface(MSDMensagemVO.class);
			msgVO.setPROXRESOL(VariavelUtils.nextDtResolucao(msgVO.getCFGDTRESOL()));
			entidade.setValueObject(msgVO);
		}
	}
	
	
	
	private void atualizaTabelaProxResolucao(long dtUltimaResol) throws Exception {
		Timestamp ultResol = new Timestamp(dtUltimaResol);
		
		//Busca a próxima resolução entre as mensagens ativas
		FinderWrapper finder = new FinderWrapper("MSDMensagem", "this.ATIVA = ?", new Object[]{"S"});
		finder.setOrderBy("this.PROXRESOL");
		Collection mensagens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		Timestamp tmProxRes = null;
		
		if(!mensagens.isEmpty()) {
			PersistentLocalEntity mensagemEntity = (PersistentLocalEntity) mensagens.iterator().next();
			DynamicVO mensagemVO = (DynamicVO) mensagemEntity.getValueObject(); 
			tmProxRes = mensagemVO.asTimestamp("PROXRESOL");
		}
		
		//Não deixar o horário de resolução nulo.
		if(tmProxRes == null) tmProxRes = ultResol;
		
		//atualiza Tabela de Proxima Resolucao
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// An empty criterion removes every row, so the table then holds only the row inserted
		// next, which getDataAcordar reads as the wake-up time.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucaoMensagens", ""));
		//Insere a nova
		DynamicVO proximaResolucaoVO = dwfEntityFacade.getDefaultValueObjectInstance("MSDProximaResolucaoMensagens");
		proximaResolucaoVO.setProperty("PROXRESOL", tmProxRes);
		dwfEntityFacade.createEntity("MSDProximaResolucaoMensagens", proximaResolucaoVO);
	}
	
	/**
	 * Returns null when the interpreter yields no text, which processarMsg reports as an
	 * unresolved message.
	 */
	private EntityVO atualizarMsg(MSDMensagemVO msgVO, MSDInterpreterMsg iMsg, boolean execucaoForcada) throws Exception {
		PersistentLocalEntity entidade = null;
		HashMap prop = new HashMap();
		// CODMSG is also the primary key of MSDMensagemResolvida, so each message has at most one
		// resolved row.
		prop.put("CODMSG", msgVO.getCODMSG());
		
		String msg = iMsg.eval(new String(msgVO.getMENSAGEM()));
		if (msg == null) {
			return null;
		}
		
		prop.put("MENSAGEM", msg.toCharArray());
		// NOVA is set to 1 on every resolution, for both an updated and a newly created row.
		prop.put("NOVA", new BigDecimal(1));
		
		try {
			entidade = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("MSDMensagemResolvida", msgVO.getCODMSG());
			EntityVO vo = entidade.getValueObject();
			ValueObjectManager.getSingleton().updateValueObject((DynamicVO)vo, prop);
			entidade.setValueObject(vo);
		} catch (FinderException e) {
			ValueObjectManager voManager = ValueObjectManager.getSingleton();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			EntityVO novaEntidade = entityFacade.getDefaultValueObjectInstance("MSDMensagemResolvida");
			voManager.updateValueObject((DynamicVO)novaEntidade, prop);
			entidade = entityFacade.createEntity("MSDMensagemResolvida",novaEntidade);
		}
		
		//atualiza proxresol e ultresol na tabela MSDMensagem
		if (!execucaoForcada) {
			// Only scheduled runs move the schedule: the session property is set first, then
			// ULTRESOL becomes now and PROXRESOL the next time from CFGDTRESOL.
			JapeSessionContext.putProperty("atualizacao.resolucao", Boolean.TRUE);
			PersistentLocalEntity msgEntity = null;
			msgEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("MSDMensagem",msgVO.getCODMSG());
			msgVO.setULTRESOL(new Timestamp(System.currentTimeMillis()));
			msgVO.setPROXRESOL(VariavelUtils.nextDtResolucao(msgVO.getCFGDTRESOL()));
			msgEntity.setValueObject(msgVO);
		}
		
		return entidade.getValueObject();
	}
	
	/**
	 * Reads the stored wake-up time; a failed query or an empty table returns the current time, so
	 * onSchedule goes on to process.
	 */
	private long getDataAcordar() {
		FinderWrapper finder = new FinderWrapper("MSDProximaResolucaoMensagens", "");
		Collection proxExec = null;
		try {
			proxExec = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder,MSDProximaResolucaoMensagensVO.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(proxExec == null) return System.currentTimeMillis();
		Iterator iter = proxExec.iterator();
		
		if(iter.hasNext()) {
			MSDProximaResolucaoMensagensVO proxResVO = (MSDProximaResolucaoMensagensVO)iter.next();
			return proxResVO.getPROXRESOL().getTime();
		}
		return System.currentTimeMillis();
	}
	
	/**
	 * Returns null when every examined message resolved, otherwise the error text of the last
	 * message that failed; a later success does not clear it.
	 */
	private String processarMsg(long proxExecucao, int codMsg) throws Exception {
		ResourceLock.LockHandle lkHnd = null;
		JdbcWrapper jdbcWrapper = null;
		boolean execucaoForcada = codMsg != EXECUTAR_NORMALMENTE;
		
		String erro = null;
	
		try{
			// Serialises scheduled and test runs under the JobsLock class name, waiting up to
			// LOCK_TIMEOUT.
			lkHnd = ResourceLock.getLock(JobsLock.class.getName(), LOCK_TIMEOUT);	
			FinderWrapper finder;
			
			if (!execucaoForcada) {
				// Due means PROXRESOL at or before the run time or never set, so active messages
				// without a PROXRESOL are picked up on the next run.
				finder = new FinderWrapper(
						"MSDMensagem",
						"(this.PROXRESOL <= ? OR this.PROXRESOL is NULL) and this.ATIVA = ?",
						new Object[] { new Timestamp(proxExecucao), "S" });
			} else {
				// Forced runs select by code only, ignoring ATIVA and PROXRESOL.
				finder = new FinderWrapper("MSDMensagem","codmsg = ?", 
						new Object[] { BigDecimal.valueOf(codMsg) });
			}
			
			finder.setMaxResults(-1);
			Collection mensagens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder,MSDMensagemVO.class);
				
			RepositorioVariavel repositorio = new RepositorioVariavel();
			MSDInterpreter interp = new MSDInterpreter();
			MSDInterpreterMsg iMsg = new MSDInterpreterMsg(interp);
			iMsg.setRepositorioVariavel(repositorio);
			interp.setRepositorioVariavel(repositorio);
			// One JDBC session serves every condition the interpreter evaluates in this run and is
			// closed in the finally block.
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			interp.setJdbcWrapper(jdbcWrapper);
			EntityVO entidade = null;
			MSDMensagemVO msgVO = null;
			BigDecimal codMsgParam = BigDecimal.valueOf(codMsg);
			Iterator iter = mensagens.iterator();
			
			while (iter.hasNext()) {
				msgVO = (MSDMensagemVO) iter.next();
				try {
					// An inactive message is still processed when its code is the one requested;
					// with the -1 sentinel no code matches, so inactive ones are skipped.
					if (!"S".equals(msgVO.getATIVA())) {
						if (!codMsgParam.equals(msgVO.getCODMSG())) {
							continue;
						}
					}
					
					// A blank condition counts as no condition, so the message goes straight to
					// resolution.
					String condicao = msgVO.getCONDICAO() == null ? null : StringUtils.getEmptyAsNull(new String(msgVO.getCONDICAO()));
	
					if (condicao != null) {
						Object resultado = interp.buildScriptExpression(condicao, false).evaluate();
						// Only an exact Boolean.TRUE passes; false, null or a non-Boolean result
						// skips the message without recording an error.
						if (!Boolean.TRUE.equals(resultado)) {
							continue;
						}
					}
	
					// A missing or blank message text throws, landing in the catch below as a
					// recorded error.
					if (msgVO.getMENSAGEM() == null || StringUtils.getEmptyAsNull(new String(msgVO.getMENSAGEM())) == null) {
						throw new Exception("Expressão da mensagem não foi informada.");
					}
					
					entidade = atualizarMsg(msgVO, iMsg, execucaoForcada);
	
					if (entidade == null) {
						erro = "Não foi possível resolver a mensagem.";
					}
			
				} catch (Exception e) {
					// Per-message failures are recorded, logged, and the loop continues with the
					// next message.
					erro = "Não foi possível resolver a mensagem. " + (e.getMessage() == null ? "" : e.getMessage()); 					
					System.out.println("[ConstrutorMsgJob] Mensagem " + msgVO.getCODMSG() + ": " + erro);
        		}
			}
						
		}finally{	
			// Released even on failure so the next run is not blocked by a held lock.
			if(lkHnd != null) lkHnd.release();
			if(jdbcWrapper != null) jdbcWrapper.closeSession();
		}
		
		return erro;
	}

}
