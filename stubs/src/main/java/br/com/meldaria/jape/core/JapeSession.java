// Stand-in for the platform (not part of the module): jape sessions of a thread and execWithTX, one transaction on one connection joined by jape on that thread.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class JapeSession {
	private static final ThreadLocal<Connection> TRANSACAO = new ThreadLocal<Connection>();
	private static final ThreadLocal<Deque<SessionHandle>> SESSOES = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<Map<String, Object>> SEM_SESSAO = ThreadLocal.withInitial(HashMap::new);

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static SessionHandle open() {
		SessionHandle hnd = new SessionHandle();
		SESSOES.get().push(hnd);
		return hnd;
	}

	public static void close(SessionHandle hnd) {
		if (hnd != null)
			SESSOES.get().remove(hnd);
	}

	/** The connection of the thread's transaction, or null outside execWithTX. */
	public static Connection getConexaoDaTransacao() {
		return TRANSACAO.get();
	}

	/** Properties of the thread's current session (JapeSessionContext). */
	public static Map<String, Object> getPropriedadesDaSessao() {
		SessionHandle hnd = SESSOES.get().peek();
		return hnd == null ? SEM_SESSAO.get() : hnd.propriedades;
	}

	public static class SessionHandle {
		private final Map<String, Object> propriedades = new HashMap<String, Object>();

		/** Nothing to set: every jape call takes a connection of the data source, or the transaction's. */
		public void setReuseJDBCConnection(boolean reuse) {
		}

		/** Nothing to set: the stand-in's sessions have no timeout. */
		public void setCanTimeout(boolean canTimeout) {
		}

		/** Runs the block in one transaction (commit on return, rollback and rethrow on error); joins an ongoing one. */
		public void execWithTX(TXBlock block) throws Exception {
			if (TRANSACAO.get() != null) {
				block.doWithTx();
				return;
			}
			Connection con = JdbcWrapper.buscarDataSource(EntityFacade.DS_PADRAO).getConnection();
			try {
				con.setAutoCommit(false);
				TRANSACAO.set(con);
				try {
					block.doWithTx();
					con.commit();
				} catch (Throwable t) {
					try {
						con.rollback();
					} catch (SQLException e) {
						t.addSuppressed(e);
					}
					throw t;
				}
			} finally {
				TRANSACAO.remove();
				con.close();
			}
		}
	}
}
