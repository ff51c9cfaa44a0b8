// Stand-in for the platform (not part of the module): JDBC helpers.
package com.meldaria.util;

import java.sql.SQLException;
import java.sql.Statement;

public class JdbcUtils {

	/** Closes the statement; null-safe, errors on closing are ignored. */
	public static void closeStatement(Statement stm) {
		if (stm == null)
			return;
		try {
			stm.close();
		} catch (SQLException e) {
			// already unusable
		}
	}
}
