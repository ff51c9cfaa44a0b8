// Stand-in for the platform (not part of the module): wraps a JDBC connection in a proxy that hands every call on to it.
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

public class ConnectionProxy {
	public static Connection wrapConnection(Connection con) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, args) -> {
			try {
				return m.invoke(con, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
