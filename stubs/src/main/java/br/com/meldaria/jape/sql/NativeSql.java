// Stand-in for the platform (not part of the module): SQL text built in a buffer and run through a JdbcWrapper.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NativeSql {
	private final JdbcWrapper jdbc;
	private final StringBuffer sql = new StringBuffer();

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql appendSql(String texto) {
		sql.append(texto);
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sql;
	}

	/** Runs the buffer's query on the wrapper's session (its statement is closed with the session). */
	public ResultSet executeQuery() throws SQLException {
		return jdbc.getPreparedStatement(sql.toString()).executeQuery();
	}
}
