// Stand-in for the platform (not part of the module): jape's entity facade, real finders/CRUD over JDBC on the JNDI data source java:/MGEDS.
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class EntityFacade {
	public static final String DS_PADRAO = "MGEDS";

	private static final Pattern IN_MARCADO = Pattern.compile("\\$IN\\{(.*?)\\}IN\\$\\s*inCollection\\[(\\d+)\\]", Pattern.DOTALL);
	private static final Pattern IN_SIMPLES = Pattern.compile("([A-Za-z_][\\w.]*)\\s+inCollection\\[(\\d+)\\]");
	private static final Pattern RELACAO = Pattern.compile("\\b([A-Za-z_]\\w*)->([A-Za-z_]\\w*)");
	private static final char MARCA = '\u0001';
	/** Last key given by MAX+1 per table, so two open transactions of this process don't get the same one. */
	private static final Map<String, BigDecimal> CHAVES_EMITIDAS = new HashMap<String, BigDecimal>();

	private interface Trabalho<T> {
		T executar(Connection c) throws SQLException, FinderException;
	}

	/** Dialect of the data source: 0 (Oracle). */
	public static class DSDescriptor {
		public int getDialect() {
			return 0;
		}
	}

	public static JdbcWrapper getJdbcWrapperFromOtherDataSource(String name) throws PersistenceException {
		try {
			JdbcWrapper.buscarDataSource(name);
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		return new JdbcWrapper(name, false);
	}

	static void limparChavesEmitidas() {
		synchronized (CHAVES_EMITIDAS) {
			CHAVES_EMITIDAS.clear();
		}
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper(DS_PADRAO, true);
	}

	public DSDescriptor getDSDescriptor() {
		return new DSDescriptor();
	}

	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws PersistenceException {
		return executar(c -> {
			List<PersistentLocalEntity> r = new ArrayList<PersistentLocalEntity>();
			for (DynamicVOImpl vo : consultar(c, finder))
				r.add(new Entidade(vo));
			return r;
		});
	}

	public ArrayList<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws PersistenceException {
		return executar(c -> new ArrayList<DynamicVO>(consultar(c, finder)));
	}

	public <T> ArrayList<T> findByDynamicFinderAsVO(FinderWrapper finder, Class<T> voInterface) throws PersistenceException {
		ArrayList<T> r = new ArrayList<T>();
		for (DynamicVO vo : findByDynamicFinderAsVO(finder))
			r.add(vo.wrapInterface(voInterface));
		return r;
	}

	/** pk: the key value, or Object[] of the key values in key-column order. */
	public PersistentLocalEntity findEntityByPrimaryKey(String entity, Object pk) throws PersistenceException, FinderException {
		return new Entidade(findEntityByPrimaryKeyAsVO(entity, pk));
	}

	public DynamicVO findEntityByPrimaryKeyAsVO(String entity, Object pk) throws PersistenceException, FinderException {
		Object[] chave = pk instanceof Object[] ? (Object[]) pk : new Object[] { pk };
		return executarBusca(c -> buscarPorChave(c, Dicionario.meta(entity, c), chave));
	}

	public <T> T findEntityByPrimaryKeyAsVO(String entity, Object pk, Class<T> voInterface) throws PersistenceException, FinderException {
		return findEntityByPrimaryKeyAsVO(entity, pk).wrapInterface(voInterface);
	}

	/** An empty VO of the entity (every column null). */
	public DynamicVO getDefaultValueObjectInstance(String entity) throws PersistenceException {
		return executar(c -> {
			Dicionario.Meta m = Dicionario.meta(entity, c);
			DynamicVOImpl vo = new DynamicVOImpl(entity, m.chaves);
			for (String col : m.colunas.keySet())
				vo.carregar(col, null);
			return vo;
		});
	}

	public <T> T getDefaultValueObjectInstance(String entity, Class<T> voInterface) throws PersistenceException {
		return getDefaultValueObjectInstance(entity).wrapInterface(voInterface);
	}

	/** INSERT of the VO's non-null columns (a single numeric key left null gets MAX+1); returns the row read back. */
	public PersistentLocalEntity createEntity(String entity, EntityVO vo) throws PersistenceException {
		DynamicVOImpl origem = DynamicVOImpl.de(vo);
		return executar(c -> {
			Dicionario.Meta m = Dicionario.meta(entity, c);
			Map<String, Object> valores = new LinkedHashMap<String, Object>();
			for (String col : m.colunas.keySet())
				if (origem.getProperty(col) != null)
					valores.put(col, origem.getProperty(col));
			if (m.chaves.size() == 1 && !valores.containsKey(m.chaves.get(0)) && numerico(m.colunas.get(m.chaves.get(0)))) {
				BigDecimal nova = proximaChave(c, m);
				valores.put(m.chaves.get(0), nova);
				origem.carregar(m.chaves.get(0), nova);
			}
			if (valores.isEmpty())
				throw new SQLException("Nenhuma coluna informada para incluir " + entity);
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(m.tabela).append(" (");
			sql.append(String.join(", ", valores.keySet())).append(") VALUES (");
			sql.append(String.join(", ", Collections.nCopies(valores.size(), "?"))).append(")");
			try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
				int i = 1;
				for (Map.Entry<String, Object> e : valores.entrySet())
					Dicionario.ligar(ps, i++, e.getValue(), m.colunas.get(e.getKey()));
				ps.executeUpdate();
			}
			if (m.chaves.isEmpty()) {
				DynamicVOImpl copia = new DynamicVOImpl(entity, m.chaves);
				for (String col : m.colunas.keySet())
					copia.carregar(col, valores.get(col));
				return new Entidade(copia);
			}
			Object[] chave = new Object[m.chaves.size()];
			for (int i = 0; i < chave.length; i++)
				chave[i] = valores.get(m.chaves.get(i));
			return new Entidade(buscarPorChave(c, m, chave));
		});
	}

	/** DELETE of the row with this key; ObjectNotFoundException when there is none. */
	public void removeEntity(String entity, Object[] pk) throws PersistenceException, FinderException {
		executarBusca(c -> {
			Dicionario.Meta m = Dicionario.meta(entity, c);
			StringBuilder sql = new StringBuilder("DELETE FROM ").append(m.tabela).append(" WHERE ").append(filtroChave(m, pk));
			try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
				for (int i = 0; i < pk.length; i++)
					Dicionario.ligar(ps, i + 1, pk[i], m.colunas.get(m.chaves.get(i)));
				if (ps.executeUpdate() == 0)
					throw new ObjectNotFoundException(entity + " não encontrado: " + Arrays.toString(pk));
			}
			return null;
		});
	}

	/** DELETE of the finder's rows; returns how many. */
	public int removeByCriteria(FinderWrapper finder) throws PersistenceException {
		return executar(c -> {
			Dicionario.Meta m = Dicionario.meta(finder.getEntityName(), c);
			List<Object> valores = new ArrayList<Object>();
			String where = traduzir(c, finder.getWhereClause(), finder.getParameters(), valores);
			String sql = "DELETE FROM " + m.tabela + " this" + (where.isEmpty() ? "" : " WHERE " + where);
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (int i = 0; i < valores.size(); i++)
					Dicionario.ligar(ps, i + 1, valores.get(i), null);
				return ps.executeUpdate();
			}
		});
	}

	// ---- internals

	private <T> T executar(Trabalho<T> t) throws PersistenceException {
		try {
			return executarBusca(t);
		} catch (FinderException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	private <T> T executarBusca(Trabalho<T> t) throws PersistenceException, FinderException {
		JdbcWrapper jdbc = getJdbcWrapper();
		try {
			return t.executar(jdbc.getConnection());
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		} finally {
			jdbc.closeSession();
		}
	}

	private static boolean numerico(int tipo) {
		return tipo == Types.NUMERIC || tipo == Types.DECIMAL || tipo == Types.INTEGER || tipo == Types.BIGINT || tipo == Types.SMALLINT;
	}

	private static BigDecimal proximaChave(Connection c, Dicionario.Meta m) throws SQLException {
		synchronized (CHAVES_EMITIDAS) {
			BigDecimal nova = BigDecimal.ONE;
			try (PreparedStatement ps = c.prepareStatement("SELECT MAX(" + m.chaves.get(0) + ") FROM " + m.tabela); ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getBigDecimal(1) != null)
					nova = rs.getBigDecimal(1).add(BigDecimal.ONE);
			}
			BigDecimal ultima = CHAVES_EMITIDAS.get(m.tabela);
			if (ultima != null && ultima.compareTo(nova) >= 0)
				nova = ultima.add(BigDecimal.ONE);
			CHAVES_EMITIDAS.put(m.tabela, nova);
			return nova;
		}
	}

	private static String filtroChave(Dicionario.Meta m, Object[] pk) throws SQLException {
		if (m.chaves.isEmpty())
			throw new SQLException("A tabela " + m.tabela + " da entidade " + m.entidade + " não tem chave primária");
		if (pk.length != m.chaves.size())
			throw new SQLException("A chave de " + m.entidade + " tem " + m.chaves.size() + " coluna(s) " + m.chaves + "; recebidos " + pk.length + " valor(es)");
		StringBuilder sb = new StringBuilder();
		for (String k : m.chaves)
			sb.append(sb.length() == 0 ? "" : " AND ").append(k).append(" = ?");
		return sb.toString();
	}

	private static DynamicVOImpl buscarPorChave(Connection c, Dicionario.Meta m, Object[] pk) throws SQLException, FinderException {
		String sql = "SELECT * FROM " + m.tabela + " WHERE " + filtroChave(m, pk);
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < pk.length; i++)
				Dicionario.ligar(ps, i + 1, pk[i], m.colunas.get(m.chaves.get(i)));
			List<DynamicVOImpl> r = ler(ps, m);
			if (r.isEmpty())
				throw new ObjectNotFoundException(m.entidade + " não encontrado: " + Arrays.toString(pk));
			return r.get(0);
		}
	}

	private static List<DynamicVOImpl> ler(PreparedStatement ps, Dicionario.Meta m) throws SQLException {
		List<DynamicVOImpl> r = new ArrayList<DynamicVOImpl>();
		try (ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				DynamicVOImpl vo = new DynamicVOImpl(m.entidade, m.chaves);
				for (int i = 1; i <= md.getColumnCount(); i++)
					vo.carregar(md.getColumnLabel(i), Dicionario.ler(rs, i, md.getColumnType(i)));
				r.add(vo);
			}
		}
		return r;
	}

	private static List<DynamicVOImpl> consultar(Connection c, FinderWrapper f) throws SQLException {
		Dicionario.Meta m = Dicionario.meta(f.getEntityName(), c);
		List<Object> valores = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(m.tabela).append(" this");
		String where = traduzir(c, f.getWhereClause(), f.getParameters(), valores);
		if (!where.isEmpty())
			sql.append(" WHERE ").append(where);
		if (f.getOrderBy() != null && !f.getOrderBy().trim().isEmpty())
			sql.append(" ORDER BY ").append(f.getOrderBy());
		try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
			for (int i = 0; i < valores.size(); i++)
				Dicionario.ligar(ps, i + 1, valores.get(i), null);
			if (f.getMaxResults() > 0)
				ps.setMaxRows(f.getMaxResults());
			return ler(ps, m);
		}
	}

	/**
	 * The finder's where text as SQL over the table aliased "this": "?" binds the parameters in order
	 * (skipping those used by inCollection), "X inCollection[N]" and "$IN{X}IN$ inCollection[N]" become
	 * "X IN (?, ...)" over the elements of parameter N, "Entity->COLUMN" reads COLUMN of the related
	 * entity's row whose key columns equal this row's columns of the same names.
	 */
	private static String traduzir(Connection c, String where, Object[] params, List<Object> valores) throws SQLException {
		if (where == null || where.trim().isEmpty())
			return "";
		Set<Integer> colecoes = new HashSet<Integer>();
		where = marcarColecoes(IN_MARCADO, where, colecoes);
		where = marcarColecoes(IN_SIMPLES, where, colecoes);
		Matcher rel = RELACAO.matcher(where);
		StringBuffer sb = new StringBuffer();
		int n = 0;
		while (rel.find()) {
			if (!Dicionario.ehEntidade(rel.group(1))) {
				rel.appendReplacement(sb, Matcher.quoteReplacement(rel.group()));
				continue;
			}
			Dicionario.Meta r = Dicionario.meta(rel.group(1), c);
			if (r.chaves.isEmpty())
				throw new SQLException("A entidade " + r.entidade + " não tem chave primária para " + rel.group());
			String a = "J" + (++n);
			StringBuilder sub = new StringBuilder("(SELECT ").append(a).append('.').append(rel.group(2)).append(" FROM ").append(r.tabela).append(' ').append(a).append(" WHERE ");
			for (int i = 0; i < r.chaves.size(); i++)
				sub.append(i == 0 ? "" : " AND ").append(a).append('.').append(r.chaves.get(i)).append(" = this.").append(r.chaves.get(i));
			rel.appendReplacement(sb, Matcher.quoteReplacement(sub.append(')').toString()));
		}
		rel.appendTail(sb);
		where = sb.toString();

		StringBuilder out = new StringBuilder();
		boolean literal = false;
		int seq = 0;
		for (int i = 0; i < where.length(); i++) {
			char ch = where.charAt(i);
			if (ch == '\'')
				literal = !literal;
			if (literal || (ch != '?' && ch != MARCA)) {
				out.append(ch);
			} else if (ch == '?') {
				while (colecoes.contains(seq))
					seq++;
				if (seq >= params.length)
					throw new SQLException("Parâmetros insuficientes para o filtro: " + where);
				valores.add(params[seq++]);
				out.append('?');
			} else {
				int fim = where.indexOf(MARCA, i + 1);
				int idx = Integer.parseInt(where.substring(i + 1, fim));
				i = fim;
				if (idx >= params.length)
					throw new SQLException("Parâmetro inCollection[" + idx + "] não informado: " + where);
				Collection<?> col = params[idx] instanceof Collection ? (Collection<?>) params[idx]
						: params[idx] instanceof Object[] ? Arrays.asList((Object[]) params[idx]) : Collections.singletonList(params[idx]);
				if (col.isEmpty()) {
					out.append("IN (NULL)");
				} else {
					out.append("IN (").append(String.join(", ", Collections.nCopies(col.size(), "?"))).append(')');
					valores.addAll(col);
				}
			}
		}
		return out.toString();
	}

	private static String marcarColecoes(Pattern p, String where, Set<Integer> colecoes) {
		Matcher mt = p.matcher(where);
		StringBuffer sb = new StringBuffer();
		while (mt.find()) {
			colecoes.add(Integer.valueOf(mt.group(2)));
			mt.appendReplacement(sb, Matcher.quoteReplacement(mt.group(1) + " " + MARCA + mt.group(2) + MARCA));
		}
		mt.appendTail(sb);
		return sb.toString();
	}

	/** A row of an entity: its VO and its key; setValueObject writes the changed columns by key. */
	private final class Entidade implements PersistentLocalEntity {
		private DynamicVOImpl vo;
		private Object[] chave;

		Entidade(DynamicVO vo) {
			this.vo = (DynamicVOImpl) vo;
			this.chave = new Object[this.vo.getChaves().size()];
			for (int i = 0; i < chave.length; i++)
				chave[i] = this.vo.getProperty(this.vo.getChaves().get(i));
		}

		public EntityVO getValueObject() {
			return vo;
		}

		public void setValueObject(EntityVO novo) throws PersistenceException {
			DynamicVOImpl origem = DynamicVOImpl.de(novo);
			String entidade = vo.getEntidade();
			vo = executar(c -> {
				Dicionario.Meta m = Dicionario.meta(entidade, c);
				List<String> colunas = new ArrayList<String>();
				for (String col : m.colunas.keySet())
					if (origem.getAlterados().contains(col))
						colunas.add(col);
				Object[] novaChave = chave.clone();
				if (!colunas.isEmpty()) {
					StringBuilder sql = new StringBuilder("UPDATE ").append(m.tabela).append(" SET ");
					for (int i = 0; i < colunas.size(); i++)
						sql.append(i == 0 ? "" : ", ").append(colunas.get(i)).append(" = ?");
					sql.append(" WHERE ").append(filtroChave(m, chave));
					try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
						int i = 1;
						for (String col : colunas)
							Dicionario.ligar(ps, i++, origem.getProperty(col), m.colunas.get(col));
						for (int k = 0; k < chave.length; k++)
							Dicionario.ligar(ps, i++, chave[k], m.colunas.get(m.chaves.get(k)));
						if (ps.executeUpdate() == 0)
							throw new SQLException(entidade + " não encontrado para alterar: " + Arrays.toString(chave));
					}
					for (int k = 0; k < chave.length; k++)
						if (colunas.contains(m.chaves.get(k)))
							novaChave[k] = origem.getProperty(m.chaves.get(k));
					origem.getAlterados().clear();
				}
				chave = novaChave;
				return buscarPorChave(c, m, chave);
			});
		}

		@Override
		public String toString() {
			return vo.toString();
		}
	}
}
