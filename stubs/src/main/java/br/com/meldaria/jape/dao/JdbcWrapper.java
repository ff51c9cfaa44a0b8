// Stand-in for the platform (not part of the module): jape's JDBC session over a JNDI data source, joining the thread's transaction.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JdbcWrapper {
	private final String dataSource;
	private final boolean juntaTransacao;
	private final List<Statement> comandos = new ArrayList<Statement>();
	private Connection conexao;
	private boolean conexaoPropria;

	/** A wrapper over JNDI java:/dataSource; juntaTransacao: uses the thread's execWithTX connection when there is one. */
	public JdbcWrapper(String dataSource, boolean juntaTransacao) {
		this.dataSource = dataSource;
		this.juntaTransacao = juntaTransacao;
	}

	public static DataSource buscarDataSource(String nome) throws SQLException {
		try {
			DataSource ds = (DataSource) new InitialContext().lookup("java:/" + nome);
			if (ds == null)
				throw new SQLException("Data source java:/" + nome + " não configurado");
			return ds;
		} catch (NamingException e) {
			throw new SQLException("Data source java:/" + nome + " não encontrado (Plataforma.abrir() foi chamado?)", e);
		}
	}

	/** Joins the thread's transaction, else opens a connection of its own (autocommit). */
	public void openSession() throws SQLException {
		if (conexao != null)
			return;
		Connection tx = juntaTransacao ? JapeSession.getConexaoDaTransacao() : null;
		if (tx != null) {
			conexao = tx;
			conexaoPropria = false;
		} else {
			conexao = buscarDataSource(dataSource).getConnection();
			conexaoPropria = true;
		}
	}

	/** Closes the statements made here and the connection if it is its own (not the transaction's). */
	public void closeSession() {
		for (Statement s : comandos) {
			try {
				s.close();
			} catch (SQLException e) {
				// already unusable
			}
		}
		comandos.clear();
		if (conexao != null && conexaoPropria) {
			try {
				conexao.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		conexao = null;
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null)
			jdbc.closeSession();
	}

	/** The session's connection (the session is opened when it is not yet). */
	public Connection getConnection() throws SQLException {
		openSession();
		return conexao;
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql);
		comandos.add(ps);
		return ps;
	}

	/** 0: Oracle (the stand-in's H2 runs in Oracle mode). */
	public int getDialect() {
		return 0;
	}
}
