/*
 * Carries one resolved variable value with its reference date, name, next and last execution times
 * and row count in public mutable fields, which Variavel.getVariavelValor rewrites after
 * construction when defaulting or parsing valor.
 */
package br.com.meldaria.msd.model.interpreter;

import java.sql.Timestamp;

public class VariavelValor {
	public Object valor;
	public Timestamp dt_ref;
	public String nome;
	public Timestamp prox_exec;
	public Timestamp ult_exec;
	public int num_linhas = 0;
	
	public VariavelValor(String nome, Object valor, Timestamp dt_ref, Timestamp prox_exec, Timestamp ult_exec,int num_linhas) {
		this.nome = nome;
		this.valor = valor;
		this.dt_ref = dt_ref;
		this.prox_exec = prox_exec;
		this.ult_exec = ult_exec;
		this.num_linhas = num_linhas;
	}
	
	public String toString() {
		return "Valor: "+valor+" DTREF: "+dt_ref+" Nome: "+nome+" PROXRESOL: "+prox_exec+" ULTRESOL: "+ult_exec+" num_linhas: "+num_linhas;
	}
}
