// Stand-in for the platform (not part of the module): jape's entity dictionary (entity -> table from the entidades.properties files, columns and key from the database) and value conversions.
package br.com.meldaria.jape;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Dicionario {
	private static final String[] ARQUIVOS = { "msd/entidades.properties", "plataforma/entidades.properties" };
	private static final Map<String, String> TABELAS = new ConcurrentHashMap<String, String>();
	private static final Map<String, Meta> METAS = new ConcurrentHashMap<String, Meta>();
	private static volatile boolean carregado;

	private Dicionario() {
	}

	/** Table, columns (name -> java.sql.Types, in table order) and key columns (in key order) of an entity. */
	public static final class Meta {
		public final String entidade;
		public final String tabela;
		public final Map<String, Integer> colunas;
		public final List<String> chaves;

		Meta(String entidade, String tabela, Map<String, Integer> colunas, List<String> chaves) {
			this.entidade = entidade;
			this.tabela = tabela;
			this.colunas = Collections.unmodifiableMap(colunas);
			this.chaves = Collections.unmodifiableList(chaves);
		}
	}

	/** (Re)loads the entity -> table lists of the module and of the platform from the classpath. */
	public static synchronized void carregar() {
		TABELAS.clear();
		METAS.clear();
		try {
			for (String arquivo : ARQUIVOS) {
				Enumeration<URL> urls = Dicionario.class.getClassLoader().getResources(arquivo);
				while (urls.hasMoreElements()) {
					Properties p = new Properties();
					try (InputStream in = urls.nextElement().openStream()) {
						p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
					}
					for (String nome : p.stringPropertyNames())
						TABELAS.put(nome.trim(), p.getProperty(nome).trim().toUpperCase());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao ler as listas de entidades: " + e.getMessage(), e);
		}
		carregado = true;
	}

	/** Forgets the table metadata read so far (the database changed). */
	public static void limpar() {
		METAS.clear();
		EntityFacade.limparChavesEmitidas();
	}

	public static boolean ehEntidade(String nome) {
		if (!carregado)
			carregar();
		return TABELAS.containsKey(nome);
	}

	public static String tabela(String entidade) throws SQLException {
		if (!carregado)
			carregar();
		String t = TABELAS.get(entidade);
		if (t == null)
			throw new SQLException("Entidade desconhecida: " + entidade);
		return t;
	}

	/** Metadata of an entity, read through its own connection (or the thread's transaction) when not known yet. */
	public static Meta meta(String entidade) throws SQLException {
		Meta m = METAS.get(entidade);
		if (m != null)
			return m;
		JdbcWrapper jdbc = new JdbcWrapper(EntityFacade.DS_PADRAO, true);
		try {
			return meta(entidade, jdbc.getConnection());
		} finally {
			jdbc.closeSession();
		}
	}

	public static Meta meta(String entidade, Connection c) throws SQLException {
		Meta m = METAS.get(entidade);
		if (m != null)
			return m;
		String tabela = tabela(entidade);
		String schema = c.getSchema();
		DatabaseMetaData dm = c.getMetaData();
		Map<String, Integer> colunas = new LinkedHashMap<String, Integer>();
		try (ResultSet rs = dm.getColumns(null, schema, tabela, null)) {
			TreeMap<Integer, Object[]> ordem = new TreeMap<Integer, Object[]>();
			while (rs.next())
				ordem.put(rs.getInt("ORDINAL_POSITION"), new Object[] { rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE") });
			for (Object[] col : ordem.values())
				colunas.put((String) col[0], (Integer) col[1]);
		}
		if (colunas.isEmpty())
			throw new SQLException("Tabela " + tabela + " da entidade " + entidade + " não existe no schema " + schema);
		TreeMap<Short, String> pk = new TreeMap<Short, String>();
		try (ResultSet rs = dm.getPrimaryKeys(null, schema, tabela)) {
			while (rs.next())
				pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
		}
		m = new Meta(entidade, tabela, colunas, new ArrayList<String>(pk.values()));
		METAS.put(entidade, m);
		return m;
	}

	/** A column value as the platform gives it: numbers BigDecimal, dates Timestamp, CLOB char[], BLOB byte[]. */
	public static Object ler(ResultSet rs, int i, int tipo) throws SQLException {
		switch (tipo) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
		case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return rs.getBigDecimal(i);
		case Types.DATE: case Types.TIMESTAMP: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE:
			return rs.getTimestamp(i);
		case Types.CLOB: case Types.NCLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
			String s = rs.getString(i);
			return s == null ? null : s.toCharArray();
		case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
			return rs.getBytes(i);
		default:
			return rs.getObject(i);
		}
	}

	/** Binds a value: char[] as text (CLOB), byte[] as bytes (BLOB), dates as Timestamp; a VO proxy is not a value. */
	public static void ligar(PreparedStatement ps, int i, Object v, Integer tipo) throws SQLException {
		if (v == null) {
			if (tipo == null)
				ps.setObject(i, null);
			else
				ps.setNull(i, tipo);
		} else if (v instanceof char[])
			ps.setString(i, new String((char[]) v));
		else if (v instanceof byte[])
			ps.setBytes(i, (byte[]) v);
		else if (v instanceof Timestamp)
			ps.setTimestamp(i, (Timestamp) v);
		else if (v instanceof java.util.Date)
			ps.setTimestamp(i, new Timestamp(((java.util.Date) v).getTime()));
		else
			ps.setObject(i, v);
	}
}
