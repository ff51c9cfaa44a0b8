/*
 * Gives every test one in-memory H2 database that outlives single connections because of
 * DB_CLOSE_DELAY=-1. Each helper reopens the platform on that same URL and then borrows a fresh
 * connection from the platform's data source. executar runs statements whose results are ignored,
 * linhas reads a query into rows, and valor returns the first cell of that result.
 */
package br.com.meldaria.msd;

import br.com.meldaria.plataforma.Plataforma;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The tests' database: the platform opened on an in-memory H2, and plain SQL over it. */
public final class BancoTeste {

	private BancoTeste() {
	}

	public static void abrir() {
		// Each helper below calls this first, so any helper can be the first call a test makes
		// without opening the platform itself.
		Plataforma.abrir("jdbc:h2:mem:msdteste;DB_CLOSE_DELAY=-1");
	}

	public static void executar(String... comandos) throws SQLException {
		abrir();
		try (Connection con = Plataforma.getDataSource().getConnection(); Statement stm = con.createStatement()) {
			for (String comando : comandos)
				stm.execute(comando);
		}
	}

	/**
	 * Parameters bind by position from index 1. Each row becomes a LinkedHashMap keyed by column
	 * label, so toString lists columns in query order. The tests compare that text directly, e.g.
	 * "[{REENVIAR=S}, {REENVIAR=N}]".
	 */
	public static List<Map<String, Object>> linhas(String sql, Object... parametros) throws SQLException {
		abrir();
		try (Connection con = Plataforma.getDataSource().getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++)
				pstm.setObject(i + 1, parametros[i]);
			List<Map<String, Object>> linhas = new ArrayList<>();
			try (ResultSet rset = pstm.executeQuery()) {
				while (rset.next()) {
					Map<String, Object> linha = new LinkedHashMap<>();
					for (int c = 1; c <= rset.getMetaData().getColumnCount(); c++)
						linha.put(rset.getMetaData().getColumnLabel(c), rset.getObject(c));
					linhas.add(linha);
				}
			}
			return linhas;
		}
	}

	public static Object valor(String sql, Object... parametros) throws SQLException {
		List<Map<String, Object>> linhas = linhas(sql, parametros);
		// Returns null both when the query gives no rows and when the first cell is SQL NULL. The
		// first cell is taken from the LinkedHashMap's insertion order.
		return linhas.isEmpty() ? null : linhas.get(0).values().iterator().next();
	}
}
