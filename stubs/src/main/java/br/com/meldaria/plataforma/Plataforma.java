// Stand-in for the platform (not part of the module): the platform's start of the database (H2 in Oracle mode), JNDI data sources, missing tables, seeds and entity lists.
package br.com.meldaria.plataforma;

import br.com.meldaria.jape.Dicionario;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public final class Plataforma {
	private static final String URL_PADRAO = "jdbc:h2:./msd-db;MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;AUTO_SERVER=TRUE";
	private static final String[] SCHEMAS = { "msd/schema.sql", "plataforma/schema.sql" };
	private static final String DADOS = "plataforma/dados.sql";
	private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\"?([\\w$]+)\"?", Pattern.CASE_INSENSITIVE);
	private static final Pattern INSERT = Pattern.compile("^\\s*INSERT\\s+INTO\\s+\"?([\\w$]+)\"?", Pattern.CASE_INSENSITIVE);
	private static final Pattern DS_EXTRA = Pattern.compile("msd\\.ds\\.(\\w+)\\.url");
	private static final String[][] FORMATOS = { { "HH24", "HH" }, { "HH12", "hh" }, { "YYYY", "yyyy" }, { "RRRR", "yyyy" },
			{ "MON", "MMM" }, { "YY", "yy" }, { "RR", "yy" }, { "MM", "MM" }, { "DD", "dd" }, { "HH", "hh" }, { "MI", "mm" },
			{ "SS", "ss" }, { "AM", "a" }, { "PM", "a" } };

	private static String aberta;
	private static JdbcDataSource dataSource;
	/** Kept open so a file database stays open between jape's connections. */
	private static Connection guardia;

	private Plataforma() {
	}

	/** Sets msd.db.url and opens the platform (tests: jdbc:h2:mem:name;DB_CLOSE_DELAY=-1). */
	public static void abrir(String url) {
		System.setProperty("msd.db.url", url);
		abrir();
	}

	/**
	 * Opens the platform's database once per settings (msd.db.url, msd.db.user, msd.db.password and
	 * msd.ds.NAME.url from System properties or ./msd.properties): binds java:/MGEDS and the other data
	 * sources in JNDI, creates the missing tables of both schema files, seeds the platform tables just
	 * created and loads the entity lists.
	 */
	public static synchronized void abrir() {
		try {
			Properties arquivo = new Properties();
			File f = new File("msd.properties");
			if (f.isFile())
				try (InputStream in = new FileInputStream(f)) {
					arquivo.load(in);
				}
			String url = config("msd.db.url", arquivo, URL_PADRAO);
			String usuario = config("msd.db.user", arquivo, "MSD");
			String senha = config("msd.db.password", arquivo, "msd");
			Map<String, String> outros = new TreeMap<String, String>();
			Set<String> nomes = new HashSet<String>(arquivo.stringPropertyNames());
			nomes.addAll(System.getProperties().stringPropertyNames());
			for (String nome : nomes) {
				Matcher m = DS_EXTRA.matcher(nome);
				if (m.matches())
					outros.put(m.group(1), config(nome, arquivo, null));
			}
			String chave = url + "|" + usuario + "|" + senha + "|" + outros;
			if (chave.equals(aberta))
				return;

			System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
			System.setProperty("org.osjava.sj.jndi.shared", "true");
			InitialContext ctx = new InitialContext();
			JdbcDataSource mge = criarDataSource(url, usuario, senha);
			ctx.rebind("java:/MGEDS", mge);
			for (Map.Entry<String, String> ds : outros.entrySet()) {
				String u = config("msd.ds." + ds.getKey() + ".user", arquivo, usuario);
				String s = config("msd.ds." + ds.getKey() + ".password", arquivo, senha);
				ctx.rebind("java:/" + ds.getKey(), criarDataSource(ds.getValue(), u, s));
			}
			if (guardia != null)
				try {
					guardia.close();
				} catch (SQLException e) {
					// the old database is gone
				}
			guardia = mge.getConnection();
			dataSource = mge;
			Dicionario.carregar();
			Dicionario.limpar();
			criarTabelas(guardia);
			aberta = chave;
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao abrir a plataforma: " + e.getMessage(), e);
		}
	}

	public static DataSource getDataSource() {
		if (dataSource == null)
			abrir();
		return dataSource;
	}

	/** TO_DATE(text) of the database: the session's format DD/MM/YYYY. */
	public static Timestamp toDate(String texto) throws ParseException {
		return toDate(texto, "DD/MM/YYYY");
	}

	/** TO_DATE(text, format) of the database, format in Oracle's notation. */
	public static Timestamp toDate(String texto, String formato) throws ParseException {
		if (texto == null)
			return null;
		SimpleDateFormat sdf = new SimpleDateFormat(padraoJava(formato == null ? "DD/MM/YYYY" : formato));
		sdf.setLenient(false);
		return new Timestamp(sdf.parse(texto.trim()).getTime());
	}

	private static String padraoJava(String oracle) {
		StringBuilder sb = new StringBuilder();
		String f = oracle.toUpperCase();
		int i = 0;
		proximo: while (i < f.length()) {
			for (String[] par : FORMATOS)
				if (f.startsWith(par[0], i)) {
					sb.append(par[1]);
					i += par[0].length();
					continue proximo;
				}
			char ch = oracle.charAt(i++);
			if (Character.isLetter(ch) || ch == '\'')
				sb.append('\'').append(ch == '\'' ? "''" : String.valueOf(ch)).append('\'');
			else if (ch != '"')
				sb.append(ch);
		}
		return sb.toString();
	}

	private static String config(String nome, Properties arquivo, String padrao) {
		String v = System.getProperty(nome);
		if (v == null)
			v = arquivo.getProperty(nome);
		return v == null || v.trim().isEmpty() ? padrao : v.trim();
	}

	/** The H2 data source of a base URL plus Oracle mode options and the INIT of the user's schema and TO_DATE. */
	private static JdbcDataSource criarDataSource(String base, String usuario, String senha) {
		String schema = usuario.toUpperCase();
		StringBuilder url = new StringBuilder(base);
		String maiusc = base.toUpperCase();
		if (!maiusc.contains(";MODE="))
			url.append(";MODE=Oracle");
		if (!maiusc.contains("BUILTIN_ALIAS_OVERRIDE"))
			url.append(";BUILTIN_ALIAS_OVERRIDE=TRUE");
		if (!maiusc.contains("DEFAULT_NULL_ORDERING"))
			url.append(";DEFAULT_NULL_ORDERING=HIGH");
		if (!maiusc.contains(";INIT="))
			url.append(";INIT=CREATE SCHEMA IF NOT EXISTS ").append(schema).append("\\;SET SCHEMA ").append(schema)
					.append("\\;CREATE ALIAS IF NOT EXISTS ").append(schema).append(".TO_DATE FOR '")
					.append(Plataforma.class.getName()).append(".toDate'");
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url.toString());
		ds.setUser(usuario);
		ds.setPassword(senha);
		return ds;
	}

	/** Creates the tables of the schema files that the database lacks, then runs the seeds of those tables. */
	private static void criarTabelas(Connection c) throws Exception {
		String usuario = c.getMetaData().getUserName();
		Set<String> criadas = new HashSet<String>();
		try (Statement st = c.createStatement()) {
			for (String arquivo : SCHEMAS) {
				boolean criando = false;
				for (String sql : comandos(arquivo)) {
					Matcher m = CREATE_TABLE.matcher(sql);
					if (m.find()) {
						String tabela = m.group(1).toUpperCase();
						try (ResultSet rs = c.getMetaData().getTables(null, usuario, tabela, null)) {
							criando = !rs.next();
						}
						if (criando)
							criadas.add(tabela);
					}
					if (criando)
						executar(st, sql, arquivo);
				}
			}
			for (String sql : comandos(DADOS)) {
				Matcher m = INSERT.matcher(sql);
				if (m.find() && criadas.contains(m.group(1).toUpperCase()))
					executar(st, sql, DADOS);
			}
		}
	}

	private static void executar(Statement st, String sql, String arquivo) throws SQLException {
		try {
			st.execute(sql);
		} catch (SQLException e) {
			throw new SQLException(arquivo + ": " + e.getMessage(), e.getSQLState(), e);
		}
	}

	/** Statements of a classpath SQL file (";" at line end separates them; "--" lines are comments); none if absent. */
	private static List<String> comandos(String recurso) throws Exception {
		List<String> r = new ArrayList<String>();
		try (InputStream in = Plataforma.class.getClassLoader().getResourceAsStream(recurso)) {
			if (in == null)
				return r;
			StringBuilder texto = new StringBuilder();
			for (String linha : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"))
				if (!linha.trim().startsWith("--"))
					texto.append(linha).append('\n');
			for (String sql : texto.toString().split("(?m);[ \\t]*$"))
				if (!sql.trim().isEmpty())
					r.add(sql.trim());
		}
		return r;
	}
}
