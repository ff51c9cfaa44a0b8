/*
 * Resolves scheduled variables: once the wake-up time stored in MSDProximaResolucao has passed,
 * the bean loads the due active MSDVariavel rows in ORDEM order and resolves each one. A
 * variable's value comes from its formula text, from a SQL query on the default or a named data
 * source, or from an MSDInterpreter expression. Scalar results are saved through the
 * MSDVarsResolvidas entity, one row per variable and reference date. Table results are copied into
 * BI_ prefixed tables keyed by DTREF. All of this runs under a ResourceLock named after JobsLock,
 * and per-variable errors from scheduled runs are gathered into one queued notification message. A
 * forced path for one variable backs testing and reports failures as returned text instead of
 * mail.
 */
package br.com.meldaria.msd.model.jobs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDProximaResolucaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDVariavelVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDVarsResolvidasVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.msd.model.interpreter.MSDInterpreter;
import br.com.meldaria.msd.model.interpreter.RecordSet;
import br.com.meldaria.msd.model.interpreter.RepositorioVariavel;
import br.com.meldaria.msd.model.util.JobsLock;
import br.com.meldaria.msd.model.util.VariavelUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ColetorDadosJobBean implements SessionBean {
	
	/**
	 * TIPO codes: V takes the cleaned formula text as the value, S runs the formula as SQL, and C
	 * evaluates it with the interpreter.
	 */
	private static final String ENTRADA_VALOR = "V";
	private static final String ENTRADA_SQL = "S";
	private static final String ENTRADA_CALCULADO = "C";
	
	/**
	 * TIPOSAIDA codes. With T, the result goes to a table and the variable's value becomes the
	 * table name. With D, R and H, the value is stored as epoch milliseconds in text form.
	 */
	private static final String SAIDA_INTEIRO = "I";
	private static final String SAIDA_DECIMAL = "F";
	private static final String SAIDA_TEXTO = "S";
	private static final String SAIDA_TABELA = "T";
	private static final String SAIDA_DATA = "D";
	private static final String SAIDA_DATAHORA = "R";
	private static final String SAIDA_HORA = "H";
	
	/**
	 * Sentinel passed as both codVar and ordem to select the scheduled path; resolveVariaveis
	 * treats any other codVar as a forced run.
	 */
	private static final int EXECUTAR_NORMALMENTE = -1;
	
	/**
	 * Wait limit in milliseconds (one minute) given to ResourceLock.getLock when taking the shared
	 * jobs lock.
	 */
	private static final long LOCK_TIMEOUT = 60000L;

	/**
	 * Shared by resolveVariaveis and incluirAlterarVariavelResolvida. It is created at the start
	 * of onSchedule or resolveVariavelParaTeste and nulled afterwards, so those private methods
	 * only work while one of the two is running.
	 */
	private MSDInterpreter interpretador;
	
	/**
	 * Start-of-day time of the last queued error message, kept per bean instance;
	 * sendNotifcationMail compares it with today to queue at most one message a day.
	 */
	private Timestamp lastNotificationMail;
	
	public void ejbActivate() throws EJBException, RemoteException {
		
	}
	
	public void ejbCreate() throws CreateException {
		
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
		
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
		
	}
	
    /**
     * In five-field cron notation this matches every minute; onSchedule itself skips runs until
     * the stored wake-up time is reached.
     */
    @SuppressWarnings("unchecked")
	public String getScheduleConfig() throws Exception {
    	
    	return "* * * * *";
    }
    
    /**
     * Opens a session that neither reuses JDBC connections nor times out, then resolves every due
     * variable. Afterwards it rewrites the wake-up row in its own transaction, so the next call
     * knows when to work again.
     */
    public void onSchedule() throws Exception {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		hnd.setReuseJDBCConnection(false);
    		hnd.setCanTimeout(false);
    		// getDataAcordar returns the current time when no wake-up row exists. Example: stored
    		// PROXRESOL is 10:05 and the call comes at 10:03, so it returns at once; a call at
    		// 10:05 or later proceeds.
    		long dtAcordar = getDataAcordar();
    		final long dtAtual = System.currentTimeMillis();
    		if (dtAtual < dtAcordar) {
    			return;
    		}
    		// A fresh interpreter and repository per run keep values from earlier runs out of this
    		// run's evaluation.
    		interpretador = new MSDInterpreter();
    		
    		final RepositorioVariavel repositorioVariavel = new RepositorioVariavel();
	    	interpretador.setRepositorioVariavel(repositorioVariavel);
    		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		// dtAtual becomes the PROXRESOL cutoff; variables due at or before it, or never
    		// scheduled, are resolved.
    		resolveVariaveis(dtAtual, EXECUTAR_NORMALMENTE, EXECUTAR_NORMALMENTE, hnd, dwfEntityFacade);
    		
    		// This runs after resolution because incluirAlterarVariavelResolvida has just advanced
    		// PROXRESOL for each variable it saved, and the earliest remaining time is needed.
    		hnd.execWithTX(new JapeSession.TXBlock() {
    			public void doWithTx() throws Exception {
    				atualizaTabelaProxResolucao(dtAtual);
    			}
    		});
    	} finally {
    		interpretador = null;
    		JapeSession.close(hnd);
    	}
    }
    
    
    /**
     * Force-resolves one variable, plus active variables of lower ORDEM unless it is an SQL
     * variable referencing none. Any message returned by resolveVariaveis is thrown as an
     * exception. On success it returns the CODVARRES holding the variable's latest DTREF, or null
     * when none exists.
     */
    public BigDecimal resolveVariavelParaTeste(int codVar, int ordem) throws Exception {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		hnd.setReuseJDBCConnection(false);
    		
    		interpretador = new MSDInterpreter();
    		
    		final RepositorioVariavel repositorioVariavel = new RepositorioVariavel();
    		interpretador.setRepositorioVariavel(repositorioVariavel);
    		BigDecimal codVarRes = null;
    		
    		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		final String retorno = resolveVariaveis(System.currentTimeMillis(), codVar, ordem, hnd, dwfEntityFacade);
    		// resolveVariaveis signals failure by returning a message instead of throwing, so any
    		// non-null result is an error.
    		if (retorno != null) {
    			throw new Exception(retorno);
    		}
    		final JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
    		try {
    			jdbcWrapper.openSession();
    			// Grouping by CODVARRES and sorting by the newest DTREF descending puts the most
    			// recent result in the first row.
    			final PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TMDVRE.CODVARRES, MAX(DTREF) FROM TMDVRE, TMDVAR WHERE TMDVAR.CODVAR = ? AND TMDVAR.CODVAR = TMDVRE.CODVAR GROUP BY TMDVRE.CODVARRES ORDER BY MAX(DTREF) DESC");
    			pstm.setBigDecimal(1, BigDecimal.valueOf(codVar));
    			final ResultSet rset = pstm.executeQuery();
    			if (rset.next()) {
    				codVarRes = rset.getBigDecimal(1);	
    			}
    		} finally {
    			// The interpreter is released in this inner finally, so it is cleared even when
    			// the lookup query fails.
    			interpretador = null;
    			if (jdbcWrapper != null) {
    				jdbcWrapper.closeSession();
    			}
    		}
    		return codVarRes;
    	} finally {
    		JapeSession.close(hnd);
    	}
    }
    
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		
	}
	
	/**
	 * Recomputes PROXRESOL from CFGDTRESOL for the matched variables. Because AND binds tighter
	 * than OR, the filter reads as a null PROXRESOL, or an active variable whose PROXRESOL is
	 * already before now.
	 */
	private void atualizaProxExecucaoNulos(long proxExecucao) throws Exception {
		final FinderWrapper finder = new FinderWrapper("MSDVariavel", "this.PROXRESOL is NULL or this.PROXRESOL < ? AND this.ATIVA = ?", new Object[] { new Timestamp(System.currentTimeMillis()), "S"});
		final Collection variaveis = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		
		for (Iterator iter = variaveis.iterator(); iter.hasNext();) {
			PersistentLocalEntity entity = (PersistentLocalEntity) iter.next();
			MSDVariavelVO varVO = ((DynamicVO) entity.getValueObject()).wrapInterface(MSDVariavelVO.class);
			varVO.setPROXRESOL(VariavelUtils.nextDtResolucao(varVO.getCFGDTRESOL()));
			// Setting the changed value object back on the entity is what saves the new PROXRESOL.
			entity.setValueObject(varVO);
		}
		
	}
	
	/**
	 * Stores a single wake-up time for getDataAcordar: the PROXRESOL of the first active variable
	 * when ordered by PROXRESOL, otherwise the time of the run that just finished.
	 */
	private void atualizaTabelaProxResolucao(long dtUltimaResol) throws Exception {
		final Timestamp ultResol = new Timestamp(dtUltimaResol);
		final FinderWrapper finder = new FinderWrapper("MSDVariavel", "this.ATIVA = ?", new Object[] {"S"});
		finder.setOrderBy("this.PROXRESOL");
		final Collection variaveis = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		Timestamp tmProxRes = null;
		// The ascending order puts the earliest PROXRESOL first; where null values sort depends on
		// the database.
		if (variaveis.isEmpty() == false) {
			PersistentLocalEntity variavelEntity = (PersistentLocalEntity) variaveis.iterator().next();
    		final DynamicVO variavelVO = (DynamicVO) variavelEntity.getValueObject();
    		tmProxRes = variavelVO.asTimestamp("PROXRESOL");
		}
		// With no active variables, or a null first PROXRESOL, the run's own start time is stored.
		// Example: an empty table gives wake-up = dtUltimaResol, so the next minute's call
		// proceeds.
		if (tmProxRes == null) {
			tmProxRes = ultResol;
		}
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The previous rows are removed before the new one is created, so getDataAcordar reads the
		// value written here.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucao", ""));
		DynamicVO proximaResolucaoVO = dwfEntityFacade.getDefaultValueObjectInstance("MSDProximaResolucao");
		proximaResolucaoVO.setProperty("PROXRESOL", tmProxRes);
		dwfEntityFacade.createEntity("MSDProximaResolucao", proximaResolucaoVO);
	}
	
	/**
	 * Replaces each :name token whose variable has a resolved value with " ? ". It returns the
	 * resolved rows keyed by 1-based parameter position. Example: "A = :X AND B = :Y" with both
	 * resolved becomes "A =  ?  AND B =  ? " and yields {1: X's row, 2: Y's row}. Tokens with no
	 * known variable or no value stay in the text.
	 */
	private Map buildSQLVariableParameters(final StringBuffer sql, final Map variaveisPorNome, final Map resolvidasPorCodigo) throws Exception {
		final Matcher matcher = Pattern.compile(":\\w+\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(sql);
		final Map paramVars = new HashMap();
		int contaPars = 1;
		
		while (matcher.find()) {
			// Variable names carry a leading $, so the token ":TOTAL" is looked up as "$TOTAL".
			final String nomeVar = matcher.group().replace(':', '$');
			final MSDVariavelVO varVO = (MSDVariavelVO) variaveisPorNome.get(nomeVar);
			if (varVO != null) {
				MSDVarsResolvidasVO varResVO = (MSDVarsResolvidasVO) resolvidasPorCodigo.get(varVO.getCODVAR());
				if (varResVO == null) {
					varResVO = buscaVariavelResolvidaNoBanco(varVO.getCODVAR());
				}
				if (varResVO != null) {
					// Rows loaded from the database are cached so later tokens for the same
					// variable skip the lookup.
					resolvidasPorCodigo.put(varVO.getCODVAR(), varResVO);
				    paramVars.put(new Integer(contaPars++), varResVO);
				    sql.replace(matcher.start(), matcher.end(), " ? ");
				    // The edit shifts every offset after the token, so the matcher must restart on
				    // the changed buffer. The inserted ? does not match the pattern, so each
				    // replaced token is not found again.
				    matcher.reset(sql);	
				}
			}
		}
		
		return paramVars;
	}
	
	/**
	 * Finds the MSDVarsResolvidas row whose primary key equals the given code; a FinderException,
	 * meaning no such row, yields null.
	 */
	private MSDVarsResolvidasVO buscaVariavelResolvidaNoBanco(BigDecimal codVar) throws Exception {
		try {
			return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("MSDVarsResolvidas", codVar, MSDVarsResolvidasVO.class);
		} catch (FinderException e) {
			// Podemos ignorar.
		}
		return null;
	}
    
    /**
     * Runs sql on dbConnection and builds a CREATE TABLE from the result metadata, with a leading
     * DTREF column. It creates the table on mgeConnection and then inserts every result row tagged
     * with dtRef. Example: a VARCHAR column of size 30 becomes VARCHAR2(30) on Oracle and CHAR(30)
     * elsewhere.
     */
    private void createTableFromSQL(final Timestamp dtRef, final String tableName, final StringBuffer sql, final Connection mgeConnection, final Connection dbConnection, final EntityFacade dwfEntityFacade) throws Exception {
    	// Dialeto 0 = Oracle
    	final boolean isOracle = (dwfEntityFacade.getDSDescriptor().getDialect() == 0);
    	final PreparedStatement pstm = dbConnection.prepareStatement(sql.toString());
    	final ResultSet rset = pstm.executeQuery();
    	final ResultSetMetaData rsmd = rset.getMetaData();
    	final int columnCount = rsmd.getColumnCount();
    	final StringBuffer createQuery = new StringBuffer();
    	final StringBuffer insertQuery = new StringBuffer();
    	createQuery.append("CREATE TABLE ").append(tableName);
    	if (isOracle) {
    		createQuery.append(" (DTREF DATE,");
    	} else {
    		createQuery.append(" (DTREF DATETIME,");
    	}
    	insertQuery.append("INSERT INTO ").append(tableName).append(" (DTREF,");
    	for (int i = 0; i < columnCount; i++) {
    		// Column labels, meaning aliases where given, become the new table's column names, so
    		// they must be valid identifiers in the target database.
    		String name = rsmd.getColumnLabel(i + 1);
    		int type = rsmd.getColumnType(i + 1);
    		int colSize = rsmd.getColumnDisplaySize(i + 1);
    		int scale = rsmd.getScale(i + 1);
    		createQuery.append(name);
    		insertQuery.append(name);
    		if ((type == Types.VARCHAR) || (type == Types.CHAR)) {
    			if (isOracle) {
    				createQuery.append(" VARCHAR2(").append(colSize).append(")");
    			} else {
    				createQuery.append(" CHAR(").append(colSize).append(")");
    			}
    		} else if ((type == Types.DATE) || (type == Types.TIME) || (type == Types.TIMESTAMP)) {
    			if (isOracle) {
    				createQuery.append(" DATE");
    			} else {
    				createQuery.append(" DATETIME");
    			}
    		} else if ((scale == 0) && ((type == Types.NUMERIC) || (type == Types.INTEGER) || (type == Types.SMALLINT))) {
    			if (isOracle) {
    				createQuery.append(" NUMBER(").append(Math.min(colSize, 38)).append(")");
    			} else {
    				createQuery.append(" INT");
    			}
    		} else if (((scale != 0) && (type == Types.NUMERIC)) || (type == Types.DECIMAL) || (type == Types.DOUBLE) || (type == Types.FLOAT) || (type == Types.REAL)) {
    			if (isOracle) {
    				if (scale > 0) {
    					createQuery.append(" NUMBER(").append(Math.min(colSize, 38)).append(",").append(scale).append(")");
    				} else {
    					createQuery.append(" FLOAT");	
    				}
    			} else {
    				createQuery.append(" FLOAT");
    			}
    		} else if (type == Types.CLOB) {
    			if (isOracle) {
					createQuery.append(" CLOB");
				} else {
					createQuery.append(" TEXT");
				}
    		} else {
    			// An unsupported type stops the method before any CREATE TABLE is sent, so no
    			// table is left behind.
    			throw new IllegalArgumentException("O tipo de dado da coluna '" + name + "' não é suportado.");
    		}
    		// Commas go only between columns, because the DTREF part already ends with one.
    		if (i < (columnCount - 1)) {
    			createQuery.append(',');
    			insertQuery.append(',');
    		}
    	}
    	createQuery.append(")");
    	final Statement stm = mgeConnection.createStatement();
    	stm.executeUpdate(createQuery.toString());
    	insertQuery.append(") VALUES (");
    	// One placeholder for DTREF plus one per column: three columns give "?,?,?,?".
    	for (int i = 0; i < columnCount; i++) {
    		insertQuery.append("?,");
    	}
    	insertQuery.append("?)");
    	final PreparedStatement insertPstm = mgeConnection.prepareStatement(insertQuery.toString());
    	while (rset.next()) {
    		insertPstm.setTimestamp(1, dtRef);
    		for (int i = 0; i < columnCount; i++) {
    			final Object obj = rset.getObject(i + 1);
    			if (obj != null) {
    				insertPstm.setObject(i + 2, obj);
    			} else {
    				// setNull needs a SQL type, so the source column's JDBC type is reused.
    				insertPstm.setNull(i + 2, rsmd.getColumnType(i + 1));
    			}
    		}
    		insertPstm.executeUpdate();
    	}
    }
    
	/**
	 * Returns the PROXRESOL of the first MSDProximaResolucao row in milliseconds. When the lookup
	 * fails or finds no row it returns the current time, so onSchedule proceeds.
	 */
	private long getDataAcordar() {
		final FinderWrapper finder = new FinderWrapper("MSDProximaResolucao", "");
		Collection proxExec = null;
		try {
			proxExec = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDProximaResolucaoVO.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	if (proxExec == null) {
    		return System.currentTimeMillis();
    	}
    	Iterator iter = proxExec.iterator();
    	if (iter.hasNext() == false) {
    		return System.currentTimeMillis();
    	}
    	MSDProximaResolucaoVO proxResVO = (MSDProximaResolucaoVO) iter.next();
    	
    	return proxResVO.getPROXRESOL().getTime();
	}
	
	@SuppressWarnings("unchecked")
	private Map getUltimasVariaveisResolvidasBancoDados() throws Exception {
		final JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		FinderWrapper finder = null;
		try {
			final StringBuffer sql = new StringBuffer();
			sql.append("SELECT MAX (VR.CODVARRES) \n");
			sql.append("\t  ,DTREF \n");
			sql.append("  FROM TMDVRE VR, TMDVAR V \n");
			sql.append(" WHERE VR.CODVAR = V.CODVAR AND \n");
			// The subquery returns the latest date of each variable as one shared set, so a
			// variable's row also matches when its date equals another variable's latest date.
			sql.append(" \t   DTREF IN (SELECT DISTINCT (MAX (DTREF)) \n");
			sql.append("                            FROM TMDVRE, TMDVAR \n");
			sql.append("                           WHERE TMDVRE.CODVAR = TMDVAR.CODVAR \n");
			sql.append("                        GROUP BY TMDVAR.CODVAR) \n");
			sql.append("GROUP BY V.CODVAR, DTREF");
			jdbcWrapper.openSession();
			final PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
			final ResultSet rset = pstm.executeQuery();
			final Collection codUltimasVars = new ArrayList();
			while (rset.next()) {
				codUltimasVars.add(new Integer(rset.getInt(1)));
			}
			// No resolved rows means an empty map, and the entity finder is never run.
			if (codUltimasVars.size() == 0) {
				return new HashMap();
			} 
			finder = new FinderWrapper("MSDVarsResolvidas", "this.CODVARRES inCollection[0]", codUltimasVars);
			finder.setMaxResults(-1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		
		return ReflectUtils.buildMapFromCollection(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDVarsResolvidasVO.class), new ReflectUtils.KeyBuilder() {public Object build(Object item) {return ((MSDVarsResolvidasVO) item).getCODVAR();}});
	}
	
	/**
	 * Converts a query or formula result into the text kept in VALOR. Date-like values become
	 * epoch milliseconds, and integers are rounded to zero decimals through BigDecimal ("12.00"
	 * gives "12"). Any other value uses toString, and VALORPADRAO = S replaces null with a
	 * default.
	 */
	private String getValueAsString(MSDVariavelVO varVO, Object typedValue) {
		if (SAIDA_DATA.equals(varVO.getTIPOSAIDA()) || SAIDA_DATAHORA.equals(varVO.getTIPOSAIDA()) || SAIDA_HORA.equals(varVO.getTIPOSAIDA())) {
			// Date, datetime and time values (Timestamp, or the driver's plain Date or Time) are
			// stored as epoch milliseconds in text form. Example: 1000 ms after the epoch gives "1000".
			return (typedValue == null ? null : String.valueOf(((java.util.Date) typedValue).getTime()));
		} else if (SAIDA_INTEIRO.equals(varVO.getTIPOSAIDA()) && (typedValue != null)) {
			return BigDecimalUtil.getRounded(new BigDecimal(typedValue.toString()), 0).toString();
		} else {
			// Integer nulls land here because the branch above needs a non-null value. Defaults
			// are "0.0" for decimals, "0" for integers and "" for text; any other type, table
			// included, gets "0".
			if ("S".equals(varVO.getVALORPADRAO()) && (typedValue == null)) {
				if (SAIDA_DECIMAL.equals(varVO.getTIPOSAIDA())) {
					typedValue = "0.0";
				} else if (SAIDA_INTEIRO.equals(varVO.getTIPOSAIDA())) {
					typedValue = "0";
				} else if (SAIDA_TEXTO.equals(varVO.getTIPOSAIDA())) {
					typedValue = "";
				} else {
					typedValue = "0";	
				}
			}
			// Without a default, null is returned, and incluirAlterarVariavelResolvida then stores
			// nothing for this run.
			return (typedValue == null ? null : typedValue.toString()); 
		}
	}
	
	/**
	 * Copies the rows of sql on dbConnection into an existing table on mgeConnection. Columns are
	 * named by query labels, with dtRef filling the leading DTREF column. The table's columns must
	 * therefore still match the query.
	 */
	private void insertFromSQL(Timestamp dtRef, String tableName, StringBuffer sql, Connection mgeConnection, Connection dbConnection) throws Exception {
		
		PreparedStatement pstm = null;
    	PreparedStatement insertPstm = null;
    	try {
    		pstm = dbConnection.prepareStatement(sql.toString());
	    	final ResultSet rset = pstm.executeQuery();
	    	final ResultSetMetaData rsmd = rset.getMetaData();
	    	final int columnCount = rsmd.getColumnCount();
	    	final StringBuffer insertQuery = new StringBuffer();
	    	insertQuery.append("INSERT INTO ").append(tableName).append(" (DTREF,");
	    	for (int i = 0; i < columnCount; i++) {
	    		String name = rsmd.getColumnLabel(i + 1);
	    		insertQuery.append(name);
	    		if (i < (columnCount - 1)) {
					insertQuery.append(',');
				}
	    	}
	    	insertQuery.append(") VALUES (");
	    	for (int i = 0; i < columnCount; i++) {
	    		insertQuery.append("?,");
	    	}
	    	insertQuery.append("?)");
	    	insertPstm = mgeConnection.prepareStatement(insertQuery.toString());
	    	while (rset.next()) {
	    		insertPstm.setTimestamp(1, dtRef);
	    		for (int i = 0; i < columnCount; i++) {
	    			final Object obj = rset.getObject(i + 1);
	    			if (obj != null) {
	    				insertPstm.setObject(i + 2, obj);
	    			} else {
	    				insertPstm.setNull(i + 2, rsmd.getColumnType(i + 1));
	    			}
	    		}
	    		// A timeout is rethrown unchanged. Any other insert error is read as a table that
	    		// no longer fits the query, and it is wrapped with the original kept as its cause.
	    		try {
	    			insertPstm.executeUpdate();
	    		} catch (SQLTimeoutException e) {
	    			throw e;
	    		} catch (SQLException e) {
	    			IncompatibleTableException ite = new IncompatibleTableException("A estrutura atual da tabela '" + tableName + "' é incompatível com a query de busca dos dados.\nProvavelmente a query foi modificada depois da criação da tabela de dados.\nSerá necessário realizar a adequação da estrutura da tabela de forma manual.");
	    			ite.initCause(e);
	    			throw ite;
	    		}
	    	}	
    	} finally {
    		JdbcUtils.closeStatement(pstm);
    		JdbcUtils.closeStatement(insertPstm);
    	}
	}
	
	/**
	 * Writes a RecordSet filled by a calculated-table formula into tableName. If the table exists,
	 * its rows for dtRef are deleted first; if not, it is created with DTREF DATE plus one column
	 * per field, using the field map's value as the column type text. Every record is then
	 * inserted with dtRef.
	 */
	private void recordSetParaTabela(final RecordSet recordSet, final JdbcWrapper jdbcWrapper, final String tableName, final Timestamp dtRef) throws Exception {
		final Collection nomeColunas = new ArrayList();
		for (Iterator iter = recordSet.getFields().entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			nomeColunas.add(element.getKey());
		}
		recordSet.inicio();
	    final DatabaseMetaData dm = jdbcWrapper.getConnection().getMetaData();
	    // Existence is checked in the schema named after the connection's user.
	    ResultSet rset = dm.getTables(null, dm.getUserName(), tableName, null);
     	final boolean tabelaExiste = rset.next();
     	rset.close();
     	StringBuffer sql = new StringBuffer();
     	if (tabelaExiste) {
        	sql.append("SELECT count(1) FROM ").append(tableName).append(" WHERE DTREF = ?");
        	PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
     		pstm.setTimestamp(1, dtRef);
        	rset = pstm.executeQuery();
     		// The count decides whether an earlier run already wrote this reference date; deleting
     		// those rows makes a rerun replace them instead of duplicating them.
     		final boolean temReferencia = rset.next() && (rset.getInt(1) > 0);
     		pstm.close();
     		if (temReferencia) {
     			sql = new StringBuffer();
     			sql.append("DELETE FROM ").append(tableName).append(" WHERE DTREF = ? ");
     			pstm = jdbcWrapper.getPreparedStatement(sql.toString());
     			pstm.setTimestamp(1, dtRef);
     			pstm.executeUpdate();
     			pstm.close();
     		}
     	} else {
     		sql.append("CREATE TABLE ").append(tableName).append(" (DTREF DATE,");
     		for (Iterator iter1 = nomeColunas.iterator(); iter1.hasNext();) {
				String nomeColuna = (String) iter1.next();
				sql.append(nomeColuna).append("\t").append(recordSet.getFields().get(nomeColuna)).append(",");
			}
			// Swaps the trailing comma for ")", closing the column list, so "(DTREF DATE,A\tT,"
			// becomes "(DTREF DATE,A\tT)".
			sql.replace(sql.lastIndexOf(","), sql.length(), ")"); 
			PreparedStatement pstm = null;
			try {
				pstm = jdbcWrapper.getPreparedStatement(sql.toString());
				pstm.execute();
			} finally {
				JdbcUtils.closeStatement(pstm);
			}
     	}
     	// The INSERT has no column list, so values go in table order. That order is DTREF followed
     	// by the fields in getFields iteration order, as they were when the table was created.
     	sql = new StringBuffer("INSERT INTO ").append(tableName).append(" VALUES (?,");
     	for (int i = 0; i < nomeColunas.size(); i++) {
			sql.append("?,");
		}
		sql.replace(sql.lastIndexOf(","), sql.length(), ")");
		PreparedStatement pstm = null;
		try {
			pstm = jdbcWrapper.getPreparedStatement(sql.toString());
			// DTREF is bound once; bound parameters persist between executions, so only the field
			// values are rebound per record.
			pstm.setTimestamp(1, dtRef);
			while (recordSet.proximo()) {
				int parametro = 2;
				for (Iterator iter = nomeColunas.iterator(); iter.hasNext();) {
					final String nomeColuna = (String) iter.next();
					pstm.setObject(parametro, recordSet.get(nomeColuna));
					parametro++;
				}
				pstm.execute();
			}	
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}
	
	@SuppressWarnings("unchecked")
	private String resolveVariaveis(long proxExecucao, int codVar, int ordem, final JapeSession.SessionHandle hnd, final EntityFacade dwfEntityFacade) throws Exception {
		final Map variaveisPorNome = new HashMap();
		final Map variaveisPorCodigo = new HashMap();
		final Map resolvidasPorCodigo = new HashMap();
		final List resolver = new ArrayList();
		ResourceLock.LockHandle lkHnd = null;
		JdbcWrapper defJdbc = null;
		boolean execucaoForcada = codVar != EXECUTAR_NORMALMENTE;
		try {
			lkHnd = ResourceLock.getLock(JobsLock.class.getName(), LOCK_TIMEOUT);
			defJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			defJdbc.openSession();
			
			FinderWrapper finder = null;
			// Scheduled runs pick active variables whose PROXRESOL is at or before the cutoff, or
			// not yet set.
			if (!execucaoForcada) {
				finder = new FinderWrapper("MSDVariavel", "(this.PROXRESOL <= ? OR this.PROXRESOL is NULL) and this.ATIVA = ?", new Object[] { new Timestamp(proxExecucao), "S" });	
			} else {
				DynamicVO variavelVO = null;
				try {
					variavelVO = dwfEntityFacade.findEntityByPrimaryKeyAsVO("MSDVariavel", BigDecimal.valueOf(codVar));
				} catch (FinderException e) {
					// A code with no row has not been saved.
					return "A variável precisa ser salva antes de ser executada.";
				}
				// A forced run picks active variables of lower ORDEM plus the target, so that,
				// sorted by ORDEM, the predecessors are recomputed before it.
				String filter = "this.ATIVA = 'S' and (this.ORDEM < ? or codvar = ?)";
				Object[] params = new Object[] {BigDecimal.valueOf(ordem), BigDecimal.valueOf(codVar)};
				if (ENTRADA_SQL.equals(variavelVO.asString("TIPO"))) {
					
					Map refVars = VariavelUtils.getReferencedVarsParameters(new StringBuffer(VariavelUtils.limpaFormula(variavelVO.asClob("FORMULA"))));
					// An SQL variable that references no other variables is resolved alone.
					if (refVars == null || refVars.isEmpty()) {
						filter = "this.CODVAR = ?";
						params = new Object[] {variavelVO.asBigDecimal("CODVAR")};
					}
					
				}
				finder = new FinderWrapper("MSDVariavel", filter, params);
			
			}
			
			finder.setMaxResults(-1);
			finder.setOrderBy("this.ORDEM");
			
			final Collection variaveis = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDVariavelVO.class);
			boolean varParamExiste = false;
			BigDecimal codVarParam = BigDecimal.valueOf(codVar);
			for (Iterator iter = variaveis.iterator(); iter.hasNext();) {
				final MSDVariavelVO varVO = (MSDVariavelVO) iter.next();
				// The target is kept even when inactive, which can happen under the CODVAR-only
				// filter. Every fetched variable is indexed by name and code whether or not it is
				// resolved.
				if ("S".equals(varVO.getATIVA()) || codVarParam.equals(varVO.getCODVAR())) {
					resolver.add(varVO);
					if (codVarParam.equals(varVO.getCODVAR())) {
						varParamExiste = true;
					}
				}
				variaveisPorNome.put(varVO.getNOMEVAR(), varVO);
				variaveisPorCodigo.put(varVO.getCODVAR(), varVO);
			}
			
			// If the finder left out the target, for example an inactive one under the ORDEM
			// filter, the same message as for an unsaved variable is returned.
			if (execucaoForcada && !varParamExiste) {
				return "A variável precisa ser salva antes de ser executada.";
			}
			
			final StringBuffer mailMsg = new StringBuffer();
				
			// The loop follows ORDEM, so results saved earlier in this run are already in
			// resolvidasPorCodigo when later variables are resolved.
			for (Iterator iter = resolver.iterator(); iter.hasNext();) {
				final MSDVariavelVO varVO = (MSDVariavelVO) iter.next();
				
				if (varVO.getFORMULA() == null && execucaoForcada) {
					throw new Exception("Fórmula não pode ser nula!");
				}
				
				try {
					String valorVariavel = null;
					// EXPDTREF is evaluated against the interpreter's internal variables to get
					// the reference date that tags both the saved value and any table rows.
					final Timestamp dtRef = (Timestamp) interpretador.buildScriptExpressionFromInternalVariables(varVO.getEXPDTREF()).evaluate();
					
					if (varVO.getTIPO().equals(ENTRADA_VALOR)) {
						valorVariavel = VariavelUtils.limpaFormula(varVO.getFORMULA());
					} else if (varVO.getTIPO().equals(ENTRADA_SQL)) {
						StringBuffer select = new StringBuffer(VariavelUtils.limpaFormula(varVO.getFORMULA()));
						
						final String dsName = VariavelUtils.getDSNameFromSQL(select);
						JdbcWrapper otherJDBC = null;
						try {
							Connection conConsulta;
							// A named data source other than MGEDS gets its own wrapper, closed in
							// the finally below; otherwise the query uses the default connection
							// opened under the lock.
							if ((dsName != null) && (dsName.equalsIgnoreCase("MGEDS") == false)) {
								otherJDBC = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
								otherJDBC.openSession();
								conConsulta = otherJDBC.getConnection();
							} else {
								conConsulta = defJdbc.getConnection();
							}
							final boolean saidaParaTabela = varVO.getTIPOSAIDA().equals(SAIDA_TABELA);
							
							// processVarsInSQL edits the query text in place before it is run or
							// used to build a table.
							VariavelUtils.processVarsInSQL(select);
							if (saidaParaTabela) {
								// The table name drops the variable name's first character, so
								// "$vendas" becomes "BI_VENDAS".
								final String tableName = "BI_" +  varVO.getNOMEVAR().substring(1).toUpperCase().trim();
								final DatabaseMetaData dm = defJdbc.getConnection().getMetaData();
								ResultSet rset = dm.getTables(null, dm.getUserName(), tableName, null);
								final boolean tabelaExiste = rset.next();
								rset.close();
								int numParams = 1;
								
								// For an existing table, rows for dtRef are deleted and the new
								// rows inserted in one transaction of their own, so rerunning a
								// reference date replaces its data. A missing table is instead
								// created and filled on the default connection without execWithTX.
								if (tabelaExiste) {
									hnd.execWithTX(new JapeSession.TXBlock() {
										public void doWithTx() throws Exception {
											JdbcWrapper defTxJdbc = null;
											try {
												defTxJdbc = dwfEntityFacade.getJdbcWrapper();
												defTxJdbc.openSession();
												StringBuffer sql = new StringBuffer();
								     			sql.append("SELECT COUNT(1) FROM ").append(tableName).append(" WHERE DTREF = ?");
								     			PreparedStatement pstm = defTxJdbc.getPreparedStatement(sql.toString());
								     			pstm.setTimestamp(1, dtRef);
								     			ResultSet rset = pstm.executeQuery();
								     			final boolean temReferencia = rset.next() && (rset.getInt(1) > 0);
								     			rset.close();
								     			pstm.close();
								     			if (temReferencia) {
								     				sql = new StringBuffer();
								     				sql.append("DELETE FROM ").append(tableName).append(" WHERE DTREF = ? ");
								     				pstm = defTxJdbc.getPreparedStatement(sql.toString());
								     				pstm.setTimestamp(1, dtRef);
								     				pstm.executeUpdate();
								     				pstm.close();
								     			}
								     			insertFromSQL(dtRef, tableName, select, defTxJdbc.getConnection(), conConsulta);
											} finally {
												JdbcWrapper.closeSession(defTxJdbc);
											}
										}
									});	
								} else {
									createTableFromSQL(dtRef, tableName, select, defJdbc.getConnection(), conConsulta, dwfEntityFacade);	
								}
								valorVariavel = tableName;
							 } else {
	 						PreparedStatement pstm = null;
	 						try {
								pstm = conConsulta.prepareStatement(select.toString());
								ResultSet rset = pstm.executeQuery();
								// Only the first column of the first row is used. With no rows the
								// value stays null, no default is applied, and nothing is saved.
								if (rset.next()) {
									valorVariavel = getValueAsString(varVO, rset.getObject(1));
								}	
	 						} finally {
	 							JdbcUtils.closeStatement(pstm);
	 						}
							}
						} finally {
							JdbcWrapper.closeSession(otherJDBC);
						}
					} else if (ENTRADA_CALCULADO.equals(varVO.getTIPO())) {
						// The interpreter is given the default wrapper so that formula evaluation
						// can use the same session.
						interpretador.setJdbcWrapper(defJdbc);
						if (!SAIDA_TABELA.equals(varVO.getTIPOSAIDA())) {
							final MSDInterpreter.ScriptExpression scriptExpression = interpretador.buildScriptExpression(VariavelUtils.limpaFormula(varVO.getFORMULA()), true);
							// Every variable the expression requires must be among those fetched,
							// or this variable fails. The latest stored result for each is also
							// put into resolvidasPorCodigo, even when it is null.
							for (Iterator ite = scriptExpression.getRequiredVariables().iterator(); ite.hasNext();) {
								final String nomeVar = (String) ite.next();
								final MSDVariavelVO refVarVO = (MSDVariavelVO) variaveisPorNome.get(nomeVar);
								if (refVarVO == null) {
									throw new IllegalArgumentException("Variável '" + nomeVar + "' referenciada na fórmula da variável '" + varVO.getNOMEVAR() + "' não existe.");
								}
								MSDVarsResolvidasVO refVarResVO = (MSDVarsResolvidasVO) resolvidasPorCodigo.get(refVarVO.getCODVAR());
								if (refVarResVO == null) { // A variável referenciada ainda não foi resolvida nesta chamada; busca o último valor no banco.
									refVarResVO = buscaVariavelResolvidaNoBanco(refVarVO.getCODVAR());
									resolvidasPorCodigo.put(refVarVO.getCODVAR(), refVarResVO);
								}
							}
							valorVariavel = getValueAsString(varVO, scriptExpression.evaluate());
						} else {
							// The name part after the first $ is used, so "$abc" gives "BI_ABC".
							final String tableName = "BI_" +  varVO.getNOMEVAR().substring(varVO.getNOMEVAR().indexOf('$') + 1).trim().toUpperCase();
							final Map fields = VariavelUtils.getCamposTabCalc(varVO.getCODVAR(), defJdbc);
							final RecordSet recordSet = new RecordSet(varVO.getNOMEVAR(), fields);
							interpretador.setVar(varVO.getNOMEVAR(), recordSet);
							final Object ret = interpretador.buildCalculadoTabelaExpression(VariavelUtils.limpaFormula(varVO.getFORMULA()), varVO.getNOMEVAR()).evaluate();
							// The table expression returns null on success; any other result is
							// its error text.
							if (ret != null) {
								throw new IllegalArgumentException(ret.toString());
							}
							valorVariavel = tableName;
							recordSetParaTabela(recordSet, defJdbc, tableName, dtRef);
						}
					}
					
					// The anonymous transaction block can only capture final locals, so the value
					// travels in a final wrapper.
					final FinalWrapper<String> finalVlrVar = new FinalWrapper<String>();
					finalVlrVar.setWrapperReference(valorVariavel);
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							final MSDVarsResolvidasVO varResolvidaVO = incluirAlterarVariavelResolvida(varVO, finalVlrVar.getWrapperReference(), execucaoForcada);
							if (varResolvidaVO != null) {
								resolvidasPorCodigo.put(varVO.getCODVAR(), varResolvidaVO);	
							}
						}
					});
				} catch (Exception e) {
					// A forced run stops at the first failure and returns its message; a scheduled
					// run appends a block to the mail text and goes on with the next variable.
					final String msg = "Erro ao resolver variável '" + varVO.getNOMEVAR() + "': " + e.toString();
					System.out.println(msg);
					e.printStackTrace();
					
					if (execucaoForcada) {
						return msg;
					} else {
						if (mailMsg.length() > 0) {
							mailMsg.append("\n-------------------------------\n");
						}
						mailMsg.append("Variável: ").append(varVO.getCODVAR()).append(" - ").append(varVO.getNOMEVAR());
						mailMsg.append("\nErro: ").append(e.getClass().getName());
						mailMsg.append("\nMensagem:\n").append(e.getMessage());
					}
				}
			}
			
			// All failures of a scheduled run go out as one notification, queued in a transaction
			// of its own.
			if (mailMsg.length() > 0) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						sendNotifcationMail(mailMsg);	
					}
				});
			}
			
		} catch (Exception e) {
			// Failures outside the per-variable handling, such as not getting the lock, are
			// returned as a message. The finally still releases any lock held and closes the
			// default session.
			e.printStackTrace();
			return e.getMessage();
		} finally {
			if (lkHnd != null) {
				lkHnd.release();
			}
			JdbcWrapper.closeSession(defJdbc);
		}
		
		return null;
	}
	
	/**
	 * Queues one message in MSDFilaMensagem to the address in the NOTIFVARBIEMAIL system
	 * parameter, with up to three send attempts. Example: after a message is queued today,
	 * lastNotificationMail equals today and before(today) is false, so nothing more is queued
	 * until the next day. A missing or blank parameter queues nothing and leaves the timestamp
	 * unchanged.
	 */
	private void sendNotifcationMail(StringBuffer mailMsg) throws Exception {
		final Timestamp today = new Timestamp(TimeUtils.getToday());
		if ((lastNotificationMail == null) || lastNotificationMail.before(today)) {
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO paramVO = null;
			try {
				// Busca o e-mail de notificação no parâmetro do sistema.
				paramVO = entityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "NOTIFVARBIEMAIL", BigDecimal.ZERO });
			} catch (FinderException e) {
				// Não importa.
			}
			
			if ((paramVO != null) && (StringUtils.getEmptyAsNull(paramVO.asString("TEXTO")) != null)) {
				DynamicVO msgVO = entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				msgVO.setProperty("CODCON", BigDecimal.ZERO);
				msgVO.setProperty("ASSUNTO", "Variáveis de BI - Resumo de erros no agendador");
				msgVO.setProperty("MENSAGEM", mailMsg.toString().toCharArray());
				msgVO.setProperty("EMAIL", paramVO.asString("TEXTO"));
				msgVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3L));
				msgVO.setProperty("STATUS", "Pendente");
				msgVO.setProperty("TIPOENVIO", "E");
				msgVO.setProperty("DTENTRADA", new Timestamp(System.currentTimeMillis()));
				
				entityFacade.createEntity("MSDFilaMensagem", msgVO);	
				// The timestamp moves only after a message is actually queued, so an unconfigured
				// address does not use up the day's message.
				lastNotificationMail = today;
			}
		}
	}
	
	/**
	 * Checked exception raised when an existing BI table no longer accepts the query's rows; the
	 * per-variable handler treats it like any other failure.
	 */
	private static class IncompatibleTableException extends Exception {
		
		public IncompatibleTableException(String msg) {
			super(msg);
		}
		
	}
	
	/**
	 * Binds a value stored as text by TIPOSAIDA. Integers are parsed with Integer.parseInt and
	 * then bound through setDouble, and date-like values are parsed as epoch milliseconds, so
	 * "1000" binds a Timestamp 1000 ms after the epoch. Table and unknown types are rejected.
	 */
	private void setParameterValueInStatement(MSDVariavelVO vo, PreparedStatement pstm, String valueAsString, int index) throws Exception {
		if (vo.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
			pstm.setDouble(index, Double.parseDouble(valueAsString));
		} else if (vo.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
			pstm.setDouble(index, Integer.parseInt(valueAsString));
		} else if (vo.getTIPOSAIDA().equals(SAIDA_DATA) || vo.getTIPOSAIDA().equals(SAIDA_DATAHORA) || vo.getTIPOSAIDA().equals(SAIDA_HORA)) {
			pstm.setTimestamp(index, new Timestamp(Long.parseLong(valueAsString)));
		} else if (vo.getTIPOSAIDA().equals(SAIDA_TEXTO)) {
			pstm.setString(index, valueAsString);
		} else {
			throw new IllegalArgumentException("Tipo de variável não permitida em parametros de SQL: " + vo.getNOMEVAR());
		}
	}
	
	/**
	 * Reads a ResultSet column as stored text by TIPOSAIDA. A decimal 2.5 gives "2.5", and a SQL
	 * NULL gives "0.0" or "0" for decimal or integer, since getDouble and getInt return zero for
	 * it.
	 */
	private String getVariableValueFromResultSet(MSDVariavelVO varVO, ResultSet rset, int index) throws Exception {
		if (varVO.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
			return String.valueOf(rset.getDouble(index));
		} else if (varVO.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
			return String.valueOf(rset.getInt(index));
		} else if (varVO.getTIPOSAIDA().equals(SAIDA_DATA) || varVO.getTIPOSAIDA().equals(SAIDA_DATAHORA) || varVO.getTIPOSAIDA().equals(SAIDA_HORA)) {
			return String.valueOf(rset.getTimestamp(index).getTime());	
		} else if (varVO.getTIPOSAIDA().equals(SAIDA_TEXTO)) {
			return rset.getString(index);
		} else {
			throw new IllegalArgumentException("Valor de variável não pode ser recuperado de um ResultSet: " + varVO.getNOMEVAR());
		}
	}
	
	/**
	 * Saves a resolved value and returns its row, or returns null when the value is null. If the
	 * variable's newest row has the same DTREF as the new one, that row is updated; otherwise a
	 * new row is created, giving one row per reference date. A FinderException on the newest row
	 * also leads to creation.
	 */
	private MSDVarsResolvidasVO incluirAlterarVariavelResolvida(MSDVariavelVO varVO, String valor, boolean execucaoForcada) throws Exception {
		if (valor == null) {
			return null;
		}
		MSDVarsResolvidasVO resultVO = null;
		PersistentLocalEntity entity = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			final PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT CODVARRES, MAX(DTREF) FROM TMDVRE WHERE TMDVRE.CODVAR = ? GROUP BY CODVARRES ORDER BY MAX(DTREF) DESC");
			pstm.setBigDecimal(1, varVO.getCODVAR());
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("MSDVarsResolvidas", rset.getBigDecimal(1));
				resultVO = ((DynamicVO) entity.getValueObject()).wrapInterface(MSDVarsResolvidasVO.class);
				resultVO.setCODVAR(varVO.getCODVAR());
				resultVO.setVALOR(valor);
				if (varVO.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
					resultVO.setVALORNUMERICO(new BigDecimal(valor));
				} else if (varVO.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
					// Integer values are truncated by intValue, so "7.9" is stored with
					// VALORNUMERICO 7 while VALOR keeps "7.9".
					resultVO.setVALORNUMERICO(new BigDecimal(new BigDecimal(valor).intValue()));
				}
				resultVO.setDTALTER(new Timestamp(System.currentTimeMillis()));
				resultVO.setDTREF((Timestamp) interpretador.buildScriptExpressionFromInternalVariables(varVO.getEXPDTREF()).evaluate());
				// The date being compared is the MAX(DTREF) read for the newest row.
				if (resultVO.getDTREF().equals(rset.getTimestamp(2))) {
					entity.setValueObject(resultVO);
				} else {
					resultVO = EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("MSDVarsResolvidas", MSDVarsResolvidasVO.class);
					resultVO.setCODVAR(varVO.getCODVAR());
					resultVO.setDTALTER(new Timestamp(System.currentTimeMillis()));
					resultVO.setVALOR(valor);
					if (varVO.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
						resultVO.setVALORNUMERICO(new BigDecimal(valor));
					} else if (varVO.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
						resultVO.setVALORNUMERICO(new BigDecimal(new BigDecimal(valor).intValue()));
					}
					resultVO.setDTREF((Timestamp) interpretador.buildScriptExpressionFromInternalVariables(varVO.getEXPDTREF()).evaluate());
					entity = EntityFacadeFactory.getDWFFacade().createEntity("MSDVarsResolvidas", resultVO);	
				}
			} else { // Nunca foi resolvido, cria
				resultVO = EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("MSDVarsResolvidas", MSDVarsResolvidasVO.class);
				resultVO.setCODVAR(varVO.getCODVAR());
				resultVO.setDTALTER(new Timestamp(System.currentTimeMillis()));
				resultVO.setVALOR(valor);
				if (varVO.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
					resultVO.setVALORNUMERICO(new BigDecimal(valor));
				} else if (varVO.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
					resultVO.setVALORNUMERICO(new BigDecimal(new BigDecimal(valor).intValue()));
				}
				resultVO.setDTREF((Timestamp) interpretador.buildScriptExpressionFromInternalVariables(varVO.getEXPDTREF()).evaluate());
				entity = EntityFacadeFactory.getDWFFacade().createEntity("MSDVarsResolvidas", resultVO);
			}
		} catch (FinderException e) {
			// Primeira vez que está sendo resolvida. Vamos criar!
			resultVO = EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("MSDVarsResolvidas", MSDVarsResolvidasVO.class);
			resultVO.setCODVAR(varVO.getCODVAR());
			resultVO.setDTALTER(new Timestamp(System.currentTimeMillis()));
			resultVO.setVALOR(valor);
			if (varVO.getTIPOSAIDA().equals(SAIDA_DECIMAL)) {
				resultVO.setVALORNUMERICO(new BigDecimal(valor));
			} else if (varVO.getTIPOSAIDA().equals(SAIDA_INTEIRO)) {
				resultVO.setVALORNUMERICO(new BigDecimal(new BigDecimal(valor).intValue()));
			}
			resultVO.setDTREF((Timestamp) interpretador.buildScriptExpressionFromInternalVariables(varVO.getEXPDTREF()).evaluate());
			entity = EntityFacadeFactory.getDWFFacade().createEntity("MSDVarsResolvidas", resultVO);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		
		// Forced runs skip this step, so testing a variable does not move its schedule.
		if (!execucaoForcada) {
			// Atualiza as datas de última e próxima resolução da variável.
			JapeSessionContext.putProperty("atualizacao.automatica", Boolean.TRUE);
			PersistentLocalEntity varEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("MSDVariavel", varVO.getCODVAR());
			varVO.setULTRESOL(new Timestamp(System.currentTimeMillis()));
			varVO.setPROXRESOL(VariavelUtils.nextDtResolucao(varVO.getCFGDTRESOL()));
			varEntity.setValueObject(varVO);	
		}
		
		// The row is read back from the entity, whether it was updated or just created, and
		// wrapped as MSDVarsResolvidasVO.
		return ((DynamicVO) entity.getValueObject()).wrapInterface(MSDVarsResolvidasVO.class);
	}
	
}
