/*
 * Builds the outgoing message queue on a schedule. onSchedule refreshes the interval in the static
 * ClockState and calls preparaFilaEnvio only once that many minutes have passed since the stored
 * clock. preparaFilaEnvio holds the JobsLock resource lock. It first maps each active recipient
 * reached through a profile to the new resolved messages it may receive, then writes
 * MSDFilaMensagem rows for each pair in its own transaction, and last sets NOVA to zero on the
 * resolved messages it selected. getEnvUltimo decides whether an existing pending row is updated
 * instead of a new one inserted.
 */
package br.com.meldaria.msd.model.jobs;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDDestinatarioMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDDestinatarioPerfilVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDDestinatarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDMensagemPerfilVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDMensagemResolvidaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDPerfilVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.msd.model.util.ClockState;
import br.com.meldaria.msd.model.util.CommonMethods;
import br.com.meldaria.msd.model.util.JobsLock;

import com.meldaria.util.ResourceLock;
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
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GerenciadorFilaJobBean implements SessionBean {
	private SessionContext ctx;

	/**
	 * Minimum minutes between two sends of one message to one recipient; it is the only value the
	 * interval check in the recipient loop uses.
	 */
	private static final int INTERVALO_MINIMO = 30;
	/**
	 * Timeout passed to ResourceLock.getLock when taking the JobsLock lock.
	 */
	private static final long LOCK_TIMEOUT = 60000;
	/**
	 * Static, so the last run time and the interval read from TSIPAR are shared by every instance
	 * of this bean in the class loader, not kept per session.
	 */
	private static ClockState clockState;
	
	static {
		clockState = new ClockState();
	}

	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public String getScheduleConfig() throws Exception {
		return "* * * * *";
	}

	/**
	 * The interval is re-read from the MSDINTAGENDADOR row of TSIPAR on each call. If the row is
	 * missing, or its text is not an integer (parseInt throws and the catch prints it), ClockState
	 * keeps its previous interval and the run goes on.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			
			JdbcWrapper jdbcWrapper = null;
			
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDINTAGENDADOR'");
				ResultSet rset = pstm.executeQuery();
				
				if (rset.next()) {
					clockState.setIntervaloAgendador(Integer.parseInt(rset.getString(1)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}
			
			Timestamp clockAtual = new Timestamp(System.currentTimeMillis());
			
			// Example: with interval 5 and stored clock 10:00, a call at 10:04 gives 4 and does
			// nothing, while one at 10:05 gives 5, moves the clock to 10:05 and builds the queue.
			// The clock moves before preparaFilaEnvio, so the next run waits a full interval
			// whatever that call does.
			if (TimeUtils.getDifferenceInMinutes(clockState.getClockTimestamp(), new Timestamp(System.currentTimeMillis())) >= clockState.getIntervaloAgendador()) {
				clockState.setClock(clockAtual);
				preparaFilaEnvio();
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Returns "S" as soon as one of the recipient's profiles has ENVULT "S" and is linked to msgVO
	 * through MSDMensagemPerfil, compared by CODMSG. Otherwise it returns "N", including when the
	 * recipient has no profiles. It runs one query for the recipient plus one per profile.
	 */
	private String getEnvUltimo(MSDDestinatarioVO conVO, MSDMensagemVO msgVO) throws Exception {
		Collection colConPer = null;
		FinderWrapper conPerFinder = new FinderWrapper("MSDDestinatarioPerfil","this.CODCON = ?",conVO.getCODCON());
		colConPer = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(conPerFinder,MSDDestinatarioPerfilVO.class);

		Iterator iter = colConPer.iterator();
		while (iter.hasNext()) {
			MSDDestinatarioPerfilVO conPerVO = (MSDDestinatarioPerfilVO) iter.next();
			MSDPerfilVO perfilVO = conPerVO.getMSDPerfil().wrapInterface(MSDPerfilVO.class);

			Collection colMsgPer = null;
			FinderWrapper msgPerFinder = new FinderWrapper("MSDMensagemPerfil","this.CODPER = ?",perfilVO.getCODPER());
			colMsgPer = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(msgPerFinder,MSDMensagemPerfilVO.class);

			Iterator iter2 = colMsgPer.iterator();
			while (iter2.hasNext()) {
				MSDMensagemPerfilVO msgPerVO = (MSDMensagemPerfilVO) iter2.next();
				MSDMensagemVO menVO = msgPerVO.getMSDMensagem().wrapInterface(MSDMensagemVO.class);
				if (menVO.getCODMSG().equals(msgVO.getCODMSG()) && "S".equals(perfilVO.getENVULT())) {
					return "S";
				}
			}
		}
		return "N";
	}
	
	/**
	 * mapConVOCollectionMsgVO maps each recipient VO to the messages to queue for it, and
	 * msgsUtilizadas holds each CODMSG chosen for at least one recipient. Exceptions from the body
	 * are printed, not thrown to onSchedule.
	 */
	private void preparaFilaEnvio() {
		Map mapConVOCollectionMsgVO = new HashMap();
		Collection msgsUtilizadas = new ArrayList();
		
		ResourceLock.LockHandle lkHnd = null;
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			
			// The lock is named after JobsLock, so other code taking that name waits for this run;
			// the finally block releases it, before closing the session, only if it was obtained.
			lkHnd = ResourceLock.getLock(JobsLock.class.getName(), LOCK_TIMEOUT);
			FinderWrapper finder = new FinderWrapper("MSDPerfil","");
			Collection perfis = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder,MSDPerfilVO.class);

			// Only resolved messages with NOVA = 1 are eligible; mapCodMsgResVO indexes them by
			// CODMSG for the checks below and for the final update.
			finder = new FinderWrapper("MSDMensagemResolvida","this.NOVA = ?", new BigDecimal(1));
			Collection msgRes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDMensagemResolvidaVO.class);

			Map mapCodMsgResVO = new HashMap();

			Iterator iter = msgRes.iterator();
			while (iter.hasNext()) {
				MSDMensagemResolvidaVO msgResVO = (MSDMensagemResolvidaVO) iter.next();
				mapCodMsgResVO.put(msgResVO.getCODMSG(), msgResVO);
			}

			Iterator iter1 = perfis.iterator();
			while (iter1.hasNext()) {
				Collection tempMsg = new ArrayList();
				Collection tempCon = new ArrayList();

				MSDPerfilVO perfil = (MSDPerfilVO) iter1.next();
				Collection msgPerf = null;

				FinderWrapper msgPerfilFinder = new FinderWrapper("MSDMensagemPerfil","this.CODPER = ?",perfil.getCODPER());
				msgPerf = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(msgPerfilFinder, MSDMensagemPerfilVO.class);

				Iterator ite2 = msgPerf.iterator();
				while (ite2.hasNext()) {
					MSDMensagemPerfilVO mpVO = (MSDMensagemPerfilVO) ite2.next();
					MSDMensagemVO mensagem = mpVO.getMSDMensagem().wrapInterface(MSDMensagemVO.class);
					tempMsg.add(mensagem);
				}
				// A profile with USAQUERYLISTA "S" and a non-null QUERYLISTADEST takes its
				// recipients from that text, embedded as the CODCON IN (...) subquery and limited
				// to ATIVO = 'S'. If the text is empty, the profile gets no recipients and does
				// not fall back to its MSDDestinatarioPerfil links.
				if(("S".equals(perfil.getUSAQUERYLISTA()) && perfil.getQUERYLISTADEST() != null)){
					String queryLista = new String(perfil.getQUERYLISTADEST());
					if(!StringUtils.isEmpty(queryLista)) {
						queryLista = "this.ATIVO = 'S' AND this.CODCON IN ("+queryLista+")";
						Collection<MSDDestinatarioVO> destinatariosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("MSDDestinatario",queryLista),MSDDestinatarioVO.class);
						tempCon.addAll(destinatariosVO);
					}
				}else{
					Collection conPerf = null;
					FinderWrapper conPerfilFinder = new FinderWrapper("MSDDestinatarioPerfil","this.CODPER = ? AND MSDDestinatario->ATIVO = 'S'",perfil.getCODPER());
					conPerf = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(conPerfilFinder, MSDDestinatarioPerfilVO.class);
					Iterator ite21 = conPerf.iterator();
					while (ite21.hasNext()) {
						MSDDestinatarioPerfilVO cpVO = (MSDDestinatarioPerfilVO) ite21.next();
						MSDDestinatarioVO consumidor = cpVO.getMSDDestinatario().wrapInterface(MSDDestinatarioVO.class);
						tempCon.add(consumidor);
					}
				}
				
				Collection destMsg = null;
				// Every MSDDestinatarioMensagem row is read again for each profile; a row holds
				// the last send time (ULTENVIO) of one message to one recipient.
				FinderWrapper destMsgFinder = new FinderWrapper("MSDDestinatarioMensagem","");
				destMsg = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(destMsgFinder, MSDDestinatarioMensagemVO.class);

				Iterator iterator = tempCon.iterator();
				while (iterator.hasNext()) {
					MSDDestinatarioVO conVO = (MSDDestinatarioVO) iterator.next();

					Collection msgs = null;

					// A recipient already met under an earlier profile keeps adding to the same
					// list, and the contains check below keeps a message reached through two
					// profiles from being listed twice; both depend on equals of the VO classes.
					if (mapConVOCollectionMsgVO.containsKey(conVO)) {
						msgs = (Collection) mapConVOCollectionMsgVO.get(conVO);
					} else {
						msgs = new ArrayList();
					}

					Iterator iterator2 = tempMsg.iterator();
					while (iterator2.hasNext()) {
						MSDMensagemVO menVO = (MSDMensagemVO) iterator2.next();

						if (!msgs.contains(menVO)) {

							int intMin = INTERVALO_MINIMO;
							int intMinMsg = INTERVALO_MINIMO;
							// -1 marks that no send record exists for this pair; since both values
							// equal INTERVALO_MINIMO, intMin stays 30.
							int ultEnv = -1;
							
							if (intMinMsg < intMin)
								intMin = intMinMsg;

							Iterator iterator3 = destMsg.iterator();
							while (iterator3.hasNext()) {
								MSDDestinatarioMensagemVO destMsgVO = (MSDDestinatarioMensagemVO) iterator3.next();

								if (destMsgVO.getCODMSG().equals(menVO.getCODMSG()) && destMsgVO.getCODCON().equals(conVO.getCODCON())) {
									ultEnv = TimeUtils.getTimeInMinutes(destMsgVO.getULTENVIO());
									break;
								}
							}

							// A message never sent to this recipient is listed only if it is a new
							// resolved message.
							if (ultEnv < 0) {
								if (mapCodMsgResVO.containsKey(menVO.getCODMSG())) {
									msgs.add(menVO);
									if (!msgsUtilizadas.contains(menVO.getCODMSG())) {
										msgsUtilizadas.add(menVO.getCODMSG());
									}
								}
							} else {
								// Example: if getTimeInMinutes gives 1000 for the last send and
								// 1025 for now, 25 < 30 and the message is skipped; at 1030 it is
								// listed, again only if it is a new resolved message.
								if ((TimeUtils.getTimeInMinutes(new Timestamp(System.currentTimeMillis())) - ultEnv >= intMin)) {
									if (mapCodMsgResVO.containsKey(menVO.getCODMSG())) {
										msgs.add(menVO);
										if (!msgsUtilizadas.contains(menVO.getCODMSG())) {
											msgsUtilizadas.add(menVO.getCODMSG());
										}
									}
								}
							}
						}
					}
					// Stored even when empty, so the recipient is still visited in the write
					// phase.
					mapConVOCollectionMsgVO.put(conVO, msgs);
				}
			}



			Iterator iter2 = mapConVOCollectionMsgVO.entrySet().iterator();
			while (iter2.hasNext()) {
				Map.Entry conVOCollectionMsgVO = (Map.Entry) iter2.next();
				final MSDDestinatarioVO conVO = (MSDDestinatarioVO) conVOCollectionMsgVO.getKey();

				Collection mensagensVO = (Collection) conVOCollectionMsgVO.getValue();
				// Values bind in order: CODCON first, then the four pending statuses that fill the
				// IN list.
				Collection condicoes = new ArrayList();
				condicoes.add(conVO.getCODCON());
				condicoes.add("Pendente");
				condicoes.add("Pendente: Erro");
				condicoes.add("Pendente: Erro e-mail");
				condicoes.add("Pendente: Erro SMS");
				
				FinderWrapper msgFilaMsgFinder =new FinderWrapper("MSDFilaMensagem", "this.CODCON = ? AND (this.STATUS in (?, ?, ?, ?))",condicoes.toArray());
				final ArrayList msgsFila = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(msgFilaMsgFinder, MSDFilaMensagemVO.class);
				final ArrayList msgsVO = new ArrayList();
				
				
				Iterator iter21 = msgsFila.iterator();
				
				while(iter21.hasNext()){
					MSDFilaMensagemVO filaMsgVO = (MSDFilaMensagemVO)iter21.next();
					// Queue rows with no CODMSG add null to msgsVO, so its indexes stay those of msgsFila.
					if (filaMsgVO.getCODMSG() != null)
					{
						msgsVO.add(filaMsgVO.getMSDMensagem().wrapInterface(MSDMensagemVO.class));
					}	
					else
						msgsVO.add(null);
				}
				
				Iterator iter22 = mensagensVO.iterator();
				
				while (iter22.hasNext()) {
					final MSDMensagemVO menVO = (MSDMensagemVO) iter22.next();

					try {
						// Each message gets its own transaction; a failure is printed and the loop
						// goes on.
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								// When a pending row exists for this message and getEnvUltimo
								// gives "S", that row is updated with a new DTENTRADA and its
								// current STATUS. Otherwise, including when no such row exists, a
								// new "Pendente" row is inserted.
								if (msgsVO.contains(menVO)) {
									if ("S".equals(getEnvUltimo(conVO,menVO))) {
										Map prop = new HashMap();
										// indexOf gives the first match, so with several pending
										// rows for one message only the earliest in msgsFila is
										// updated.
										int index = msgsVO.indexOf(menVO);
										MSDFilaMensagemVO fmVO = (MSDFilaMensagemVO)msgsFila.get(index);
										
										prop.put("CODFILA", fmVO.getCODFILA());
										prop.put("CODMSG", menVO.getCODMSG());
										prop.put("DTENTRADA", new Timestamp(System.currentTimeMillis()));
										prop.put("STATUS", fmVO.getSTATUS());
										prop.put("CODCON", conVO.getCODCON());
										prop.put("TIPOENVIO", menVO.getINDICACAO());
										prop.put("CODSMTP", menVO.getCODSMTP());
										
										CommonMethods.alterarEntidade(prop,MSDFilaMensagemVO.class,"MSDFilaMensagem","CODFILA");
									}else{
										Map prop = new HashMap();
										prop.put("CODMSG", menVO.getCODMSG());
										prop.put("DTENTRADA", new Timestamp(System.currentTimeMillis()));
										prop.put("STATUS", "Pendente");
										prop.put("CODCON", conVO.getCODCON());
										prop.put("TIPOENVIO", menVO.getINDICACAO());
										prop.put("CODSMTP", menVO.getCODSMTP());				
										
										CommonMethods.incluirEntidade(prop,MSDFilaMensagemVO.class,"MSDFilaMensagem");
									}
								}else{
									Map prop = new HashMap();
									prop.put("CODMSG", menVO.getCODMSG());
									prop.put("DTENTRADA", new Timestamp(System.currentTimeMillis()));
									prop.put("STATUS", "Pendente");
									prop.put("CODCON", conVO.getCODCON());
									prop.put("TIPOENVIO", menVO.getINDICACAO());
									prop.put("CODSMTP", menVO.getCODSMTP());
									
									CommonMethods.incluirEntidade(prop,MSDFilaMensagemVO.class,"MSDFilaMensagem");
								}
							}
						});
					} catch (Exception e) {
						System.out.println("[GerenciadorFilaJobBean] N\u00e3o foi poss\u00edvel inserir a mensagem " + menVO.getCODMSG() + " na fila de envio.");
						e.printStackTrace();
					}
				}
			}


			// Each code is a key of mapCodMsgResVO, so the lookup finds a VO. Setting NOVA to 0
			// keeps the message out of later runs, and each update has its own transaction whose
			// failure is only printed.
			Iterator iter3 = msgsUtilizadas.iterator();
			while (iter3.hasNext()) {
				BigDecimal codigo = (BigDecimal) iter3.next();

				MSDMensagemResolvidaVO menResVO = (MSDMensagemResolvidaVO) mapCodMsgResVO.get(codigo);

				Map prop = new HashMap();
				prop.put("CODMSG", menResVO.getCODMSG());
				prop.put("MENSAGEM", menResVO.getMENSAGEM());
				prop.put("DTALTER", new Timestamp(System.currentTimeMillis()));

				prop.put("NOVA", BigDecimal.ZERO);

				try {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							CommonMethods.alterarEntidade(prop,MSDMensagemResolvidaVO.class,"MSDMensagemResolvida","CODMSG");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (lkHnd != null)
				lkHnd.release();

			JapeSession.close(hnd);
		}
	}
}
