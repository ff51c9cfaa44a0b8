package br.com.meldaria.msd.model.util;

import java.util.Map;

/**
 * 
 * Classe para representar<br>
 * um cursor da base de dados.
 * 
 */
public class Cursor {

	/**
	 * Holds its own connection from construction until fechar, with one statement and its one
	 * result set.
	 */
	private java.sql.Connection con;
	private java.sql.PreparedStatement pstm;
	private java.sql.ResultSet rset;
	private java.util.Map parametros;

	/**
	 * Construtor da classe
	 * 
	 * @param sql Consulta
	 * @param parametros Parâmetros
	 */
	public Cursor(String sql, java.util.Map parametros) {
		StringBuffer sqlBuff = new StringBuffer(sql);

		try {
			// Falls back to the "MGEDS" data source when the SQL names none. The statement is
			// prepared from the buffer after this lookup.
			String dsName = VariavelUtils.getDSNameFromSQL(sqlBuff);
			if (dsName == null)
				con = VariavelUtils.getConnection("MGEDS");
			else
				con = VariavelUtils.getConnection(dsName);
			//Definição dos parametros
			if (parametros == null)
				this.parametros = new java.util.LinkedHashMap();
			else
				this.parametros = parametros;
			//Definição do prepared statement
			pstm = con.prepareStatement(sqlBuff.toString());
		} catch (Exception e) {
			// Every failure becomes an IllegalArgumentException carrying e's message and e's
			// cause, not e itself. A connection already obtained is closed first.
			fechar();
			IllegalArgumentException iae = new IllegalArgumentException(e.getMessage());
			iae.initCause(e.getCause());
			throw iae;
		}
	}

	/**
	 * Método para execução do cursor
	 * 
	 */
	public void abrir() {
		try {
			int indexParametro = 1;
			// Values bind by position in map iteration order, and names play no part. The default
			// LinkedHashMap keeps the order of set calls.
			java.util.Iterator iter = parametros.entrySet().iterator();
			Map.Entry parametro;
			while (iter.hasNext()) {
				parametro = (Map.Entry) iter.next();
				pstm.setObject(indexParametro, parametro.getValue());
				indexParametro++;
			}
			rset = pstm.executeQuery();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Método para fechar o cursor
	 * 
	 */
	public void fechar() {
		try {
			if (( con != null )&&( ! con.isClosed() ))
				con.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Verifica se existe mais uma linha
	 * 
	 * @return True Contém mais 1 linha
	 */
	public boolean next() {
		try {
			// Calling next before a successful abrir returns false.
			return rset == null ? false : rset.next();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Método para definir valores de parâmetros
	 * 
	 * @param parametro Nome do parâmetro
	 * @param valor Valor do parâmetro
	 */
	public void set(String parametro, Object valor) {
		parametros.put(parametro, valor);
	}

	/**
	 * Método para retornar o valor de um campo
	 * 
	 * @param nomeColuna Nome da coluna
	 * @return Valor do campo
	 */
	public Object get(String nomeColuna) {
		try {
			return rset.getObject(nomeColuna);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Método para retornar o valor de um campo
	 * 
	 * @param indexColuna Indice da coluna
	 * @return Valor do campo
	 */
	public Object get(int indexColuna) {
		try {
			return rset.getObject(indexColuna);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
