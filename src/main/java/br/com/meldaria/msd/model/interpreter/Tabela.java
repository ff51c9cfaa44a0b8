package br.com.meldaria.msd.model.interpreter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Classe que define o objeto Tabela. Os valores de cada coluna são agrupados por data de referência.
 *  
 */
public class Tabela {

  private String nomeTab;

  /**
   * Column name -> (reference date -> values in row order). Each row adds one value to every
   * column under its own DTREF, so index i of any column on a date belongs to the same row.
   */
  private Map tabMap;

  /**
   * Order matters: getColuna(int) indexes into it, and insert(ResultSet) compares it with
   * List.equals.
   */
  private Collection nomeColunas;

  private int numCols;

  /**
   * Counts rows across all reference dates.
   */
  private int numLinhas;

  /**
   * Only the ResultSet constructor assigns field types.
   */
  private Map campoTipoMap;

  /**
   * Construtor.
   * 
   * @param nome - Nome da tabela.
   */
  public Tabela(String nome, ResultSet rsTab, Map campoTipo) throws SQLException {
    
    // The result must have a DTREF column; every row is grouped under its own DTREF. An
    // SQLException is passed on to the caller.
    this.nomeTab = nome;
    this.campoTipoMap = campoTipo;

    this.numLinhas = 0;

    try {

      // obtem o MetaData
      ResultSetMetaData rsMetaData = rsTab.getMetaData();

      // cria o map que ira conter a tabela
      this.tabMap = new HashMap();

      // instancia a collection de nomes de colunas
      this.nomeColunas = new ArrayList();

      // obtem o numero de colunas da tabela
      this.numCols = rsMetaData.getColumnCount();

      // armazena os nomes das colunas
      for (int i = 1; i <= this.numCols; i++) {
        // Names are stored as the driver reports them; every later lookup by column name uses
        // these exact strings.
        this.nomeColunas.add(rsMetaData.getColumnName(i));
      }

      while (rsTab.next()) {
        // itera a collection de nomes de colunas
        Iterator iter = this.nomeColunas.iterator();

        // map com as linhas de uma dada coluna, agrupadas por data
        Map linhasTemp;

        while (iter.hasNext()) {

          // apanha um nome de coluna
          String coluna = (String) iter.next();

          // verifica se a coluna ja existe
          if (this.tabMap.get(coluna) != null) {
            linhasTemp = (Map) this.tabMap.get(coluna);
          } else {
            linhasTemp = new HashMap();
          }

          // apanha a data de referencia
          Timestamp dtRef = rsTab.getTimestamp("DTREF");

          // BigDecimal values of fields typed "F" become Double, e.g. 2.50 gives 2.5. Other types
          // and fields without a type keep the driver's object.
          Object obj = rsTab.getObject(coluna);
          if (obj instanceof BigDecimal) {
            String tipo = (String) this.campoTipoMap.get(coluna);
            if ((tipo != null) && tipo.equals("F"))
              obj = new Double(((BigDecimal) obj).doubleValue());
          }

          // The first value on a date creates that date's list; later rows append, keeping row
          // order.
          if (linhasTemp.get(dtRef) == null) {
            // nao ha ainda linhas para essa data de referencia
            // cria a collection de valores

            Collection linhas = new ArrayList();
            linhas.add(rsTab.getObject(coluna));
            // armazena no map temporario a lista de elementos da linha
            // naquela data de referencia
            linhasTemp.put(dtRef, new ArrayList());

            ((Collection) linhasTemp.get(dtRef)).add(obj);
          } else {
            // existem linhas da coluna com aquela data de referencia
            ((Collection) linhasTemp.get(dtRef)).add(obj);
          }
          // coloca o conjunto de linhas no mapeamento da coluna da tabela
          // pela data de referencia correspondente
          this.tabMap.put(coluna, linhasTemp);
        }
        // Incremented once per row, not once per column.
        this.numLinhas++;
      }
    } catch (SQLException e) {
      throw e;
    }
  }

  /**
   * Construtor.
   * 
   * @param nome - Nome da tabela.
   */
  public Tabela(String nome, List valores, List datas) {
    // Single-value layout: two columns, the variable name and DTREF. valores and datas are paired
    // by index. Example: values [10, 20, 30] with dates [d1, d1, d2] give name -> {d1:[10,20],
    // d2:[30]} and DTREF -> {d1:[d1,d1], d2:[d2]}.
    this.nomeTab = nome;

    // armazena os nomes das colunas
    this.nomeColunas = new ArrayList();
    this.nomeColunas.add(nome);
    // adiciona a DTREF
    this.nomeColunas.add("DTREF");

    // obtem o número de colunas da tabela
    this.numCols = 2;

    // obtem o numero de linhas da tabela
    this.numLinhas = datas.size();

    // cria o map que irá conter a tabela
    this.tabMap = new HashMap();

    // cria map para conter as linhas por data
    Map linhasValoresTemp = new HashMap();
    Map linhasDatasTemp = new HashMap();

    // para cada linha
    for (int i = 0; i < valores.size(); i++) {
      // verifica se existem linhas jah cadastradas naquela data
      if (linhasValoresTemp.get(datas.get(i)) == null) {
        // cria a collection de linhas naquela data
        Collection valoresPorData = new ArrayList();
        // coloca o valor na collection
        valoresPorData.add(valores.get(i));
        // adiciona a collection ao map de linhas
        linhasValoresTemp.put(datas.get(i), valoresPorData);
      } else {
        // obtem o conjunto de linhas naquela data
        Collection valoresPorData = (Collection) linhasValoresTemp.get(datas.get(i));
        // adiciona o elemento na collection
        valoresPorData.add(valores.get(i));
        // insere novamente no map
        linhasValoresTemp.put(datas.get(i), valoresPorData);
      }
      // DTREF repeats the date once per value, so getNumLin(dataRef) counts the rows on that date.
      if (linhasDatasTemp.get(datas.get(i)) == null) {
        // cria a collection de linhas naquela data
        Collection dataPorData = new ArrayList();
        // coloca o valor na collection
        dataPorData.add(datas.get(i));
        // adiciona a collection ao map de linhas
        linhasDatasTemp.put(datas.get(i), dataPorData);
      } else {
        // obtem o conjunto de linhas naquela data
        Collection dataPorData = (Collection) linhasDatasTemp.get(datas.get(i));
        // adiciona o elemento na collection
        dataPorData.add(datas.get(i));
        // insere novamente no map
        linhasDatasTemp.put(datas.get(i), dataPorData);
      }
    }

    // coloca a coluna com seu nome no map da tabela
    this.tabMap.put(nome, linhasValoresTemp);
    tabMap.put("DTREF", linhasDatasTemp);
  }

  /**
   * Construtor.
   * 
   * @param nome - Nome da coluna.
   * @param valor - Valor a ser inserido na linha corrente/atual do map de coluna.
   * @param data - data de referência do valor inserido.
   */
  public Tabela(String nome, Object valor, Timestamp data) {
    // One value at one date, in the same two-column layout as the list constructor.
    this.nomeTab = nome;
    // armazena os nomes das colunas
    this.nomeColunas = new ArrayList();
    this.nomeColunas.add(nome);
    this.nomeColunas.add("DTREF");

    // obtem o número de colunas da tabela
    this.numCols = 2;

    // obtem o numero de linhas da tabela
    this.numLinhas = 1;

    // cria o map que irá conter a tabela
    this.tabMap = new HashMap();

    // cria map para conter as linhas por data
    Map linhasTemp = new HashMap();
    Collection valoresPorData = new ArrayList();
    valoresPorData.add(valor);

    linhasTemp.put(data, valoresPorData);

    this.tabMap.put(nome, linhasTemp);

    // DTREF gets its own map so the two columns do not share one instance.
    linhasTemp = new HashMap();
    Collection dataPorData = new ArrayList();
    dataPorData.add(data);

    linhasTemp.put(data, dataPorData);

    this.tabMap.put("DTREF", linhasTemp);
  }

  /**
   * @return collection com os nomes das colunas.
   */
  public Collection getNomeColunas() {
    return nomeColunas;
  }

  /**
   * @return Nome da bitabela.
   */
  public String getNomeTab() {
    return this.nomeTab;
  }

  /**
   * @return Hash map com os nomes das colunas e suas respectivas linhas agrupadas por data de referência.
   */
  public Map getTabMap() {
    // The internal map is returned; changes through it alter this table.
    return this.tabMap;
  }

  /**
   * @return Número de colunas da tabela.
   */
  public int getNumCol() {
    return numCols;
  }

  /**
   * @return Número de linhas da tabela.
   */
  public int getNumLin() {
    return this.numLinhas;
  }

  /**
   * @return Número de linhas da tabela que possuem a data de referência 'dataRef'.
   */
  public int getNumLin(Timestamp dataRef) {
    // dataRef must have rows here; containsDataRef tells whether it does.
    return ((Collection)((Map) tabMap.get("DTREF")).get(dataRef)).size();
  }

  /**
   * @param nomeCol - nome da coluna da qual se quer obter o valor.
   * @param linIndex - linha da coluna da qual se quer o valor.
   * @return O valor na linha 'linIndex' e na coluna 'nomeCol'.
   */
  public Object getValor(String nomeCol, Timestamp dataRef, int linIndex) {
    // nomeCol and dataRef must exist, and linIndex counts rows within that date from 0.
    Map coluna = (Map) tabMap.get(nomeCol);
        
    List linhas = (List)coluna.get(dataRef);
    return linhas.get(linIndex);
  }

  /**
   * @return Collection com os valores da coluna na data de referência 'dataRef'.
   */
  public Collection getValor(String nomeCol, Timestamp dataRef) {
    Map coluna = (Map) tabMap.get(nomeCol);
    // Returns the stored list itself, or null when the date has no rows.
    return (Collection)coluna.get(dataRef);
  }

  /**
   * @param nomeColuna - nome da coluna desejada.
   * @return a coluna com o nome.
   */
  public Collection getColuna(String nomeColuna) {
    // Per-date lists are joined in HashMap order, so dates come in no set order; rows of one date
    // stay together and in order.
    Map colunaPorData = (Map) tabMap.get(nomeColuna);
    
    Collection coluna = new ArrayList();
    Iterator iter = colunaPorData.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry element = (Map.Entry) iter.next();
      Collection parteColuna = (Collection) element.getValue();
      coluna.addAll(parteColuna);
    }
    return coluna;
  }

  /**
   * @return a coluna com o especificado índice. Colunas indexadas em '0'.
   */
  public Collection getColuna(int colIndex) {
    // Follows nomeColunas order. In the single-value layouts 0 is the variable and 1 is DTREF.
    return getColuna((String) ((List) this.nomeColunas).get(colIndex));
  }

  /**
   * @param dataRef - Data de referência a ser pesquisada.
   * @return true se a tabela contém pelo menos um elemento cuja data de referência é 'dataRef'.
   */
  public boolean containsDataRef(Timestamp dataRef) {
    if (((Map) this.tabMap.get("DTREF")).get(dataRef) == null)
      return false;
    return true;
  }

  /**
   * @return Collection com todas as datas de referência armazenadas.
   */
  public Collection getDatasRefDistintas() {

    Collection datasRef = new ArrayList();

    Map colunaDataRef = (Map) this.tabMap.get("DTREF");
    // Returns null, not an empty collection, when there is no DTREF column.
    if (colunaDataRef == null)
      return null;

    Iterator iter = colunaDataRef.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry element = (Map.Entry) iter.next();
      datasRef.add(element.getKey());
    }

    return datasRef;
  }

  /**
   * @param nomeCampo - nome do campo desejado.
   * @return O tipo do campo especificado.
   */
  public String getTipoCampo(String nomeCampo) {
    // Null for tables not built from a ResultSet, and for fields without a type.
    return this.campoTipoMap == null ? null : (String) this.campoTipoMap.get(nomeCampo);
  }

  /**
   * Insere novos valores na tabela.
   * 
   * @param mapNomeColunaCollectionValores - Map onde as chaves são nomes das colunas da tabela e
   *          o valor associado a cada uma é uma lista de valores a serem inseridos na mesma.
   * @param dataRef - Data de referência a qual os valores a serem inseridos pertencem.
   */
  public void insert(Map mapNomeColunaCollectionValores, Timestamp dataRef) {
    // Without a DTREF key, DTREF grows by dataRef once per value, counted from the first
    // collection in the map. Example: {X:[5,7]} at d adds [d,d]. All collections are expected to
    // share that size.
    if (mapNomeColunaCollectionValores.get("DTREF") == null) {
      // o parâmetro não contém as datas de referência
      // vê o tamanho de alguma das coleções no tipo de valor para
      // saber quantas datas têm que ser adicionadas como DTREF
      int numRegistros = 0;
      Iterator iter = mapNomeColunaCollectionValores.entrySet().iterator();
      if (iter.hasNext()) {
        numRegistros = ((Collection) ((Map.Entry) iter.next()).getValue()).size();
      }
      Collection datas = new ArrayList();
      for (int i=0; i<numRegistros; i++)
        datas.add(dataRef);
      
      Map colunaDatas = (Map) tabMap.get("DTREF");
      if (colunaDatas.get(dataRef) == null)
        colunaDatas.put(dataRef, new ArrayList());
      ((Collection) colunaDatas.get(dataRef)).addAll(datas);
    }

    // Every value is filed under dataRef. Each key must already be a column of this table.
    // numLinhas is not changed here.
    Iterator iter = mapNomeColunaCollectionValores.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry element = (Map.Entry) iter.next();
      Map colunaValores = (Map) tabMap.get(element.getKey());
      if (colunaValores.get(dataRef) == null)
        colunaValores.put(dataRef, new ArrayList());
      ((Collection) colunaValores.get(dataRef)).addAll((Collection) element.getValue());
    }
  }

  /**
   * Insere na bitabela as linhas do ResultSet.
   * 
   * @param rsTab - ResultSet com as mesmas colunas da tabela atual.
   */
  public void insert(ResultSet rsTab) throws SQLException, IllegalArgumentException {

    // obtem o MetaData
    ResultSetMetaData rsMetaData = rsTab.getMetaData();

    // verifica se a bitabela que se quer inserir possui as mesmas colunas que a atual bitabela
    if (rsMetaData.getColumnCount() != this.nomeColunas.size())
      throw new IllegalArgumentException("O número de colunas das linhas que se pretende inserir é diferente do atual número de linhas da tabela.");
    
    // Names are compared in order, so the same columns in another order are rejected.
    Collection nomeColunasRS = new ArrayList();
    // armazena os nomes das colunas
    for (int i = 1; i <= this.numCols; i++) {
      nomeColunasRS.add(rsMetaData.getColumnName(i));
    }
    // verifica se os nomes de colunas são iguais
    if (!nomeColunasRS.equals(nomeColunas))
      throw new IllegalArgumentException("As colunas que se pretende inserir não são compatíveis com as existentes na tabela.");

    // Same per-row handling as the ResultSet constructor: "F" BigDecimals become Double, and each
    // value is appended under its row's DTREF.
    while (rsTab.next()) {
      // itera a collection de nomes de colunas
      Iterator iter = this.nomeColunas.iterator();

      // map com as linhas de uma dada coluna, agrupadas por data
      Map linhasTemp;

      while (iter.hasNext()) {

        // apanha um nome de coluna
        String coluna = (String) iter.next();

        // verifica se a coluna ja existe
        if (this.tabMap.get(coluna) != null) {
          linhasTemp = (Map) this.tabMap.get(coluna);
        } else {
          linhasTemp = new HashMap();
        }

        // apanha a data de referencia
        Timestamp dtRef = rsTab.getTimestamp("DTREF");

        Object obj = rsTab.getObject(coluna);
        if (obj instanceof BigDecimal) {
          String tipo = getTipoCampo(coluna);
          if ((tipo != null) && tipo.equals("F"))
            obj = new Double(((BigDecimal) obj).doubleValue());
        }

        if (linhasTemp.get(dtRef) == null) {
          // nao ha ainda linhas para essa data de referencia
          // cria a collection de valores
          Collection linhas = new ArrayList();
          linhas.add(rsTab.getObject(coluna));
          // armazena no map temporario a lista de elementos da linha
          // naquela data de referencia
          linhasTemp.put(dtRef, new ArrayList());

          ((Collection) linhasTemp.get(dtRef)).add(obj);
        } else {
          ((Collection) linhasTemp.get(dtRef)).add(obj);
        }
        // coloca o conjunto de linhas no mapeamento da coluna da tabela
        // pela data de referencia correspondente
        this.tabMap.put(coluna, linhasTemp);
      }
      // incrementa o número de linhas
      this.numLinhas++;
    }
  }
}
