/*
 * Holds one interpreter variable: its type code, display name, scheduling timestamps and a Tabela
 * cache of values keyed by reference date. Reads go through the cache, and a null reference date
 * resolves to the latest date the cache holds via getLastDataRef. getVariavelValor wraps the
 * result in a VariavelValor, filling defaults or parsing text according to the type code.
 */
package br.com.meldaria.msd.model.interpreter;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Variavel {
	/**
	 * Single-letter type codes compared against tipo with equals; the two getValor methods split
	 * on TABELA, and getVariavelValor chooses defaults and parsing by these codes.
	 */
	public static final String INTEIRO = "I";
	public static final String DECIMAL = "F";
	public static final String TEXTO = "S";
	public static final String DATA_HORA = "R";
	public static final String DATA = "D";
	public static final String HORA = "H";
	public static final String TABELA = "T";
	public static final String SQL = "S";
	
	private String nome;
	private String tipo;
	private String nomeExib;
	private Tabela cache;
	private Timestamp prox_exec;
	private Timestamp ult_exec;
	/**
	 * When true, getVariavelValor replaces a null value with a zero-like default for the type
	 * instead of returning null.
	 */
	private boolean valorPadrao;
	
	public Variavel(String nomeVar, String tipoSaidaVar, String nomeExibVar, Tabela cacheInicial, Timestamp prox_exec, Timestamp ult_exec, boolean valorPadrao) {
		this.nome = nomeVar;
		this.tipo = tipoSaidaVar;
		this.nomeExib = nomeExibVar;
		this.cache = cacheInicial;
		this.prox_exec = prox_exec;
		this.ult_exec = ult_exec;
		this.valorPadrao = valorPadrao;
		
		if(this.tipo.equals(TABELA)) {
			
		}
	}
	
	public void setProxExec(Timestamp prox_exec) {
		this.prox_exec = prox_exec;
	}
	
	public Timestamp getProxExec() {
		return prox_exec;
	}
	
	public void setUltExec(Timestamp ult_exec) {
		this.ult_exec = ult_exec;
	}
	
	public Timestamp getUltExec() {
		return ult_exec;
	}
	
	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNomeExib() {
		return nomeExib;
	}
	
	public void setNomeExib(String nomeExib) {
		this.nomeExib = nomeExib;
	}

	public String getTipo() {
		return this.tipo;
	}
	
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	
	public Tabela getCache() {
		return cache;
	}

	public void setCache(Tabela cache) {
		this.cache = cache;
	}
	
	/**
	 * Goes through getValor, so a TABELA variable throws here; num_linhas is fixed at 1.
	 */
	public VariavelValor getVariavelValor(Timestamp dataRef) throws Exception {
		if(dataRef == null) {
			List datasList = (List) cache.getDatasRefDistintas();
			dataRef = getLastDataRef(datasList);
		}
		VariavelValor vvalor = new VariavelValor(this.nome, getValor(dataRef), dataRef, getProxExec(), getUltExec(), 1);
		// Defaults are 0 for INTEIRO, 0.0 for DECIMAL, the epoch Timestamp(0) for the three date
		// types, and an empty string for anything else.
		if(valorPadrao && vvalor.valor == null) {
			if(INTEIRO.equals(this.tipo)) {
				vvalor.valor = new Integer("0");
			} else if(DECIMAL.equals(this.tipo)) {
				vvalor.valor = new Double("0");
			} else if(DATA.equals(this.tipo) || DATA_HORA.equals(this.tipo) || HORA.equals(this.tipo)) {
				vvalor.valor = new Timestamp(0);
			} else {
				vvalor.valor = "".toString();
			}
		} else if (vvalor.valor != null && vvalor.valor instanceof String) {
			if(INTEIRO.equals(this.tipo)) {
				vvalor.valor = new Integer((String)vvalor.valor);
			} else if(DECIMAL.equals(this.tipo)) {
				vvalor.valor = new Double((String)vvalor.valor);
			} else if(DATA.equals(this.tipo) || DATA_HORA.equals(this.tipo) || HORA.equals(this.tipo)) {
				vvalor.valor = new Timestamp(Long.parseLong((String)vvalor.valor));
			}
		}
		return vvalor;
	}
	
	public Object getValor(Timestamp dataRef) throws Exception {
		if(this.tipo.equals(TABELA)) {
			throw new Exception("Variável do tipo TABELA - campo deve ser informado!");
		}
		if(dataRef == null) {
			List datasList = (List) cache.getDatasRefDistintas();
			dataRef = getLastDataRef(datasList);
		}
		// Passes the cache's own table name, the reference date and index 0 to the cache.
		return cache.getValor(cache.getNomeTab(),dataRef,0);
	}
		
	public Collection getValor(Timestamp dataRef, String campo) throws Exception {
		if(!this.tipo.equals(TABELA)) {
			throw new Exception("Só deve ser informado o campo nas variáveis do tipo TABELA!");
		}
		if(dataRef == null) {
			List datasList = (List) cache.getDatasRefDistintas();
			dataRef = getLastDataRef(datasList);
		}
		return cache.getValor(campo,dataRef);
	}
	
	public boolean isInCache(Timestamp dataRef) {
		return cache.containsDataRef(dataRef);
	}
	
	/**
	 * Sorts the given list in place, ascending with nulls first, and returns the last element, so
	 * [10:00, null, 09:00] yields 10:00; an empty list throws IndexOutOfBoundsException and a list
	 * of only nulls returns null.
	 */
	public Timestamp getLastDataRef(List datas) {
		Collections.sort(datas, new Comparator(){
			 @Override
			 public int compare(Object obj1, Object obj2) {
				 if (obj1 == obj2)  return 0;
				 if (obj1 == null && obj2 != null) return -1;
				 if (obj1 != null && obj2 == null) return 1;
				 long data1 = ((Timestamp)obj1).getTime();
				 long data2 = ((Timestamp)obj2).getTime();
				 if (data1 > data2) return 1;
				 if (data1 < data2) return -1;
				 return 0;
			 }
		});
		return (Timestamp)datas.get(datas.size()-1);
	}
}
