/*
 * Flattens a variable's cached table into rows of VariavelValor objects and hands them out one row
 * at a time, ordered by reference date and then by row. The constructor does all the work: for
 * each distinct date and each row under it, it collects one VariavelValor per column, named with
 * the variable name, "_" and the column, plus one more whose name and value are both the variable
 * name. hasNext and next then drain the sorted map, so each instance can be iterated only once.
 */
package br.com.meldaria.msd.model.interpreter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MSDMsgIterator {
    private Tabela tabela;
    /**
     * Keys are LinhaMetaData in comparator order; values are the VariavelValor collection for that
     * row.
     */
    private SortedMap variaveisValorPorLinha;
    
    public MSDMsgIterator(Variavel variavel) {    
        this.tabela = variavel.getCache();
        
        // The TreeMap uses this comparator, not LinhaMetaData.equals, to find keys; null sorts
        // first, then keys order by date in milliseconds and then by row number.
        this.variaveisValorPorLinha = new TreeMap(new Comparator(){

            public int compare(Object obj1, Object obj2) {
                if(obj1 == obj2) return 0;
                if(obj1 == null && obj2 != null) return -1;
                if(obj1 != null && obj2 == null) return 1;
                LinhaMetaData linha1 = (LinhaMetaData) obj1;
                LinhaMetaData linha2 = (LinhaMetaData) obj2;
                if(linha1.dtRefMilisegundos > linha2.dtRefMilisegundos) return 1;
                if(linha1.dtRefMilisegundos < linha2.dtRefMilisegundos) return -1;
                if(linha1.linha > linha2.linha) return 1;
                if(linha1.linha < linha2.linha) return -1;
                return 0;
            }
        });
        List nomesColunas = (List) tabela.getNomeColunas();
        Collection datasRef = tabela.getDatasRefDistintas();
        // With no distinct dates the map stays empty and hasNext is false at once.
        if(datasRef == null) return;
        // linha counts rows across all dates and is never reset, unlike i: with two dates of 3
        // rows each, keys get rows 0 to 5 while i runs 0 to 2 twice and is used to read values.
        int linha = 0;
        Iterator iter = datasRef.iterator();
        while(iter.hasNext()){
            Timestamp dataRef = (Timestamp) iter.next();
            int numLinhasPorDtRef = this.tabela.getNumLin(dataRef);
            for(int i = 0; i< numLinhasPorDtRef; i++){
                Iterator iter2 = nomesColunas.iterator();
                while(iter2.hasNext()){
                    String nomeColuna = (String) iter2.next();
                    StringBuffer nomeVariavelValor = new StringBuffer(variavel.getNome());
                    nomeVariavelValor.append("_").append(nomeColuna);
                    // The first column of a row creates its collection, and later columns append
                    // to it.
                    if(variaveisValorPorLinha.get(new LinhaMetaData(dataRef.getTime(), linha)) == null){
                        Collection colunasNaLinha = new ArrayList();
                        colunasNaLinha.add(new VariavelValor(nomeVariavelValor.toString(), this.tabela.getValor(nomeColuna, dataRef, i), dataRef, variavel.getProxExec(), variavel.getUltExec(), numLinhasPorDtRef));
                        this.variaveisValorPorLinha.put(new LinhaMetaData(dataRef.getTime(), linha), colunasNaLinha);
                    }
                    else{
                        ((Collection)this.variaveisValorPorLinha.get(new LinhaMetaData(dataRef.getTime(), linha))).add(new VariavelValor(nomeVariavelValor.toString(), this.tabela.getValor(nomeColuna, dataRef, i), dataRef, variavel.getProxExec(), variavel.getUltExec(), numLinhasPorDtRef));
                    }
                }
                ((Collection)this.variaveisValorPorLinha.get(new LinhaMetaData(dataRef.getTime(), linha))).add(new VariavelValor(variavel.getNome(), variavel.getNome(), dataRef, variavel.getProxExec(), variavel.getUltExec(), numLinhasPorDtRef));
                linha++;
            }
        }
    }
    
    public boolean hasNext(){
        if(this.variaveisValorPorLinha.size() > 0)
            return true;
        return false;
    }
    
    public Collection next(){
        // The first key is the earliest date and lowest row; removing it makes the next call
        // return the following row. On an empty map, TreeMap.firstKey throws
        // NoSuchElementException.
        LinhaMetaData linha = (LinhaMetaData) this.variaveisValorPorLinha.firstKey();
        Collection colunasNaLinha = (Collection) this.variaveisValorPorLinha.get(linha);
        this.variaveisValorPorLinha.remove(linha);
        return colunasNaLinha;
    }
    
    
    /**
     * Identifies one row by its reference date in milliseconds and its running row number.
     */
    private class LinhaMetaData{
        long dtRefMilisegundos;
        int linha;
        
        public LinhaMetaData(long dtRefMilisegundos, int linha) {
            super();
            this.dtRefMilisegundos = dtRefMilisegundos;
            this.linha = linha;
        }
        public boolean equals(Object obj) {
            if(obj == null) return false;
            if(obj == this) return true;
            LinhaMetaData linhaMD = (LinhaMetaData) obj;
            if(linhaMD.dtRefMilisegundos == this.dtRefMilisegundos &&
               linhaMD.linha == this.linha)
                   return true;
            return false;
        }
    }
}
