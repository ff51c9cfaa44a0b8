/*
 * Turns a variable name into a Variavel whose values sit in a Tabela grouped by reference date,
 * and keeps each result in a map keyed by name. getVariavel(name, date) finds the latest resolved
 * date when none is given. It then either builds a new Variavel or adds that date's rows to the
 * cached one. Type "T" variables read rows from a BI_ table together with their column types;
 * other types hold one typed value per date. The other two getters rebuild from the resolved
 * records and replace the map entry. findBITab and findCampos run on the JdbcWrapper session their
 * caller opened, and callers close it in finally.
 */
package br.com.meldaria.msd.model.interpreter;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDVariavelVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDVarsResolvidasVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.msd.model.util.VariavelUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Classe que define o repositório de variáveis.
 * 
 */
public class RepositorioVariavel {
  // map do repositorio: nome da variável -> Variavel
  private Map repositorioMap;

  /**
   * Construtor.
   */
  public RepositorioVariavel() {
    // Filled only by the three getters: getVariavel(String, Timestamp) reuses an existing entry,
    // while getVariavelFromDB and getVariavel(String) overwrite it.
    this.repositorioMap = new HashMap();
  }

  /**
   * @param nomeVar - nome da variável que se pretende
   * @param dataRef - data de referência para a qual a variável deve ter seu valor; se null, usa a mais recente
   * @return A variável com o nome nomeVar.
   * @throws Exception
   */
  public Variavel getVariavel(String nomeVar, Timestamp dataRef) throws Exception {

    // With no date, MAX(DTREF) over the resolved rows picks the most recent; for a variable
    // resolved on two dates, the later one is used.
    if (dataRef == null) {
      JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      // obtem a data de referência atual da variável
      try {
        jdbcWrapper.openSession();
        PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT MAX(DTREF) FROM TMDVRE, TMDVAR WHERE TMDVAR.CODVAR = TMDVRE.CODVAR AND TMDVAR.NOMEVAR = ?");
        pstm.setString(1, nomeVar);
        ResultSet rset = pstm.executeQuery();
        // An aggregate MAX returns one row even when nothing matches, holding SQL NULL, so the
        // null check below is what detects an unresolved variable.
        if (rset.next())
          dataRef = rset.getTimestamp(1);
        if (dataRef == null)
          // não há valores resolvidos para essa variável
          throw new IllegalArgumentException("A variável " + nomeVar + " ainda não foi resolvida.");
      } finally {
        // This session closes before the one at the next step opens, so the date lookup and the
        // value load run in separate sessions.
        if (jdbcWrapper != null)
          jdbcWrapper.closeSession();
      }
    }

    Variavel var = (Variavel) this.repositorioMap.get(nomeVar);
    JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    try {
      jdbcWrapper.openSession();
      // Cache miss: the variable's definition and the record for dataRef are loaded and a fresh
      // Variavel is stored.
      if (var == null) { // o repositorio não possui essa variável
        MSDVarsResolvidasVO varResVO = findVariavelRes(nomeVar, dataRef);
        MSDVariavelVO varVO = varResVO.getMSDVariavel().wrapInterface(MSDVariavelVO.class);
        // Missing schedule timestamps become epoch zero, so Variavel never receives null for them.
        Timestamp prox_exec = varVO.getPROXRESOL() == null ? new Timestamp(0L) : varVO.getPROXRESOL();
        Timestamp ult_exec = varVO.getULTRESOL() == null ? new Timestamp(0L) : varVO.getULTRESOL();

        // "T" means the values come from a BI_ table; any other output type stores a single typed
        // value per date.
        if (varVO.getTIPOSAIDA().equals("T")) {
          // é uma bitabela
          // cria o map com os tipos dos campos
          Map campoTipo = findCampos(nomeVar, jdbcWrapper);

          ResultSet rset = findBITab(nomeVar, dataRef, jdbcWrapper);

          // The default-value flag is true only when VALORPADRAO is exactly "S"; null or any other
          // text gives false.
          var = new Variavel(nomeVar, "T", varVO.getNOMEEXIB(), new Tabela(nomeVar, rset, campoTipo), prox_exec, ult_exec, "S".equals(varVO.getVALORPADRAO()));
          this.repositorioMap.put(nomeVar, var);
        } else {
          // Non-table variables become a two-column Tabela (the variable name and DTREF) with one
          // row for dataRef.
          var = new Variavel(nomeVar, varVO.getTIPOSAIDA(), varVO.getNOMEEXIB(), new Tabela(nomeVar, VariavelUtils.getValorVariavelTipado(varVO, varResVO), dataRef), prox_exec, ult_exec, "S".equals(varVO.getVALORPADRAO()));
          this.repositorioMap.put(nomeVar, var);
        }
      } else { // o repositório possui a variável
        // The record lookup runs even when the date is already cached, so a missing or duplicated
        // record still raises an exception here.
        MSDVarsResolvidasVO varResVO = findVariavelRes(nomeVar, dataRef);
        MSDVariavelVO varVO = varResVO.getMSDVariavel().wrapInterface(MSDVariavelVO.class);
        // Only a date absent from the cached Tabela triggers a load, so repeated calls for the
        // same date do not add duplicate rows.
        if (!var.isInCache(dataRef)) {
          if (varVO.getTIPOSAIDA().equals("T")) {
            // é uma bitabela
            ResultSet rset = findBITab(nomeVar, dataRef, jdbcWrapper);
            // insert(ResultSet) throws IllegalArgumentException unless the rows have the same
            // column names, in the same order, as the cached table.
            var.getCache().insert(rset);
          } else {
            // The map holds only the variable's column, with a one-element list; because it has no
            // DTREF key, Tabela.insert adds one DTREF entry per value, which keeps the two columns
            // the same length.
            Map novaData = new HashMap();
            Collection valores = new ArrayList();
            valores.add(VariavelUtils.getValorVariavelTipado(varVO, varResVO));
            novaData.put(nomeVar, valores);
            var.getCache().insert(novaData, dataRef);
          }
        }
      }
    } finally {
      if (jdbcWrapper != null)
        jdbcWrapper.closeSession();

    }
    // The returned object is the same instance held in the map, so later date loads also show up
    // through earlier references.
    return var;
  }

  /**
   * @param nomeVar
   * @param dtRef
   * @return A variável obtida dos registros de MSDVARS no banco de dados.<BR>
   *         Se dtRef for null, obtém os registros de todas as datas de referência.
   * @throws Exception
   */
  public Variavel getVariavelFromDB(String nomeVar, Timestamp dtRef) throws Exception {
    FinderWrapper finder = null;
    // A null dtRef loads records of every reference date; otherwise only those with exactly that
    // date are loaded.
    if (dtRef == null) {
      finder = new FinderWrapper("MSDVarsResolvidas", "MSDVariavel->NOMEVAR = ?", new Object[] { nomeVar });
    } else {
      finder = new FinderWrapper("MSDVarsResolvidas", "MSDVariavel->NOMEVAR = ? AND this.DTREF = ?", new Object[] { nomeVar, dtRef });
    }
    finder.setMaxResults(-1);
    ArrayList varsResolvidas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDVarsResolvidasVO.class);

    // Unlike getVariavel(String), an empty result throws instead of returning null.
    if (varsResolvidas.size() == 0)
      throw new IllegalArgumentException("A variável " + nomeVar + " não possui valor para a data de referência " + dtRef + " ou ainda não foi resolvida.");
    // Definition fields are taken from the first record, because every record found shares the
    // same variable name.
    MSDVariavelVO varVO = ((MSDVarsResolvidasVO) varsResolvidas.get(0)).getMSDVariavel().wrapInterface(MSDVariavelVO.class);
    Tabela tabela;
    if (varVO.getTIPOSAIDA().equals("T")) {
      JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      try {
        jdbcWrapper.openSession();
        // cria o map com os tipos dos campos
        Map campoTipo = findCampos(nomeVar, jdbcWrapper);
        // dtRef is passed through, so a null date makes findBITab read the whole BI_ table.
        tabela = new Tabela(nomeVar, findBITab(nomeVar, dtRef, jdbcWrapper), campoTipo);
      } finally {
        if (jdbcWrapper != null)
          jdbcWrapper.closeSession();
      }
    } else {
      // The two lists are parallel, the i-th value belonging to the i-th date; Tabela groups them,
      // so records dated d1, d1, d2 give d1 two values and d2 one.
      List valores = new ArrayList();
      List datas = new ArrayList();
      Iterator iter = varsResolvidas.iterator();
      while (iter.hasNext()) {
        MSDVarsResolvidasVO varResVO = (MSDVarsResolvidasVO) iter.next();
        // Stores the raw VALOR, without the typed conversion that getVariavel(String, Timestamp)
        // applies through VariavelUtils.
        valores.add(varResVO.getVALOR());
        datas.add(varResVO.getDTREF());
      }
      tabela = new Tabela(nomeVar, valores, datas);
    }
    Timestamp prox_exec = varVO.getPROXRESOL() == null ? new Timestamp(0L) : varVO.getPROXRESOL();
    Timestamp ult_exec = varVO.getULTRESOL() == null ? new Timestamp(0L) : varVO.getULTRESOL();
    Variavel var = new Variavel(nomeVar, varVO.getTIPOSAIDA(), varVO.getNOMEEXIB(), tabela, prox_exec, ult_exec, "S".equals(varVO.getVALORPADRAO()));
    this.repositorioMap.put(nomeVar, var);
    return var;
  }

  /**
   * @param nomeVar
   * @return A variável obtida dos registros de MSDVARS no banco de dados, ou null se não houver registros.<BR>
   * @throws Exception
   */
  public Variavel getVariavel(String nomeVar) throws Exception {
    // Same flow as getVariavelFromDB with a null date, except that no records yields null.
    Object[] parametro = { nomeVar };
    FinderWrapper finder = new FinderWrapper("MSDVarsResolvidas", "MSDVariavel->NOMEVAR = ?", parametro);
    finder.setMaxResults(-1);
    ArrayList varsResolvidas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDVarsResolvidasVO.class);
    if (varsResolvidas.size() == 0)
      return null;
    MSDVariavelVO varVO = ((MSDVarsResolvidasVO) varsResolvidas.get(0)).getMSDVariavel().wrapInterface(MSDVariavelVO.class);
    Tabela tabela;
    if (varVO.getTIPOSAIDA().equals("T")) {
      JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      try {
        jdbcWrapper.openSession();
        // cria o map com os tipos dos campos
        Map campoTipo = findCampos(nomeVar, jdbcWrapper);
        // A null date makes findBITab read every row of the BI_ table.
        tabela = new Tabela(nomeVar, findBITab(nomeVar, null, jdbcWrapper), campoTipo);
      } finally {
        if (jdbcWrapper != null) {
          jdbcWrapper.closeSession();
        }
      }
    } else {
      List valores = new ArrayList();
      List datas = new ArrayList();
      Iterator iter = varsResolvidas.iterator();
      while (iter.hasNext()) {
        MSDVarsResolvidasVO varResVO = (MSDVarsResolvidasVO) iter.next();
        valores.add(varResVO.getVALOR());
        datas.add(varResVO.getDTREF());
      }
      tabela = new Tabela(nomeVar, valores, datas);
    }
    Timestamp prox_exec = varVO.getPROXRESOL() == null ? new Timestamp(0L) : varVO.getPROXRESOL();
    Timestamp ult_exec = varVO.getULTRESOL() == null ? new Timestamp(0L) : varVO.getULTRESOL();
    Variavel var = new Variavel(nomeVar, varVO.getTIPOSAIDA(), varVO.getNOMEEXIB(), tabela, prox_exec, ult_exec, "S".equals(varVO.getVALORPADRAO()));
    this.repositorioMap.put(nomeVar, var);
    return var;
  }

  /**
   * @param nomeVar
   * @param dataRef
   * @return o VO MSDVarsResolvidasVO correspondente a nomeVar e dataRef.
   * @throws Exception se nomeVar e dataRef não forem identificadores unicos para a tabela de resultados no Banco
   *           de Dados.
   */
  private MSDVarsResolvidasVO findVariavelRes(String nomeVar, Timestamp dataRef) throws Exception {
    // The record must be unique for the name and date pair; the callers pass the exact timestamp
    // they want.
    Collection whereParam = new ArrayList();
    whereParam.add(nomeVar);
    whereParam.add(dataRef);
    FinderWrapper finder = new FinderWrapper("MSDVarsResolvidas", "MSDVariavel->NOMEVAR = ? AND this.DTREF = ?", whereParam.toArray());
    finder.setMaxResults(-1);
    ArrayList varsResolvidas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDVarsResolvidasVO.class);
    // More than one record raises a duplicate-date exception and none raises a missing-value
    // exception, so the get(0) below always has exactly one element.
    if (varsResolvidas.size() > 1)
      throw new Exception("Variável '" + nomeVar + "' com data de referência duplicada no Banco de Dados! '" + dataRef + "'.");
    else if (varsResolvidas.size() == 0)
      throw new Exception("A variável " + nomeVar + " não possui valor para a data de referência " + dataRef);
    return (MSDVarsResolvidasVO) varsResolvidas.get(0);
  }

  private ResultSet findBITab(String nomeVar, Timestamp dataRef, JdbcWrapper jdbcWrapper) throws Exception {
    StringBuffer query = new StringBuffer("SELECT * FROM BI_");
    // The table name is the part after the first '$', upper-cased and prefixed with BI_; for
    // example, "abc$vendas" gives BI_VENDAS, and a name without '$' is used whole because indexOf
    // returns -1.
    query.append(nomeVar.substring(nomeVar.indexOf('$') + 1).toUpperCase());
    if (dataRef != null)
      query.append(" WHERE DTREF = ?");
    PreparedStatement pstm = jdbcWrapper.getPreparedStatement(query.toString());
    if (dataRef != null)
      pstm.setTimestamp(1, dataRef);
    // The ResultSet is returned unread; every caller shown consumes it into a Tabela before
    // closing the session.
    return pstm.executeQuery();
  }

  private Map findCampos(String nomeVar, JdbcWrapper jdbcWrapper) throws Exception {
    String sql = "SELECT TMDCAM.NOMECAM, TMDCAM.TIPOCAM FROM TMDCAM, TMDVAR, TMDCPV WHERE TMDVAR.NOMEVAR = ? AND TMDVAR.CODVAR = TMDCPV.CODVAR AND TMDCAM.CODCAM = TMDCPV.CODCAM";
    PreparedStatement ps = jdbcWrapper.getPreparedStatement(sql);
    ps.setString(1, nomeVar);
    ResultSet rs = ps.executeQuery();
    Map campoTipo = new HashMap();
    while (rs.next())
      campoTipo.put(rs.getString(1), rs.getString(2));
    return campoTipo;
  }

}
