// Stand-in for the platform (not part of the module): jape's DynamicVO over a map of column values, and its interface proxies.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.Dicionario;
import br.com.meldaria.jape.EntityFacade;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ObjectNotFoundException;

public class DynamicVOImpl implements DynamicVO {
	private static final long serialVersionUID = 1L;

	private final String entidade;
	private final List<String> chaves;
	private final Map<String, Object> valores = new LinkedHashMap<String, Object>();
	private final Set<String> alterados = new HashSet<String>();

	public DynamicVOImpl(String entidade, List<String> chaves) {
		this.entidade = entidade;
		this.chaves = chaves;
	}

	/** The DynamicVOImpl behind a VO or behind a proxy made by wrapInterface. */
	public static DynamicVOImpl de(Object vo) {
		if (vo instanceof DynamicVOImpl)
			return (DynamicVOImpl) vo;
		if (vo != null && Proxy.isProxyClass(vo.getClass()) && Proxy.getInvocationHandler(vo) instanceof Envoltorio)
			return ((Envoltorio) Proxy.getInvocationHandler(vo)).alvo;
		throw new IllegalArgumentException("Não é um value object do jape: " + vo);
	}

	public String getEntidade() {
		return entidade;
	}

	public List<String> getChaves() {
		return chaves;
	}

	/** Names of the properties set since the VO was read (or last written). */
	public Set<String> getAlterados() {
		return alterados;
	}

	/** Sets a value as read from the database (not a change). */
	public void carregar(String nome, Object valor) {
		valores.put(nome.toUpperCase(), valor);
	}

	public boolean temPropriedade(String nome) {
		return valores.containsKey(nome.toUpperCase());
	}

	public Object getProperty(String name) {
		return valores.get(name.toUpperCase());
	}

	public void setProperty(String name, Object value) {
		String nome = name.toUpperCase();
		valores.put(nome, value);
		alterados.add(nome);
	}

	public String asString(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof String)
			return (String) v;
		if (v instanceof char[])
			return new String((char[]) v);
		return v.toString();
	}

	public BigDecimal asBigDecimal(String name) {
		return paraBigDecimal(getProperty(name));
	}

	public Timestamp asTimestamp(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof Timestamp)
			return (Timestamp) v;
		return new Timestamp(((java.util.Date) v).getTime());
	}

	public char[] asClob(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof char[])
			return (char[]) v;
		return v.toString().toCharArray();
	}

	public DynamicVO asDymamicVO(String relatedEntity) {
		try {
			List<String> chavesRel = Dicionario.meta(relatedEntity).chaves;
			if (chavesRel.isEmpty())
				return null;
			Object[] pk = new Object[chavesRel.size()];
			for (int i = 0; i < pk.length; i++) {
				pk[i] = getProperty(chavesRel.get(i));
				if (pk[i] == null)
					return null;
			}
			return new EntityFacade().findEntityByPrimaryKeyAsVO(relatedEntity, pk);
		} catch (ObjectNotFoundException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao ler " + relatedEntity + " relacionada a " + entidade + ": " + e.getMessage(), e);
		}
	}

	public <T> T wrapInterface(Class<T> voInterface) {
		return voInterface.cast(Proxy.newProxyInstance(voInterface.getClassLoader(), new Class<?>[] { voInterface }, new Envoltorio(this)));
	}

	/** Key values (numbers compared by value), or null when the entity has no key or a key value is null. */
	private List<Object> chave() {
		if (chaves == null || chaves.isEmpty())
			return null;
		List<Object> k = new ArrayList<Object>();
		for (String c : chaves) {
			Object v = getProperty(c);
			if (v == null)
				return null;
			if (v instanceof Number) {
				BigDecimal b = paraBigDecimal(v);
				v = b.signum() == 0 ? BigDecimal.ZERO : b.stripTrailingZeros();
			} else if (v instanceof char[])
				v = new String((char[]) v);
			k.add(v);
		}
		return k;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		DynamicVOImpl x;
		try {
			x = de(o);
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (x == this)
			return true;
		List<Object> k = chave();
		return k != null && entidade.equals(x.entidade) && k.equals(x.chave());
	}

	@Override
	public int hashCode() {
		List<Object> k = chave();
		return k == null ? System.identityHashCode(this) : entidade.hashCode() * 31 + k.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(entidade).append('{');
		for (Map.Entry<String, Object> e : valores.entrySet()) {
			if (sb.charAt(sb.length() - 1) != '{')
				sb.append(", ");
			Object v = e.getValue();
			if (v instanceof char[])
				v = new String((char[]) v);
			else if (v instanceof byte[])
				v = "[" + ((byte[]) v).length + " bytes]";
			sb.append(e.getKey()).append('=').append(v);
		}
		return sb.append('}').toString();
	}

	static BigDecimal paraBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof char[])
			v = new String((char[]) v);
		return new BigDecimal(v.toString().trim());
	}

	/** Proxy handler of wrapInterface. */
	private static final class Envoltorio implements InvocationHandler {
		private final DynamicVOImpl alvo;

		Envoltorio(DynamicVOImpl alvo) {
			this.alvo = alvo;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			int n = args == null ? 0 : args.length;
			if (m.getDeclaringClass() == Object.class || m.getDeclaringClass().isAssignableFrom(DynamicVO.class)) {
				try {
					return m.invoke(alvo, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			String nome = m.getName();
			if (nome.startsWith("get") && nome.length() > 3 && n == 0) {
				String prop = nome.substring(3);
				if (!alvo.temPropriedade(prop) && Dicionario.ehEntidade(prop))
					return alvo.asDymamicVO(prop);
				return converter(alvo.getProperty(prop), m.getReturnType());
			}
			if (nome.startsWith("set") && nome.length() > 3 && n == 1) {
				alvo.setProperty(nome.substring(3), args[0]);
				return null;
			}
			throw new UnsupportedOperationException(m.toString());
		}

		private static Object converter(Object v, Class<?> tipo) {
			if (v == null) {
				if (tipo == boolean.class)
					return Boolean.FALSE;
				return tipo.isPrimitive() ? converter(BigDecimal.ZERO, tipo) : null;
			}
			if (tipo == BigDecimal.class)
				return paraBigDecimal(v);
			if (tipo == String.class)
				return v instanceof char[] ? new String((char[]) v) : v.toString();
			if (tipo == char[].class)
				return v instanceof char[] ? v : v.toString().toCharArray();
			if (tipo == Timestamp.class && !(v instanceof Timestamp))
				return new Timestamp(((java.util.Date) v).getTime());
			if (tipo == int.class || tipo == Integer.class)
				return paraBigDecimal(v).intValue();
			if (tipo == long.class || tipo == Long.class)
				return paraBigDecimal(v).longValue();
			if (tipo == double.class || tipo == Double.class)
				return paraBigDecimal(v).doubleValue();
			return v;
		}
	}
}
