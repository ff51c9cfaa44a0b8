// Stand-in for the platform (not part of the module): jape's query helper over a JdbcWrapper, handed to the scripts as "sql".
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class EasySQL {
	private final JdbcWrapper jdbc;
	private int maxRows;

	public EasySQL(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
}
