package br.com.meldaria.msd.model.util;

import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDVariavelVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDVarsResolvidasVO;
import br.com.meldaria.msd.model.interpreter.VariavelValor;

import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Classe utilitária de variáveis
 *
 */


public class VariavelUtils {

	/**
	 * Output type codes compared with the variable's TIPOSAIDA.
	 */
	public static final String SAIDA_INTEIRO = "I";
	public static final String SAIDA_DECIMAL = "F";
	public static final String SAIDA_TEXTO = "S";
	public static final String SAIDA_TABELA = "T";
	public static final String SAIDA_DATA = "D";
	public static final String SAIDA_DATAHORA = "R";
	public static final String SAIDA_HORA = "H";
	
	/**
	 * Trigger unit codes, compared after uppercasing.
	 */
	public static final String CFG_UNIDADE_HORA = "H";
	public static final String CFG_UNIDADE_SEMANA = "S";
	public static final String CFG_UNIDADE_MES = "M";
	
	/**
	 * Weekday codes, matched with case.
	 */
	public static final String CFG_SEMANA_DOMINGO = "DOM";
	public static final String CFG_SEMANA_SEGUNDA = "SEG";
	public static final String CFG_SEMANA_TERCA = "TER";
	public static final String CFG_SEMANA_QUARTA = "QUA";
	public static final String CFG_SEMANA_QUINTA = "QUI";
	public static final String CFG_SEMANA_SEXTA = "SEX";
	public static final String CFG_SEMANA_SABADO = "SAB";

	public static final String CFG_MES_JANEIRO = "JAN";
	public static final String CFG_MES_FEVEREIRO = "FEV";
	public static final String CFG_MES_MARCO = "MAR";
	public static final String CFG_MES_ABRIL = "ABR";
	public static final String CFG_MES_MAIO = "MAI";
	public static final String CFG_MES_JUNHO = "JUN";
	public static final String CFG_MES_JULHO = "JUL";
	public static final String CFG_MES_AGOSTO = "AGO";
	public static final String CFG_MES_SETEMBRO = "SET";
	public static final String CFG_MES_OUTUBRO = "OUT";
	public static final String CFG_MES_NOVEMBRO = "NOV";
	public static final String CFG_MES_DEZEMBRO = "DEZ";

	/**
	 * Processa uma expressão, adicionando ponto valor nas variáveis que se
	 * encontram sem ponto.
	 * 
	 * @param sourceSemLiterais
	 *            A expressão a ser processada
	 * @return Um mapa com as variáveis encontradas e os contextos de uso.
	 */
	public static Map adicionaPontoValorNasVariaveis(StringBuffer sourceSemLiterais) {
		// Keys are bare names. Values are the form last seen in the source, with or without a
		// dotted field.
		Map referencedVars = getVariaveisUsadasComCampo(sourceSemLiterais);

		// Trata variávies sem o ponto valor, adicionando o campo valor
		Iterator iter = referencedVars.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry element = (Map.Entry) iter.next();
			// Matches only a value with no dot, such as "$total". "$total.valor" fails because the
			// whole value must match and [^.] rejects the dot.
			Matcher m = Pattern.compile("\\$\\w+[^.]", Pattern.DOTALL).matcher(
					(String) element.getValue());
			if (m.matches()) {
				String varComPontoValor = (String) element.getValue()
						+ ".valor";
				StringUtils.replaceString((String) element.getValue(),
						varComPontoValor, sourceSemLiterais, false);
				// The map value is updated so callers see the form now written in the source.
				element.setValue(varComPontoValor);
			}
		}

		return referencedVars;
	}

	/**
	 * Retorna os campos de uma tabela calculada e seus respectivos tipos para
	 * uma determinada variável tabela calculada.
	 * 
	 * @param codVar
	 *            Código da variável tabela calculada
	 * @param jdbcWrapper
	 *            Contexto de conexão
	 * @return Mapa com o nome de cada campo da tabela calculada e seu
	 *         respectivo tipo
	 */
	public static Map getCamposTabCalc(BigDecimal codVar, JdbcWrapper jdbcWrapper) throws Exception {
		Map fields = new HashMap();

		// Obtém os campos
		PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT NOMECAM, TIPOCAM, TAMANHO FROM TMDCAM, TMDCPV WHERE TMDCPV.CODVAR = ? AND TMDCPV.CODCAM = TMDCAM.CODCAM");
		pstm.setBigDecimal(1, codVar);
		ResultSet rset = pstm.executeQuery();

		// Monta as colunas
		while (rset.next()) {
			// Builds the column type text. Example: type "S" with size 40 gives "VARCHAR2(40
			// BYTE)", "I" with 10 gives "NUMBER(10)", and size 0 adds no length.
			StringBuffer bufTipo = new StringBuffer(); // Arquiva o buffer com o
														// tipo do campo
			String tipoCampo = rset.getString(2);

			// Obtém o tipo
			if (tipoCampo.equals("C")) { // Texto grande
				bufTipo.append("CLOB");
			} else if (tipoCampo.equals("I") || tipoCampo.equals("F")) { // Inteiro
																			// e
																			// float
				bufTipo.append("NUMBER");
			} else if (tipoCampo.equals("S")) { // Texto
				bufTipo.append("VARCHAR2");
			} else if (tipoCampo.equals("D") || tipoCampo.equals("T") || tipoCampo.equals("H")) { // Data,
																									// tabela
																									// e
																									// hora
				bufTipo.append("DATE");
			} else {
				// Any type code outside C, I, F, S, D, T and H aborts the whole result.
				throw new Exception("Tipo de campo inválido!");
			}

			// Obtém o tamanho do campo
			int tamanhoCampo = rset.getInt(3);
			if (tamanhoCampo != 0) {
				bufTipo.append("(");

				bufTipo.append(tamanhoCampo);

				// Texto: tamanho em bytes
				if (tipoCampo.equals("S")) {
					bufTipo.append(" BYTE");
				}

				bufTipo.append(")");
			}

			// A repeated field name keeps the last row.
			fields.put(rset.getString(1), bufTipo.toString());
		}

		return fields;
	}

	/**
	 * Retorna uma conexão jdbc a partir de um data source jndi
	 * 
	 * @param dsName
	 *            nome do data source
	 * @return a conexão criada
	 */
	public static Connection getConnection(String dsName) throws Exception {
		Context initialContext = new InitialContext();

		DataSource dataSource = null;
		try {
			// Names are looked up under "java:/", e.g. "DS1" as "java:/DS1". A missing name
			// becomes IllegalArgumentException.
			dataSource = (DataSource) initialContext.lookup("java:/" + dsName);
		} catch (NamingException e) {
			throw new IllegalArgumentException("O data source " + dsName
					+ " não existe.");
		}

		// A name bound to null returns null instead of throwing.
		if (dataSource == null) {
			return null;
		}

		try {
			return ConnectionProxy.wrapConnection(dataSource.getConnection());
		} catch (Exception e) {
			// The original exception is only printed; the thrown exception does not carry it as
			// its cause.
			e.printStackTrace();
			throw new IllegalArgumentException(
					"Não foi possível conectar ao data source " + dsName
							+ ". A configuração pode estar incorreta.");
		}
	}

	/**
	 * Retorna o nome do data source que a sql se refere.
	 * 
	 * @param sql
	 *            obejto StringBuffer contendo o SQL
	 * @return o nome do data source. Se null, o data source padrão (default)
	 *         deve ser utilizado
	 */
	public static String getDSNameFromSQL(StringBuffer sql) {
		Matcher dsMatcher = Pattern.compile(
				"\\{[ \\t\\n\\r\\f\\v]*?\\w*[ \\t\\n\\r\\f\\v]*?\\}",
				Pattern.CASE_INSENSITIVE).matcher(sql);
		
		// Only the first "{name}" marker counts, with optional whitespace inside the braces.
		if (dsMatcher.find()) {
			String ds = dsMatcher.group();
			int indexLG = ds.indexOf('{');
			int indexRG = ds.indexOf('}');
			
			// The marker is replaced with a space in the caller's buffer.
			StringUtils.replaceString(ds, " ", sql, true);
			
			// The text between the braces is not trimmed. "{}" gives null, meaning the default
			// data source.
			return StringUtils.getEmptyAsNull(ds.substring(indexLG + 1, indexRG));
		}
		
		return null;
	}

	/**
	 * Retorna todas as tabelas marcadas em uma string. Uma tabela marcada é
	 * definida como tab{<nome da tabela>}.
	 * 
	 * @param msg
	 *            String da qual será obtidos as tabelas marcadas
	 * @return Uma String contendo a expressão completa de marcação da tabela
	 *         (tab{...}), inclusive incluídas as chaves.
	 * @heranca
	 */
	public static Collection getMarcadoresTabelas(String msg) {
		Collection ret = new ArrayList();
		// The reluctant match ends at the first '}', so braces cannot nest, and without DOTALL a
		// marker cannot span lines.
		Matcher matcher = Pattern.compile("\\btab\\b[ \\t]*?\\{.*?\\}")
				.matcher(msg);

		while (matcher.find()) {
			ret.add(matcher.group());
		}

		return ret;
	}

	public static Map getReferencedVarsParameters(CharSequence source) {
		StringBuffer buf = new StringBuffer();
		// Every declared field name of VariavelValor, each prefixed with a dot, is joined into one
		// string. A dotted segment counts as a property when it occurs anywhere in that string.
		Field[] variavelValorFields = VariavelValor.class.getDeclaredFields();
		for (int i = 0; i < variavelValorFields.length; i++) {
			buf.append('.').append(variavelValorFields[i].getName());
		}
		String variavelValorFieldNames = buf.toString();

		Matcher varsMatcher = Pattern
				.compile("\\$\\w+(\\.\\w+){0,1}(\\.\\w+){0,1}([ \\t]*?\\[[\\w\\(\\); \\t,\\-\\+\\*/]*?\\]){0,1}",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(source);
		// Ordena pelo tamanho decrescente, para que as referências mais longas
		// sejam substituídas primeiro
		Map referencedVars = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1.equals(o2))
					return 0;

				int comparation = new Integer(((String) o1).length())
						.compareTo(new Integer(((String) o2).length()))
						* -1;
				return comparation == 0 ? 1 : comparation;
			}
		});

		while (varsMatcher.find()) {
			String fullVar = varsMatcher.group();
			Matcher varNameMatcher = Pattern.compile("\\$\\w+",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(fullVar);
			if (varNameMatcher.find()) {
				String varName = varNameMatcher.group();

				Matcher varPropertyMatcher = Pattern.compile("\\.\\w+",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(fullVar);
				String varProperty = "";
				String column = "";
				// Each dotted segment is either a property or a column. With two segments of the
				// same kind, the last one wins. Parts that are absent stay "".
				while (varPropertyMatcher.find()) {
					if (variavelValorFieldNames.indexOf(varPropertyMatcher
							.group()) != -1) {
						varProperty = varPropertyMatcher.group();
					} else {
						column = varPropertyMatcher.group();
					}
				}

				Matcher varDtRefMatcher = Pattern.compile(
						"\\[[\\w\\(\\); \\t,\\-\\+\\*/]*?\\]",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(fullVar);
				String varDtRef = "";
				// The bracket text is reduced to its inside, e.g. "[mes(-1)]" gives "mes(-1)".
				// With no brackets varDtRef stays "".
				if (varDtRefMatcher.find()) {
					varDtRef = VariavelUtils
							.tabParseExpDataRef(varDtRefMatcher.group());
				}

				referencedVars.put(fullVar, new VariableParameters(varName,
						varProperty, column, varDtRef));
			}
		}

		return referencedVars;
	}

	
	/**
	 * Retorna um objeto com valor de uma Variavel avaliado conforme seu tipo de
	 * saída.
	 * 
	 * @param varVO
	 *            Variável da qual o valor será extraído
	 * @param varResVO
	 *            Últimos valores resolvidos da variável
	 * @return Último valor da expressão no tipo específico; sem valor, o valor
	 *         padrão do tipo se a variável o utilizar, ou null
	 */
	public static Object getValorVariavelTipado(MSDVariavelVO varVO,
			MSDVarsResolvidasVO varResVO) {
		// An empty VALOR is treated like a missing one.
		String valor = StringUtils.getEmptyAsNull(varResVO == null ? null : varResVO.getVALOR());

		Object result = null;

		if (valor == null) {
			// With VALORPADRAO "S" a missing value becomes 0, 0.0, Timestamp(0) or "" by output
			// type, and text, table and unknown types get "". Otherwise null is returned.
			if ("S".equals(varVO.getVALORPADRAO())) {
				if (varVO.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
					result = new Integer("0");
				} else if (varVO.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
					result = new Double("0");
				} else if (varVO.getTIPOSAIDA().equals(SAIDA_DATA) || varVO.getTIPOSAIDA().equals(SAIDA_DATAHORA)
						|| varVO.getTIPOSAIDA().equals(SAIDA_HORA)) {
					result = new Timestamp(0);
				} else {
					result = "";
				}
			}
		} else {
			if (varVO.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
				result = new Integer(valor);
			} else if (varVO.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
				result = new Double(valor);
			} else if (varVO.getTIPOSAIDA().equals(SAIDA_DATA) || varVO.getTIPOSAIDA().equals(SAIDA_DATAHORA) || varVO.getTIPOSAIDA().equals(SAIDA_HORA)) {
				// Date, date-time and hour values are stored as epoch milliseconds in text. A
				// non-numeric value throws NumberFormatException here, as it does for integer and
				// decimal types.
				result = new Timestamp(Long.parseLong(valor));
			} else {
				result = valor;
			}
		}

		return result;
	}

	/**
	 * Retorna as variáveis usadas por uma expressão. var.campo não é considerado.
	 * 
	 * @param source
	 *            A expressão a ser processada
	 * @return Um mapa contendo as variáveis encontradas e os contextos de uso.
	 */
	public static Map getVariaveisUsadas(CharSequence source) {
		Matcher varsMatcher = Pattern.compile("\\$\\w+\\b",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(source);
		Map referencedVars = new HashMap();

		while (varsMatcher.find()) {
			String var = varsMatcher.group();
			referencedVars.put(var, var);
		}

		return referencedVars;
	}

	/**
	 * Retorna as variáveis usadas por uma expressão.
	 * 
	 * @param source
	 *            A expressão a ser processada
	 * @return Um mapa contendo as variáveis encontradas e os contextos de uso.
	 */
	public static Map getVariaveisUsadasComCampo(CharSequence source) {
		Matcher varsMatcher = Pattern.compile(
				"\\$\\w+(.valor|.dt_ref)?",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(source);
		Map referencedVars = new HashMap();

		// For a repeated name the last occurrence's form overwrites the earlier one.
		while (varsMatcher.find()) {
			String var = varsMatcher.group();
			int indexPonto = var.indexOf('.');
			if (indexPonto == -1) {
				referencedVars.put(var, var);
			} else {
				// Somente obtem o nome da variável
				referencedVars.put(var.substring(0, indexPonto), var);
			}
		}

		return referencedVars;
	}

	/**
	 * Retorna as variáveis usadas por uma expressão. Considera a expressão de
	 * data de referência (colchetes) contida.
	 * 
	 * @param source
	 *            A expressão a ser processada
	 * @return Um mapa contendo as variáveis encontradas e os contextos de uso.
	 */
	public static Map getVariaveisUsadasComExpressaoDtRef(CharSequence source) {
		Matcher varsMatcher = Pattern.compile(
				"\\$\\w+([ \\t]*?\\[[\\w\\(\\); \\t,\\-\\+\\*/]*?\\]){0,1}",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(source);
		// Stays null when the source has no variable, so callers get null rather than an empty
		// map.
		Map referencedVars = null;

		while (varsMatcher.find()) {
			String var = varsMatcher.group();
			String exprVar = null;
			if (referencedVars == null) {
				referencedVars = new HashMap();
			}

			int indexColchete1 = var.indexOf('[');
			// The name starts with '$', so a '[' is never at index 0. Example: "$v[mes(-1)]" gives
			// key "$v" and value "mes(-1)". A reference without brackets maps to null, and the
			// last occurrence of a name wins.
			if (indexColchete1 > 0) {
				// Posições da inicial e final (sem os sinais [ e ], respecti-
				// vamente) do texto da expressão de data de referência.
				int indexColchete2 = var.lastIndexOf(']');
				exprVar = var.substring(indexColchete1 + 1, indexColchete2);
				var = var.substring(0, var.indexOf('['));
			}
			referencedVars.put(var, exprVar);
		}

		return referencedVars;
	}

	/**
	 * Retorna as variáveis usadas por uma expressão. Considera a expressão de
	 * data de referência (colchetes) contida. Retorna a expressão de data de
	 * referência com os colchetes, se contida.
	 * 
	 * @param source
	 *            A expressão a ser processada
	 * @return Um mapa contendo as variáveis encontradas e os contextos de uso.
	 */
	public static Map getVariaveisUsadasComExpressaoDtRefCompleta(
			CharSequence source) {
		// The bracket part allows only word characters, parentheses and ';'. With spaces, commas
		// or signs inside, only the bare name matches and its value is null.
		Matcher varsMatcher = Pattern.compile(
				"\\$\\w+([ \\t]*?\\[[\\w\\(\\);]*?\\]){0,1}",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(source);
		Map referencedVars = null;

		while (varsMatcher.find()) {
			String var = varsMatcher.group();
			String exprVar = null;
			if (referencedVars == null) {
				referencedVars = new HashMap();
			}

			int indexColchete1 = var.indexOf('[');
			if (indexColchete1 > 0) {
				// Guarda a referência completa, já com a expressão de data de
				// referência entre colchetes.
				exprVar = new String(var);
				var = var.substring(0, var.indexOf('['));
			}
			referencedVars.put(var, exprVar);
		}

		return referencedVars;
	}

	/**
	 * Retorna a primeira variável usada por uma expressão.
	 * 
	 * @param source
	 *            A expressão a ser processada
	 * @return O nome da variável encontrada ou null se não possui variáveis.
	 */
	public static String getVariavelUsada(CharSequence source) {
		Matcher varsMatcher = Pattern.compile("\\$\\w+\\b",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(source);
		String var = null;

		if (varsMatcher.find()) {
			var = varsMatcher.group();
		}

		return var;
	}

	/**
	 * Retorna a primeira variável usada por uma expressão.
	 * 
	 * @param source
	 *            A expressão a ser processada
	 * @param startIndex
	 *            Índice a partir de onde a expressão será processada
	 * @return Um mapa contendo o nome da variável encontrada e o campo
	 *         utilizado (vazio se nenhum), ou null se não possui variáveis.
	 */
	public static Map getVariavelUsadaComCampo(StringBuffer source,
			int startIndex) {
		// Searches only from startIndex on; an index past the buffer length throws.
		Matcher varsMatcher = Pattern.compile(
				"\\$\\w+(.valor|.dt_ref)?",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(
				source.substring(startIndex));
		Map referencedVar = null;

		if (varsMatcher.find()) {
			referencedVar = new HashMap();
			String var = varsMatcher.group();
			int indexPonto = var.indexOf('.');
			if (indexPonto == -1) {
				referencedVar.put(var, "");
			} else {
				// The field keeps its dot: "$x.valor" gives {"$x": ".valor"}, and a bare "$x"
				// gives {"$x": ""}.
				referencedVar.put(var.substring(0, indexPonto), var
						.substring(indexPonto));
			}
		}

		return referencedVar;
	}

	/**
	 * Adiciona a substituição dos ponteiros (?) para os campos.
	 * 
	 * @param select
	 *            : StringBuffer (Select)
	 * @return int (Número de selects unidos)
	 */
	public static int insereParametroInicioSelect(StringBuffer select) {
		// The buffer must contain SELECT. With none, indexSELECT is -1 and find(-1) throws
		// IndexOutOfBoundsException. Example: "select a from t union select b from u" becomes
		// "SELECT ?, a from t union SELECT ?, b from u" and the method returns 2.
		int numSelects = 0;
		// Obtém a posição inicial do "select"
		int indexSELECT = select.toString().toUpperCase().indexOf("SELECT");

		// Trata distinct
		Matcher distincter = Pattern.compile(
				"SELECT[ \\t\\n\\r\\f\\v]*?DISTINCT",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(select);
		// find(int) resets the matcher, so it reads the buffer as changed by earlier replacements.
		// A DISTINCT is kept only when it directly follows this SELECT; one further on belongs to
		// a later part.
		if (distincter.find(indexSELECT)) {
			if (select.indexOf(distincter.group()) == indexSELECT) {
				// The whole "SELECT   DISTINCT" span is rewritten single-spaced in uppercase, with
				// the parameter placed after DISTINCT.
				select.replace(indexSELECT, indexSELECT
						+ distincter.group().length(), "SELECT DISTINCT ?,");
			} else {
				select.replace(indexSELECT, indexSELECT + 6, "SELECT ?,");
			}
		} else {
			select.replace(indexSELECT, indexSELECT + 6, "SELECT ?,");
		}

		numSelects++;

		// Obtém a posição inicial do próximo "select" - caso uma
		// "union" seja utilizada - e insere o parâmetro também nele
		for (int indexUNION = 0; ((indexUNION = select.toString()
				.toUpperCase().indexOf("UNION", indexUNION)) >= 0); indexUNION = indexUNION + 5) {
			indexSELECT = select.toString().toUpperCase().indexOf("SELECT",
					indexUNION);

			// Trata distinct
			if (distincter.find(indexSELECT)) {
				if (select.indexOf(distincter.group(), indexSELECT) == indexSELECT) {
					select.replace(indexSELECT, indexSELECT
							+ distincter.group().length(),
							"SELECT DISTINCT ?,");
				} else {
					select.replace(indexSELECT, indexSELECT + 6, "SELECT ?,");
				}
			} else {
				select.replace(indexSELECT, indexSELECT + 6, "SELECT ?,");
			}

			numSelects++;
		}

		return numSelects;
	}

	/**
	 * Remove formatações desnecessárias para salvar como Clob.
	 * 
	 * @param formula
	 *            fórmula completa.
	 * @return fórmula tratada.
	 */
	public static String limpaFormula(char[] formula) {
		String ret = new String(formula);

		// Only CRLF pairs are converted; a lone CR stays.
		ret = ret.replaceAll("\r\n", "\n");// "\r\n" é para o windows
											// "\n" para os demais

		return ret;
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(nextDtResolucao("S;TER:15"));
	}

	/**
	 * Obtém a a próxima dta de resolução a partir da configuração de disparo
	 * fornecida.
	 * 
	 * @param cfgDisparo
	 *            Configuração de disparo no formato <unidade>;<valores>, onde a
	 *            unidade é H (hora, ex.: H;8,12), S (semana, ex.: S;SEG:9,SEG:18)
	 *            ou M (mês, ex.: M;26:13,27:13)
	 * @return A data de resolução
	 * @throws Exception
	 *             Quando a configuração está inválida
	 */
	public static Timestamp nextDtResolucao(String cfgDisparo) throws Exception {
		// -1 means "not found yet". Every unit branch must set all four values before the final
		// calendar update.
		int hora = -1;
		int dia = -1;
		int mes = -1;
		int ano = -1;

		StringTokenizer tkn = new StringTokenizer(cfgDisparo, ";");

		// Obtém a informação da unidade de tempo
		if (!tkn.hasMoreTokens()) {
			throw new Exception("A variável " + cfgDisparo
					+ " possui configuração de data de disparo inválida.");
		}
		String unidade = tkn.nextToken().trim();

		// Only the first two ';' tokens are read; anything after the second is ignored.
		if (!tkn.hasMoreTokens()) {
			throw new Exception("A variável " + cfgDisparo
					+ " possui configuração de data de disparo inválida.");
		}

		// Uses the current time in the default time zone, with the week starting on Sunday.
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		cal.setTimeInMillis(System.currentTimeMillis());

		int horaAtual = cal.get(Calendar.HOUR_OF_DAY);
		int diaAtual = cal.get(Calendar.DAY_OF_MONTH);

		if (CFG_UNIDADE_HORA.equals(unidade.toUpperCase())) {
			String horasStr = tkn.nextToken();
			String[] horasOrdenadas = horasStr.split(",");
			// Hours are sorted numerically so the first one after the current hour is the nearest
			// one today. Example: "H;12,8" at 10:30 gives 12:00 today.
			Arrays.sort(horasOrdenadas, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return Integer.parseInt(o1) - Integer.parseInt(o2);
				}
			});

			for (String strHora : horasOrdenadas) {
				int h = Integer.parseInt(strHora);
				// The comparison is strict: at 12:05 with "H;12" nothing is found and the next day
				// is used.
				if (h > horaAtual) {
					hora = h;
					dia = cal.get(Calendar.DAY_OF_MONTH);
					mes = cal.get(Calendar.MONTH);
					ano = cal.get(Calendar.YEAR);
					break;
				}
			}

			// Obtém o próximo dia, sem atenção ao dia da semana - e no primeiro
			// horário
			if (hora == -1) {
				hora = Integer.parseInt(horasOrdenadas[0]);
				cal.add(Calendar.DATE, 1);
				dia = cal.get(Calendar.DAY_OF_MONTH);
				mes = cal.get(Calendar.MONTH);
				ano = cal.get(Calendar.YEAR);
			}
		} else if (CFG_UNIDADE_SEMANA.equals(unidade.toUpperCase())) {
			int diaSemanaAtual = cal.get(Calendar.DAY_OF_WEEK);

			String diasSemanaStr = tkn.nextToken();

			StringTokenizer diasSemana = new StringTokenizer(diasSemanaStr, ",");

			int dS = -1; // Dia da semana considerado atual
			while (diasSemana.hasMoreTokens()) {
				String dSStrCompleto = diasSemana.nextToken();
				if (dSStrCompleto.indexOf(':') == -1) {
					throw new Exception(
							"A variável "
									+ cfgDisparo
									+ " possui configuração de data de disparo inválida. Deve-se utilzar ':' para separar o dia da semana da hora. Exemplo:  S;SEG:9,SEG:18 ");
				}
				String dSStr = dSStrCompleto.substring(0,
						dSStrCompleto.indexOf(':')).trim();
				// Day names must be uppercase as in the CFG_SEMANA constants; only surrounding
				// spaces are trimmed.
				dS = getValorDiaSemana(dSStr);

				// Verificação do valor para informar ao consultor
				if (dS == -1) {
					throw new Exception(
							"A variável "
									+ cfgDisparo
									+ " possui configuração de data de disparo inválida. O dia da semana informado: "
									+ dSStr
									+ " não é válido. Os dias válidos são: DOM, SEG, TER, QUA, QUI, SEX e SAB");
				}

				// The first entry on or after today's weekday wins, so entries should be listed in
				// week order from Sunday for the nearest one to be chosen. On today's weekday an
				// entry counts only if its hour is later than the current hour. Example:
				// "S;SEG:9,SEG:18" on a Monday at 10h gives Monday 18:00.
				if (dS >= diaSemanaAtual) {
					hora = Integer.parseInt(dSStrCompleto.substring(
							dSStrCompleto.indexOf(':') + 1).trim());
					// Obtém a data
					if (dS != diaSemanaAtual) {
						while (cal.get(Calendar.DAY_OF_WEEK) != dS) {
							// Adding to DAY_OF_WEEK moves one calendar day, like DATE.
							cal.add(Calendar.DAY_OF_WEEK, 1);
						}
						dia = cal.get(Calendar.DAY_OF_MONTH);
						mes = cal.get(Calendar.MONTH);
						ano = cal.get(Calendar.YEAR);
						break;
					} else if (hora > horaAtual) {
						dia = cal.get(Calendar.DAY_OF_MONTH);
						mes = cal.get(Calendar.MONTH);
						ano = cal.get(Calendar.YEAR);
						break;
					}
				}

				dS = -1;
			}

			// Obtém o dia da semana subsequente e sua respectiva horagem
			if (dia == -1) {
				String dSStr = diasSemanaStr.substring(0,
						diasSemanaStr.indexOf(':')).trim();
				if (diasSemanaStr.indexOf(',') == -1) {
					hora = Integer.parseInt(diasSemanaStr.substring(diasSemanaStr.indexOf(':') + 1).trim());
				} else {
					hora = Integer.parseInt(diasSemanaStr.substring(
							diasSemanaStr.indexOf(':') + 1, 
							diasSemanaStr.indexOf(',')).trim());
				}
				
				dS = getValorDiaSemana(dSStr);

				// Verificação do valor para informar ao consultor
				if (dS == -1) {
					throw new Exception(
							"A variável "
									+ cfgDisparo
									+ " possui configuração de data de disparo inválida. O dia da semana informado: "
									+ dSStr
									+ " não é válido. Os dias válidos são: DOM, SEG, TER, QUA, QUI, SEX e SAB");
				}

				cal.add(Calendar.DATE, 1);
				while (cal.get(Calendar.DAY_OF_WEEK) != dS) {
					cal.add(Calendar.DAY_OF_WEEK, 1);
				}
				dia = cal.get(Calendar.DAY_OF_MONTH);
				mes = cal.get(Calendar.MONTH);
				ano = cal.get(Calendar.YEAR);
			}
		} else if (CFG_UNIDADE_MES.equals(unidade.toUpperCase())) {
			int mesAtual = cal.get(Calendar.MONTH);

			String mesesStr = tkn.nextToken();

			StringTokenizer meses = new StringTokenizer(mesesStr, ",");

			int dM = -1; // Dia do mês considerado atual
			while (meses.hasMoreTokens()) {
				String mesStrCompleto = meses.nextToken();
				if (mesStrCompleto.indexOf(':') == -1) {
					throw new Exception(
							"A variável "
									+ cfgDisparo
									+ " possui configuração de data de disparo inválida. Deve-se utilzar ':' para separar o dia do mês da hora. Exemplo:  M;26:13,27:13 ");
				}

				String diaStr = mesStrCompleto.substring(0, mesStrCompleto
						.indexOf(':')).trim();
				dM = Integer.parseInt(diaStr);
				// Day 0 means the last day of the current month, e.g. 30 in a 30-day month. It is
				// replaced before the range check.
				if(dM == 0) {
					dM = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				}

				// Verificação do valor para informar ao consultor
				if (dM < 0 || dM > 31) {
					throw new Exception(
							"A variável "
									+ cfgDisparo
									+ " possui configuração de data de disparo inválida. O dia do mês informado: "
									+ diaStr
									+ " não é válido. Os dias válidos variam de 0 a 31, onde 0 é utilizado para representar o último dia do mês.");
				}

				// Same rule as the week scan: the first entry on or after today's day of the month
				// wins, and today counts only for a later hour. Example: "M;26:13" on the 20th
				// gives the 26th at 13:00.
				if (dM >= diaAtual) {
					hora = Integer.parseInt(mesStrCompleto.substring(
							mesStrCompleto.indexOf(':') + 1).trim());

					// Atualiza a data
					if (dM != diaAtual) {
						// This walks day by day, so a day the current month lacks, such as 31 in a
						// 30-day month, lands in the next month that has it.
						while (cal.get(Calendar.DAY_OF_MONTH) != dM) {
							cal.add(Calendar.DATE, 1);
						}
						dia = cal.get(Calendar.DAY_OF_MONTH);
						mes = cal.get(Calendar.MONTH);
						ano = cal.get(Calendar.YEAR);
						break;
					} else if (hora > horaAtual) {
						dia = cal.get(Calendar.DAY_OF_MONTH);
						mes = cal.get(Calendar.MONTH);
						ano = cal.get(Calendar.YEAR);
						break;
					}
				}

				dM = -1;
			}

			// Obtém o mês subsequente e sua respectiva dtagem
			if (dia == -1) {
				String diaStr = mesesStr.substring(0, mesesStr.indexOf(':')).trim();
				if (mesesStr.indexOf(',') == -1) {
					hora = Integer.parseInt(mesesStr.substring(mesesStr.indexOf(':') + 1).trim());
				} else {
					hora = Integer.parseInt(mesesStr.substring(
							mesesStr.indexOf(':') + 1, 
							mesesStr.indexOf(',')).trim());
				}
				
				dM = Integer.parseInt(diaStr);

				// Verificação do valor para informar ao consultor
				if (dM < 0 || dM > 31) {
					throw new Exception(
							"A variável "
									+ cfgDisparo
									+ " possui configuração de data de disparo inválida. O dia do mês informado: "
									+ diaStr
									+ " não é válido. Os dias válidos variam de 0 a 31, onde 0 é utilizado para representar o último dia do mês.");
				}

				if (dM > 0) {
					cal.add(Calendar.DATE, 1);
					while (cal.get(Calendar.DAY_OF_MONTH) != dM) {
						cal.add(Calendar.DATE, 1);
					}
				} else {
					// Day 0 moves to day 1 before adding a month, so the month step cannot clamp.
					// It then takes that month's last day, e.g. February 28 or 29 from any day of
					// January.
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				}
				dia = cal.get(Calendar.DAY_OF_MONTH);
				mes = cal.get(Calendar.MONTH);
				ano = cal.get(Calendar.YEAR);
			}
		} else {
			throw new Exception(
					"A configuração do disparo permite as seguintes unidades de disparo: H (hora), S (semana), M (mês)");
		}

		// Minutes, seconds and milliseconds are zeroed. The hour is not range-checked, and the
		// lenient calendar rolls an out-of-range hour into another day.
		cal.set(Calendar.HOUR_OF_DAY, hora);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.DAY_OF_MONTH, dia);
		cal.set(Calendar.MONTH, mes);
		cal.set(Calendar.YEAR, ano);

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Substitui variáveis tabela calculada por um consumidor, definindo
	 * variáveis para cada cursor.
	 * 
	 * @param exp
	 *            A expressão na qual os campos serão tratados
	 * @return Mapa (nome do cursor: Variáveis utilizadas)
	 */
	public static Map preProcessarCursores(StringBuffer exp) {
		// A cursor is "$name = [optional {ds} and words] select ... ;". It ends at the first ';',
		// even across lines.
		Pattern pattern = Pattern.compile("\\$\\w+[ \\t\\n\\r\\f\\v]*?=[ \\t\\n\\r\\f\\v]*?[\\{\\}\\w \\t\\n\\r\\f\\v]*?[ \\t\\n\\r\\f\\v]*?select.*?;",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		StringBuffer expClone = new StringBuffer(exp.toString());
		// Matching runs on a copy so that replacements in exp do not shift the matcher's
		// positions.
		Matcher matcher = pattern.matcher(expClone);
		
		Map cursores = new HashMap(); // (nome do cursor: Variáveis utilizadas)
		
		// Converte a definição do cursor
		while (matcher.find()) {
			String declaracaoCursor = matcher.group();
			
			int igualIndex = declaracaoCursor.indexOf("=");
			
			// Obtém o nome do cursor
			String nomeCursor = declaracaoCursor.substring(0, igualIndex).trim();
			
			// Obtém o select
			StringBuffer select = new StringBuffer(declaracaoCursor.substring(igualIndex + 1, declaracaoCursor.indexOf(";")).trim());
			// Line breaks are removed because the select is placed inside a Java string literal.
			VariavelUtils.removeSaltoLinha(select);
			
			// Novo buffer para reformar o cursor 
			StringBuffer cursorJava = new StringBuffer(nomeCursor);
			// Example: "$c = select a from t;" becomes $c = new Cursor("select a from t", ((Map)
			// _var.get("_cursores")).get("$c"));_cursoresConectados.add($c);
			cursorJava.append(" = new Cursor(\"");
			cursorJava.append(select);
			cursorJava.append("\", ((Map) _var.get(\"_cursores\")).get(\"");
			cursorJava.append(nomeCursor);
			cursorJava.append("\"));");
			
			// Armazena este cursor para ser "desconectado" ao final
			cursorJava.append("_cursoresConectados.add(").append(nomeCursor).append(");");
			
			StringUtils.replaceString(declaracaoCursor, cursorJava
					.toString(), exp, false);
			
			// Keeps parameters in the order of their first appearance, uppercased and without the
			// ':'. A repeated parameter keeps a single entry.
			Map campos = new LinkedHashMap(); // (nome do campo, último valor).
			
			// Processa os ponteiros da definição do cursor
			Pattern patternCampos = Pattern.compile(":\\w+");
			Matcher matcherCampos = patternCampos.matcher(declaracaoCursor);
			while (matcherCampos.find()) {
				// Obtém o nome do campo e define que na expressão Java o ponteiro deve ser substituído por ?
				String campoCorrente = matcherCampos.group();
				campos.put(campoCorrente.substring(1).toUpperCase(), null); // Armazena
				StringUtils.replaceString(campoCorrente, "?", exp, false);
			}

			// Tratar cursores sobre outros cursores
			VariavelUtils.preProcessarVarsTabCalc(exp, nomeCursor);
			
			// Retorna o mapa com as variávies de cada cursor
			cursores.put(nomeCursor, campos);
		}
		
		return cursores;
	}


	/**
	 * Substitui variáveis apontando para campos, não tabelas calculadas.
	 * 
	 * @param exp
	 *            A expressão na qual os campos serão tratados
	 * @param excecaoVar
	 *            Uma variável que pode conter como variável de campo sua
	 *            definição.
	 */
	public static void preProcessarVarsCampos(StringBuffer exp,
			String excecaoVar) {
		// null means no variable is exempt.
		if (excecaoVar == null) {
			excecaoVar = "";
		}
		Pattern pattern = Pattern.compile("\\$\\w+\\.\\w+\\(?",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		StringBuffer expClone = new StringBuffer(exp.toString());
		Matcher matcher = pattern.matcher(expClone);

		// Tratar campos sobre variáveis tabela calculada sobre outros cursores
		while (matcher.find()) {
			String var = matcher.group();

			int parenteseIndex = var.indexOf("(");

			// É um campo, definido conforme um cursor ?
			if (parenteseIndex < 0
					&& !var.substring(0, var.indexOf(".")).equalsIgnoreCase(
							excecaoVar)) {
				StringUtils.replaceString(var, traduzVariavel(var), exp, false);
			}
		}
	}

	/**
	 * Substitui as variáveis pelos campos ou métodos necessários para o
	 * funcionamento conforme Java, correspondente ao campo ou método chamado.
	 * 
	 * @param exp
	 *            A expressão na qual os campos serão tratados
	 * @param nomeVar
	 *            Nome da variável
	 */
	public static void preProcessarVarsTabCalc(StringBuffer exp, String nomeVar) {
		// Tratar sets nos campos de variáveis tabela calculada
		Pattern pattern = Pattern.compile("\\" + nomeVar
				+ "\\.\\w+?[ \\t\\n\\r\\f\\v]*?=(?!=).*?;");
		// nomeVar includes its leading '$', which the pattern escapes with a backslash. Other
		// regex characters in the name are not escaped.
		StringBuffer expClone = new StringBuffer(exp.toString());
		Matcher matcher = pattern.matcher(expClone);

		// Tratar campos sobre variáveis tabela calculada sobre outros cursores
		while (matcher.find()) {
			// Example: "$c.total = a + 1;" becomes $c.set("TOTAL", a + 1); and the value keeps its
			// leading space. Sets are rewritten before gets so that an assignment target is not
			// turned into a get.
			String trecho = matcher.group();

			StringBuffer sbSet = new StringBuffer();
			sbSet.append(trecho.substring(trecho.indexOf("$"), trecho
					.indexOf(".")));
			sbSet.append(".set(\"");
			sbSet.append(trecho.substring(trecho.indexOf(".") + 1, trecho
					.indexOf("=")).trim().toUpperCase());
			sbSet.append("\",");
			sbSet.append(trecho.substring(trecho.indexOf("=") + 1, trecho
					.indexOf(";")));
			sbSet.append(");");

			StringUtils.replaceString(trecho, sbSet.toString(), exp, false);
		}

		// Tratar gets nos campos das variáveis tabela calculada
		pattern = Pattern.compile("\\" + nomeVar + "\\.\\w+\\(?");
		expClone = new StringBuffer(exp.toString());
		matcher = pattern.matcher(expClone);

		// Tratar campos sobre variáveis tabela calculada sobre outros cursores
		while (matcher.find()) {
			String trecho = matcher.group();

			// Matches followed by "(" are skipped. This also covers the "$c.set(" calls produced
			// above. Example: "$c.total" becomes $c.get("TOTAL").
			if (trecho.indexOf("(") < 0) {
				StringBuffer sbGet = new StringBuffer();
				sbGet.append(trecho
						.substring(trecho.indexOf("$"), trecho.indexOf(".")));
				sbGet.append(".get(\"");
				sbGet
						.append(trecho.substring(trecho.indexOf(".") + 1).trim()
								.toUpperCase());
				sbGet.append("\")");

				StringUtils
						.replaceString(trecho, sbGet.toString(), exp, false);
			}
		}
	}

	/**
	 * Processa uma SQL substituindo as variáveis encontradas por suas tabelas
	 * temporárias.
	 * 
	 * @param sql
	 *            StringBuffer contendo a sql a ser processadas
	 */
	public static void processVarsInSQL(StringBuffer sql) {
		// Keys come longest first, so each reference is replaced before any shorter reference that
		// is its prefix.
		Map referencedVarsParameters = getReferencedVarsParameters(sql);
		Iterator ite = referencedVarsParameters.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			String usedVar = (String) entry.getKey();
			VariableParameters varParameter = (VariableParameters) entry
					.getValue();

			// The name keeps its '$', which substring(1) drops: "$vendas" gives "BI_VENDAS".
			String biTable = "BI_"
					+ varParameter.name.substring(1).toUpperCase();

			// A column takes precedence over a property: "$vendas.total" becomes
			// "BI_VENDAS.total", the column keeping its leading dot. Only ".dt_ref" is accepted as
			// a property, mapped to DTREF; any other property throws. A bare "$vendas" becomes the
			// table name.
			if (StringUtils.getEmptyAsNull(varParameter.column) == null) {
				if (StringUtils.getEmptyAsNull(varParameter.property) != null) {
					if (".dt_ref".equals(varParameter.property)) {
						StringUtils.replaceString(
								usedVar,
								biTable + ".DTREF", sql, true);
					} else {
						throw new IllegalArgumentException(
								"A propriedade "
										+ varParameter.property
										+ " não pode ser utilizada em variáveis do tipo SQL.");
					}
				} else {
					StringUtils.replaceString(usedVar, biTable, sql, true);
				}
			} else {
				StringUtils.replaceString(usedVar, biTable
						+ varParameter.column, sql, true);
			}
		}
	}

	/**
	 * Remove saltos de linha.
	 * 
	 * @param sb
	 */
	public static void removeSaltoLinha(StringBuffer sb) {
		// Windows se utiliza de 2 caracteres de salto de linha, para os demais
		// computadores, um. Remove os dois.
		StringUtils.replaceString("\r\n", " ", sb, true);
		// CRLF is replaced first so it becomes one space rather than two; a lone CR stays.
		StringUtils.replaceString("\n", " ", sb, true);
	}

	/**
	 * "repita para" simples, apenas faz while, não transforma outros repita.
	 * 
	 * @param source
	 */
	public static void repitaParaWhileSimples(StringBuffer source) {
		// Everything from "para" to the opening brace must be on one line. Example: "repita para
		// $c {" becomes "while ($c.next()) {".
		Matcher repita = Pattern.compile("\\brepita[ \\t\\n\\r\\f\\v]*?para.*?\\{").matcher(new StringBuffer(source.toString()));

		while (repita.find()) {
			// Obtém o código do repita para
			String repitaSource = repita.group();

			String variavel = getVariavelUsada(repitaSource);

			String repitaReplace = "while (" + variavel + ".next()) {";

			StringUtils.replaceString(repitaSource, repitaReplace, source, false);
		}
	}

	/**
	 * Retorna as colunas informadas entre parênteses em uma expressão tab().
	 * 
	 * @param tab
	 * @return Uma coleção com as colunas, ou null se não houver parênteses
	 * @heranca
	 */
	public static Collection tabParseColunas(String tab) {

		int inicioParentese = tab.indexOf('(');

		// Se fórmula inválida
		if (inicioParentese == -1) {
			return null;
		}

		// Columns lie between the first '(' and the first ')', split on spaces and commas, so "(A,
		// B)" gives [A, B]. A '(' without a ')' throws.
		String strCols = tab.substring(inicioParentese + 1, tab.indexOf(')'));

		StringTokenizer st = new StringTokenizer(strCols, " ,");
		Collection colunas = new ArrayList();

		while (st.hasMoreTokens()) {
			colunas.add(st.nextToken());
		}

		return colunas;
	}

	/**
	 * Retorna a expressão de uma data de referência passada para um tab().
	 * 
	 * @param tab
	 * @return A expressão ou null se não houver.
	 * @heranca
	 */
	public static String tabParseExpDataRef(String tab) {
		int inicioColchete = tab.indexOf('[');

		// Se não há expressão de data de referência
		if (inicioColchete == -1) {
			return null;
		}

		// Runs from the first '[' to the last ']', so nested brackets stay whole.
		return tab.substring(inicioColchete + 1, tab.lastIndexOf(']'));
	}

	/**
	 * Traduz os pontos da variável para representação em uma classe java.
	 * 
	 * @param var
	 *            A variável a ser traduzida
	 * @return A variável traduzida.
	 */
	public static String traduzVariavel(String var) {
		StringBuffer varTraduzida = new StringBuffer();
		StringTokenizer strTokenizer = new StringTokenizer(var, ".");

		int tokenAtual = 0;
		while (strTokenizer.hasMoreTokens()) {
			String token = strTokenizer.nextToken();

			// Primeiro token
			if (tokenAtual == 0) {
				varTraduzida.append(token);
			} else {
				// Campo valor tratado pela classe java
				if (token.equals("valor") || token.equals("dt_ref")) {
					varTraduzida.append('.').append(token);
				}
				// Outros campos tratados como : <nome da variável>_<nome
				// do campo>
				else {
					varTraduzida.append('_').append(token.toUpperCase());
				}
			}

			tokenAtual++;
		}

		return varTraduzida.toString();
	}

	/**
	 * Maps the uppercase day codes to Calendar constants. Anything else, including lowercase,
	 * gives -1.
	 */
	private static int getValorDiaSemana(String diaSemana) {
		int dS = -1;
		if (CFG_SEMANA_SEGUNDA.equals(diaSemana)) {
			dS = Calendar.MONDAY;
		} else if (CFG_SEMANA_TERCA.equals(diaSemana)) {
			dS = Calendar.TUESDAY;
		} else if (CFG_SEMANA_QUARTA.equals(diaSemana)) {
			dS = Calendar.WEDNESDAY;
		} else if (CFG_SEMANA_QUINTA.equals(diaSemana)) {
			dS = Calendar.THURSDAY;
		} else if (CFG_SEMANA_SEXTA.equals(diaSemana)) {
			dS = Calendar.FRIDAY;
		} else if (CFG_SEMANA_SABADO.equals(diaSemana)) {
			dS = Calendar.SATURDAY;
		} else if (CFG_SEMANA_DOMINGO.equals(diaSemana)) {
			dS = Calendar.SUNDAY;
		}

		return dS;
	}

	private static int getValorMes(String mes) {
		int valorMes = -1;
		if (CFG_MES_JANEIRO.equals(mes)) {
			valorMes = Calendar.JANUARY;
		} else if (CFG_MES_FEVEREIRO.equals(mes)) {
			valorMes = Calendar.FEBRUARY;
		} else if (CFG_MES_MARCO.equals(mes)) {
			valorMes = Calendar.MARCH;
		} else if (CFG_MES_ABRIL.equals(mes)) {
			valorMes = Calendar.APRIL;
		} else if (CFG_MES_MAIO.equals(mes)) {
			valorMes = Calendar.MAY;
		} else if (CFG_MES_JUNHO.equals(mes)) {
			valorMes = Calendar.JUNE;
		} else if (CFG_MES_JULHO.equals(mes)) {
			valorMes = Calendar.JULY;
		} else if (CFG_MES_AGOSTO.equals(mes)) {
			valorMes = Calendar.AUGUST;
		} else if (CFG_MES_SETEMBRO.equals(mes)) {
			valorMes = Calendar.SEPTEMBER;
		} else if (CFG_MES_OUTUBRO.equals(mes)) {
			valorMes = Calendar.OCTOBER;
		} else if (CFG_MES_NOVEMBRO.equals(mes)) {
			valorMes = Calendar.NOVEMBER;
		} else if (CFG_MES_DEZEMBRO.equals(mes)) {
			valorMes = Calendar.DECEMBER;
		}
		
		return valorMes;
	}

	/**
	 * Parts of one reference: the name with its '$', the property and column each with a leading
	 * dot, and the date reference expression without brackets. Absent parts are "".
	 */
	public static class VariableParameters {
		public VariableParameters(String name, String property,
				String column, String dtRefExpression) {
			this.name = name;
			this.property = property;
			this.column = column;
			this.dtRefExpression = dtRefExpression;
		}

		public String name;
		public String property;
		public String column;
		public String dtRefExpression;

		public String toString() {
			return "[name: " + name + ", property: " + property + ", column: "
					+ column + ", dt_ref: " + dtRefExpression + "]";
		}
	}
}
