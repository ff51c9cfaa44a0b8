/*
 * Turns user scripts written with Portuguese keywords into BeanShell method source and runs it in
 * one shared interpreter. init loads imports and a function library and binds the variable map,
 * this object and the open-cursor list under script names; setRepositorioVariavel then adds the
 * repository. Each build method rewrites variable references and keywords and wraps the result as
 * an executa method in a ScriptExpression. evaluate defines and calls that method in a child
 * namespace, then closes the registered cursors. Reference dates are resolved at build time into
 * the shared map, so evaluate a build before starting another.
 */
package br.com.meldaria.msd.model.interpreter;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.msd.model.util.Cursor;
import br.com.meldaria.msd.model.util.ResourceLoader;
import br.com.meldaria.msd.model.util.VariavelUtils;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe interpretador de script.<br>
 * Traduz os scripts do usuário (com palavras-chave em português) para BeanShell e os executa.
 *
 */
@SuppressWarnings("unchecked")
public class MSDInterpreter {

	/**
	 * Replaced on every init call, which drops earlier definitions, imports and bindings such as
	 * _repVar and sql.
	 */
	private Interpreter	   interpreter;
	/**
	 * Script-visible as _var: generated code reads variables and the dtRefN reference dates from
	 * here. The same instance is rebound by init, so its contents survive re-initialisation.
	 */
	private Map            globalVars       = new HashMap();
	/**
	 * Script-visible as _cursoresConectados; cursors added here are closed and removed at the end
	 * of every ScriptExpression.evaluate.
	 */
	private Collection     cursores         = new ArrayList();
	private JdbcWrapper    jdbc;
	private RepositorioVariavel repositorioVar;

	/**
	 * Shared by all instances and only read after the static block; each key is replaced by its
	 * English keyword wherever it stands as a whole word.
	 */
	private static Map     dicionario;
	/**
	 * Both the script name of globalVars and the suffix of the Variavel holders that
	 * buildScriptExpression generates, e.g. x_var.
	 */
	private final static String VAR_SUFIX = "_var";

	static
	{
		dicionario = new HashMap();
		dicionario.put("se", "if");
		dicionario.put("senao", "else");
		dicionario.put("senão", "else");
		dicionario.put("para", "for");		
		dicionario.put("enquanto", "while");
		dicionario.put("caso", "case");
		dicionario.put("escolha", "switch");
		dicionario.put("retorne", "return");
		dicionario.put("faça", "do");
		dicionario.put("faca", "do");
		dicionario.put("verdadeiro", "true");
		dicionario.put("falso", "false");
	}

	/**
	 * The interpreter is usable right after construction, but _repVar only exists once
	 * setRepositorioVariavel has been called.
	 */
	public MSDInterpreter() {
		init();
	}

	/**
	 * Incializa o interpretador e define as funções do usuário.
	 */
	public void init() {
		// Cria nova instancia do interpretador, apagando variaveis, imports anteriores.
		interpreter = new Interpreter();
		ResourceLoader resLoader = new ResourceLoader();
		StringBuffer scriptBuffer = new StringBuffer();

		// Configura o interpretador com as dependências necessárias.
		scriptBuffer.append("import ").append(Variavel.class.getName()).append(";\n");
		scriptBuffer.append("import br.com.meldaria.msd.model.interpreter.RepositorioVariavel;\n");
		scriptBuffer.append("import br.com.meldaria.msd.model.interpreter.Variavel;\n");
		scriptBuffer.append("import br.com.meldaria.msd.model.interpreter.VariavelValor;\n");
		scriptBuffer.append("import br.com.meldaria.msd.model.interpreter.MSDMsgIterator;\n");
		scriptBuffer.append("import br.com.meldaria.msd.model.interpreter.RecordSet;\n");
		scriptBuffer.append("import br.com.meldaria.jape.sql.EasySQL;\n");
		scriptBuffer.append("import br.com.meldaria.msd.model.util.Cursor;\n");
		scriptBuffer.append("import com.meldaria.util.BigDecimalUtil;\n");
		scriptBuffer.append("import java.text.DecimalFormat;\n");
		scriptBuffer.append("import java.text.NumberFormat;\n");
		scriptBuffer.append("import java.util.Locale;\n");

		// If the function library cannot be read, the error is printed and the interpreter starts
		// with the imports only.
		try {
			scriptBuffer.append(resLoader.getResource("br/com/meldaria/msd/model/resources/funcoes.txt"));
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}

		try {
			// Adiciona um objeto Map mapeando variaveis de script. Tambem adiciona os cursores conectados.
			interpreter.set(VAR_SUFIX, globalVars);
			// Bound before eval so the function library can already refer to the map, this
			// interpreter and the cursor list.
			interpreter.set("_interpretador", this);
			interpreter.set("_cursoresConectados", cursores);
			interpreter.eval(scriptBuffer.toString());
		}
		catch (EvalError e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Define o repositorio de variaveis.
	 * @param repositorioVar
	 */
	public void setRepositorioVariavel(RepositorioVariavel repositorioVar) {
		this.repositorioVar = repositorioVar;
		try {
			// Must be called again after any later init, since init builds a new interpreter
			// without this binding.
			interpreter.set("_repVar", this.repositorioVar);
		}
		catch (EvalError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Values set here reach scripts through _var.get(name), not as plain script variables.
	 */
	public void setVar(String name, Object valor) {
		globalVars.put(name, valor);
	}
	
	public void setVars(Map vars) {
		globalVars.putAll(vars);
	}
	
	public Object getVar(String name) {
		return globalVars.get(name);
	}
	
	/**
	 * Atualiza o valor da variavel lendo-a do banco de dados pelo repositorio.
	 * @param varName
	 * @param dtRef
	 * @throws Exception
	 */
	public void refreshVarFromDataBase(String varName, Timestamp dtRef) throws Exception
	{
		// Stores the VariavelValor for dtRef, not the Variavel itself; throws NullPointerException
		// if no repository has been set.
		Variavel var = repositorioVar.getVariavelFromDB(varName, dtRef);
		globalVars.put(varName , var.getVariavelValor(dtRef));
	}
	
	/**
	 * Informa o JdbcWrapper para as consultas a banco de dados. Caso a propriedade não seja definida 
	 * a funcionalidade de consultas a banco não funcionará.
	 * @param jdbcWrapper
	 */
	public void setJdbcWrapper(JdbcWrapper jdbcWrapper) {
		this.jdbc = jdbcWrapper;
	}
	
	/**
	 * Retorna o JdbcWrapper informado ao interpretador
	 * @return
	 */
	public JdbcWrapper getJdbcWrapper()
	{
		return this.jdbc;
	}

	/**
	 * Executa um script.
	 */
	public Object simpleEval(String source) throws EvalError {
		// Runs in the global namespace, so anything the source defines stays visible to later
		// scripts.
		return interpreter.eval(source);
	}

	/**
	 * Constroi uma expressao avaliável cujas variaveis são lidas do mapa interno "_var".
	 * @param source
	 * @return ScriptExpression
	 */
	@SuppressWarnings("rawtypes")
	public ScriptExpression buildScriptExpressionFromInternalVariables(String source) {
		StringBuffer bodyBuf = new StringBuffer(source);
		// The returned map and the _S_ marker are handed back to rollbackTokens once keyword
		// translation is done, so quoted text is restored only after replacement.
		Map strLiterals = StringUtils.removeTokens(bodyBuf, "\"\"", "_S_");

		Map referencedVars = VariavelUtils.getVariaveisUsadas(bodyBuf);
		Map requiredVars = new HashMap();

		StringBuffer methodBuf = new StringBuffer("Object executa() {\n");
		// Each referenced name becomes a local assigned from the map, e.g. reference x gives the
		// line x = _var.get("x");.
		for (Iterator ite = referencedVars.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Entry) ite.next();
			String varName = (String) entry.getKey();
			methodBuf.append(varName).append(" = ").append(VAR_SUFIX).append(".get(\"").append(varName).append("\");\n");
			// Keyed by name so a variable that is referenced more than once is reported only once
			// in requiredVariables.
			requiredVars.put(varName, varName);
		}

		methodBuf.append(bodyBuf.toString());
		methodBuf.append("}\n");

		// Faz o replace das palavras em português para inglês.
		for (Iterator ite = dicionario.entrySet().iterator(); ite.hasNext();) {
			Entry entry = (Entry) ite.next();
			// Word boundaries keep "se" from matching inside "senao" or an identifier such as
			// "sexo"; each hit becomes the English word plus a space, so "se(" turns into "if (".
			Matcher m = Pattern.compile("\\b" + entry.getKey() + "\\b", Pattern.DOTALL).matcher(methodBuf);
			while (m.find()) {
				methodBuf.replace(m.start(), m.end(), entry.getValue() + " ");
				// The buffer changes length on every replacement, so the matcher is reset and
				// scans again from the start; no English replacement is itself a key, so the loop
				// ends.
				m.reset(methodBuf);
			}
		}

		StringUtils.rollbackTokens(methodBuf, strLiterals, "_S_");

		ScriptExpression result = new ScriptExpression();
		result.methodScript = methodBuf.toString();
		result.requiredVariables = requiredVars.values();
		return result;
	}

	/**
	 * Constroi uma expressao que será avaliável. O resultado é encapsulado em ScriptExpression.
	 * Para cada variavel referenciada no source é gerado o código que a obtém do repositorio
	 * (do banco de dados, se refreshVars for verdadeiro) na data de referência resolvida,
	 * retornando null caso a variavel ou seu valor não existam.
	 * @param source
	 * @param refreshVars
	 * @return ScriptExpression
	 */
	@SuppressWarnings("rawtypes")
	public ScriptExpression buildScriptExpression(String source, boolean refreshVars) {
		StringBuffer bodyBuf = new StringBuffer(source);
		Map strLiterals = StringUtils.removeTokens(bodyBuf, "\"\"", "_S_");

		// Run before references are collected so that the rewritten repeat loops are also scanned
		// for variable references.
		VariavelUtils.repitaParaWhileSimples(bodyBuf);		
		Map referencedVars = VariavelUtils.getReferencedVarsParameters(bodyBuf);
		Map requiredVars = new HashMap();

		StringBuffer methodBuf = new StringBuffer("Object executa() {\n");
		// Counts referenced variables in map order; the Nth one reads its date from _var key
		// dtRefN.
		int indexDtRef = 0;
		for (Iterator ite = referencedVars.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Entry) ite.next();
			String usedVar = (String) entry.getKey();
			VariavelUtils.VariableParameters varParameters = (VariavelUtils.VariableParameters) entry.getValue();

			// A reference that names a column is rejected here, before any date is resolved or
			// code is emitted.
			if (StringUtils.getEmptyAsNull(varParameters.column) != null)
				throw new IllegalArgumentException("A variável do tipo tabela " + usedVar + " não pode ser utilizada neste contexto.");

			Timestamp dtRef = null;
			// The date expression is evaluated now, at build time; with no expression a null date
			// is stored and passed to the repository.
			if (StringUtils.getEmptyAsNull(varParameters.dtRefExpression) != null)
			    dtRef = solveVariableExpression(varParameters.dtRefExpression);

			// Keys restart at dtRef0 on every build, so building a second expression before
			// evaluating the first replaces the dates the first will read.
			globalVars.put("dtRef" + indexDtRef, dtRef);
			// A reference with no property reads the value's valor, e.g. x becomes x.valor in the
			// body.
			if (StringUtils.getEmptyAsNull(varParameters.property) == null) {
                varParameters.property = ".valor";
			}
			
			String varName = varParameters.name + VAR_SUFIX;
			methodBuf.append(varName);
			// refreshVars chooses between getVariavelFromDB and getVariavel; both receive the name
			// and the stored date.
			if (refreshVars) {
				methodBuf.append(" = ((RepositorioVariavel) _repVar).getVariavelFromDB(\"");
			}
			else {
				methodBuf.append(" = ((RepositorioVariavel) _repVar).getVariavel(\"");
			}

			methodBuf.append(varParameters.name).append("\", (Timestamp) ").append(VAR_SUFIX).append(".get(\"dtRef").append(indexDtRef).append("\"));\n");
			// The generated method returns null as soon as the variable or its value for the date
			// is missing. For x at index 0 with refreshVars false: x_var = ((RepositorioVariavel)
			// _repVar).getVariavel("x", (Timestamp) _var.get("dtRef0")); if (x_var == null) return
			// null; x = x_var.getVariavelValor(...); if (x == null) return null;.
			methodBuf.append("if (").append(varName).append(" == null) return null;\n");

			methodBuf.append(varParameters.name).append(" = ").append(varName).append(".getVariavelValor((Timestamp) ").append(VAR_SUFIX).append(".get(\"dtRef").append(
			        indexDtRef).append("\"));\n");
			methodBuf.append("if (").append(varParameters.name).append(" == null) return null;\n");
			// The reference text as written in the script is swapped for the local name plus
			// property, so the body uses the value fetched above.
			StringUtils.replaceString(usedVar, varParameters.name + varParameters.property, bodyBuf, true);
			requiredVars.put(varParameters.name, varParameters.name);
		    indexDtRef++;
		}

		methodBuf.append("\n").append(bodyBuf.toString());
		methodBuf.append("}\n");

		// Faz o replace das palavras em português para inglês.
		for (Iterator ite = dicionario.entrySet().iterator(); ite.hasNext();) {
			Entry entry = (Entry) ite.next();
			Matcher m = Pattern.compile("\\b" + entry.getKey() + "\\b", Pattern.DOTALL).matcher(methodBuf);
			while (m.find()) {
				methodBuf.replace(m.start(), m.end(), entry.getValue() + " ");
				m.reset(methodBuf);
			}
		}

		StringUtils.rollbackTokens(methodBuf, strLiterals, "_S_");

		ScriptExpression result = new ScriptExpression();
		result.methodScript = methodBuf.toString();
		result.requiredVariables = requiredVars.values();
		return result;
	}

	/**
	 * Versão anterior de buildScriptExpression.
	 * Constroi uma expressao que será avaliável. O resultado é encapsulado em ScriptExpression.
	 * Cada variavel referenciada é obtida do repositorio na data de referência resolvida e suas
	 * ocorrências no source são substituídas pela chamada a getValor da variavel.
	 * @param source
	 * @return ScriptExpression
	 */
	@SuppressWarnings("rawtypes")
	public ScriptExpression buildScriptExpressionAntigo(String source) {
		StringBuffer bodyBuf = new StringBuffer(source);
		Map strLiterals = StringUtils.removeTokens(bodyBuf, "\"\"", "_S_");

		VariavelUtils.repitaParaWhileSimples(bodyBuf);
		VariavelUtils.preProcessarVarsCampos(bodyBuf, null);
		Map referencedVars = VariavelUtils.getVariaveisUsadasComExpressaoDtRef(bodyBuf);
		Map referencedVarsFullName = VariavelUtils.getVariaveisUsadasComExpressaoDtRefCompleta(bodyBuf);
		Map requiredVars = new HashMap();

		StringBuffer methodBuf = new StringBuffer("Object executa() {\n");
		// A null map means no references; the method then has no fetch lines and only the body.
		if (referencedVars != null) {
			int indexDtRef = 0;
			for (Iterator ite = referencedVars.entrySet().iterator(); ite.hasNext();) {
				Map.Entry entry = (Entry) ite.next();
				String varName = (String) entry.getKey();
				String varExprDtRef = (String) entry.getValue();

				// Resolve o DtRef caso seja informado, caso não, deve-se setar a dtRef de "_var" depois.
				Timestamp dtRef = null;
				if (varExprDtRef != null) {
					dtRef = solveVariableExpression(varExprDtRef);
				}

				// Same dtRefN scheme as buildScriptExpression, with the same overwrite on a later
				// build.
				globalVars.put("dtRef" + indexDtRef, dtRef);

				// Obtém a variavel do repositorio; retorna null caso não exista.
				methodBuf.append(varName).append(" = ((RepositorioVariavel) _repVar).getVariavel(\"").append(varName).append("\", (Timestamp) ").append(VAR_SUFIX).append(".get(\"dtRef").append(
				        indexDtRef).append("\"));\n");
				methodBuf.append("if (").append(varName).append(" == null) return null;\n");

				StringBuffer fonteVariavel = new StringBuffer();
				// Each occurrence in the body becomes ((Variavel) x).getValor((Timestamp)
				// _var.get("dtRef0")) for the first variable, so the value is read where it is
				// used rather than up front.
				fonteVariavel.append("((Variavel) ").append(varName).append(")").append(".getValor(").append("(Timestamp) ").append(VAR_SUFIX).append(".get(\"dtRef").append(indexDtRef)
				        .append("\"))");

				// The full reference text is replaced when the second map has one; otherwise the
				// bare name is replaced.
				String fullName = (String) referencedVarsFullName.get(varName);
				if (fullName != null) {
					StringUtils.replaceString(fullName, fonteVariavel.toString(), bodyBuf, false);
				}
				else {
					StringUtils.replaceString(varName, fonteVariavel.toString(), bodyBuf, false);
				}

				requiredVars.put(varName, varName);
				indexDtRef++;
			}
		}

		methodBuf.append("\n").append(bodyBuf.toString());
		methodBuf.append("}\n");

		// Faz o replace das palavras em português para inglês.
		Iterator ite = dicionario.entrySet().iterator();
		while (ite.hasNext()) {
			Entry entry = (Entry) ite.next();
			Matcher m = Pattern.compile("\\b" + entry.getKey() + "\\b", Pattern.DOTALL).matcher(methodBuf);
			while (m.find()) {
				methodBuf.replace(m.start(), m.end(), entry.getValue() + " ");
				m.reset(methodBuf);
			}
		}

		StringUtils.rollbackTokens(methodBuf, strLiterals, "_S_");

		ScriptExpression result = new ScriptExpression();
		result.methodScript = methodBuf.toString();
		result.requiredVariables = requiredVars.values();
		return result;
	}

	/**
	 * Constroi uma expressão de iteração (repita) legível pelo gerador de mensagem.
	 * @param expressaoIterator
	 */
	@SuppressWarnings("rawtypes")
	public ScriptExpression buildIteratorExpression(String expressaoIterator) {
		StringBuffer bodyBuf = new StringBuffer(expressaoIterator);
		Map strLiterals = StringUtils.removeTokens(bodyBuf, "\"\"", "_S_");

		// "repita", any run of whitespace (or none), then "para" is hidden behind a marker so the
		// dictionary pass does not turn that "para" into "for"; the marker is turned back into
		// "repita para" below.
		Matcher matcherRepitaPara = Pattern.compile("repita[ \\t\\n\\r\\f\\v]*?para").matcher(bodyBuf);
		while (matcherRepitaPara.find()) {
			bodyBuf.replace(matcherRepitaPara.start(), matcherRepitaPara.end(), "_-_MARCADORREPITA_-_");
			matcherRepitaPara.reset(bodyBuf);
		}

		// Faz o replace das palavras em português para inglês.
		for (Iterator ite = dicionario.entrySet().iterator(); ite.hasNext();) {
			Entry entry = (Entry) ite.next();
			Matcher m = Pattern.compile("\\b" + entry.getKey() + "\\b", Pattern.DOTALL).matcher(bodyBuf);
			while (m.find()) {
				bodyBuf.replace(m.start(), m.end(), entry.getValue() + " ");
				m.reset(bodyBuf);
			}
		}

		StringUtils.replaceString("_-_MARCADORREPITA_-_", "repita para", bodyBuf, true);
		StringUtils.rollbackTokens(bodyBuf, strLiterals, "_S_");

		VariavelUtils.preProcessarVarsCampos(bodyBuf, null);

		StringBuffer iteratorSource = MSDInterpreterIterator.traduzExpressaoIterator(expressaoIterator);
		ScriptExpression result = new ScriptExpression();
		result.methodScript = iteratorSource.toString();
		// Callers of getRequiredVariables get null for iterator expressions.
		result.requiredVariables = null;
		return result;
	}

	public ScriptExpression buildCalculadoTabelaExpression(String source, String nomeNovaVar) {
		StringBuffer bodyBuf = new StringBuffer(source);
		// Same marker and keyword pass as buildIteratorExpression, followed by calculated-table
		// preprocessing.
		Map strLiterals = StringUtils.removeTokens(bodyBuf, "\"\"", "_S_");

		Matcher matcherRepitaPara = Pattern.compile("repita[ \\t\\n\\r\\f\\v]*?para").matcher(bodyBuf);
		while (matcherRepitaPara.find()) {
			bodyBuf.replace(matcherRepitaPara.start(), matcherRepitaPara.end(), "_-_MARCADORREPITA_-_");
			matcherRepitaPara.reset(bodyBuf);
		}

		// Faz o replace das palavras em português para inglês.
		for (Iterator ite = dicionario.entrySet().iterator(); ite.hasNext();) {
			Entry entry = (Entry) ite.next();
			Matcher m = Pattern.compile("\\b" + entry.getKey() + "\\b", Pattern.DOTALL).matcher(bodyBuf);
			while (m.find()) {
				bodyBuf.replace(m.start(), m.end(), entry.getValue() + " ");
				m.reset(bodyBuf);
			}
		}

		StringUtils.replaceString("_-_MARCADORREPITA_-_", "repita para", bodyBuf, true);
		StringUtils.rollbackTokens(bodyBuf, strLiterals, "_S_");

		// The order matters: table variables are rewritten first, then cursors are pulled out,
		// then field references are rewritten on what remains.
		VariavelUtils.preProcessarVarsTabCalc(bodyBuf, nomeNovaVar);
		// A local map distinct from the cursores field that evaluate closes; it is published to
		// scripts as _var.get("_cursores").
		Map cursores = VariavelUtils.preProcessarCursores(bodyBuf);
		VariavelUtils.preProcessarVarsCampos(bodyBuf, nomeNovaVar);

		setVar("_cursores", cursores);
		StringBuffer iteratorSource = MSDInterpreterIterator.traduzExpressaoIteratorColetorDados(bodyBuf, nomeNovaVar, cursores);
		ScriptExpression scriptExpression = new ScriptExpression();
		scriptExpression.methodScript= iteratorSource.toString();
		
		return scriptExpression;
	}

	/**
	 * Encasula um metodo que será executado.
	 *
	 */
	public class ScriptExpression implements Serializable
	{
		@SuppressWarnings("rawtypes")
		private Collection requiredVariables; // Nomes das variaveis utilizadas na criação do script.
		/**
		 * Holds the text of one executa method; evaluate normalises its line endings in place.
		 */
		private String     methodScript;

		public Collection getRequiredVariables() {
			return requiredVariables;
		}

		/**
		 * Executa o método que encapsula a expressão.
		 * @return
		 * @throws Exception 
		 */
		public Object evaluate() throws Exception
		{
			Object ret = null;
			EasySQL easySQL = null;
			try {
				// With no JdbcWrapper, no sql object is bound, and scripts see whatever sql an
				// earlier evaluation left, if any.
				if (jdbc != null) {
					easySQL = new EasySQL(jdbc);
					easySQL.setMaxRows(100);
					
				    interpreter.set("sql", easySQL);
				}
				// Executa o método
				methodScript = methodScript.replaceAll("\r\n?", "\n");
				// A child namespace per call lets executa be redefined on each evaluation without
				// replacing a global definition.
				NameSpace escopo = new NameSpace(interpreter.getNameSpace(), "executa");
				interpreter.eval(methodScript, escopo);
				// Returns what executa returns, including the null its generated checks give for a
				// missing variable or value.
				ret = interpreter.eval("return executa();", escopo);				
			}
			catch (EvalError e) {
				e.printStackTrace();
				// A path through executa that ends without a return yields void, which BeanShell
				// rejects with this message; it is rethrown as a clearer Exception, and every
				// other EvalError is rethrown as it is.
				if (e.getMessage().indexOf("Can't assign void value to java.lang.Object") > -1) {
				    throw new Exception("Erro: deve haver uma cláusula de retorno para todas as possibilidades de execução.");				
				}
				throw e;
			}finally{
				// Runs on success and on failure alike, so cursors opened through
				// _cursoresConectados never outlive one evaluation.
				Iterator ite = cursores.iterator();
				while (ite.hasNext()) {
					Cursor cursor = (Cursor) ite.next();
					cursor.fechar();
				}
				cursores.clear();
			}
			return ret;
		}

	}
    
	/**
	 * Resolve a variavel de data.
	 * @param exprVariavel
	 * @return
	 */
	public Timestamp solveVariableExpression(String exprVariavel) {
	    Timestamp dtRef = null;
		// The expression is wrapped as the body of a Timestamp method, e.g. expression E gives
		// Timestamp executa() { return E;}.
		StringBuffer methodBuf = new StringBuffer("Timestamp executa() {\n");
		methodBuf.append("return ").append(exprVariavel).append(";}");
		try {
			NameSpace escopo = new NameSpace(interpreter.getNameSpace(), "executa");
			interpreter.eval(methodBuf.toString(), escopo);
			// A result that is not a Timestamp throws ClassCastException here, which is not turned
			// into IllegalArgumentException.
			dtRef = (Timestamp) interpreter.eval("return executa();", escopo);
		}
		catch (EvalError e) {
			// Evaluation errors become IllegalArgumentException carrying the expression, which
			// stops the calling build.
			throw new IllegalArgumentException("Não foi possível resolver a data de referência " + exprVariavel + ": " + e.getMessage());
		}
		return dtRef;
	}	
	
	/**
	 * Builds a nested three-level repita message expression and prints the generated script.
	 */
	public static void main(String[] args) {
		MSDInterpreter interp = new MSDInterpreter();
		StringBuffer msgBuffer = new StringBuffer();

		msgBuffer.append("repita[ $BI_venda_vendedor_mes ] ( ano($BI_venda_vendedor_mes_codemp.dt_ref) == soma_ano(ano(),-1) .E. $BI_venda_vendedor_mes_codemp == 1 ) {\n");
		msgBuffer.append("   	Vendedor: $BI_venda_vendedor_mes_nome\n");
		msgBuffer.append("   	Mês: 	  mesAno($BI_venda_vendedor_mes_nome.dt_ref)\n");
		msgBuffer.append("   	Total: 	  $BI_venda_vendedor_mes_nome.valor\n");
		msgBuffer.append("\n");
		msgBuffer.append("		repita[ $BI_venda_vendedor_mes ] ( ano($BI_venda_vendedor_mes_codemp.dt_ref) == soma_ano(ano(),-1) .E. $BI_venda_vendedor_mes_codemp == 1 ) {\n");
		msgBuffer.append("   		Vendedor: $BI_venda_vendedor_mes_nome\n");
		msgBuffer.append("   		Mês: 	  mesAno($BI_venda_vendedor_mes_nome.dt_ref)\n");
		msgBuffer.append("   		Total: 	  $BI_venda_vendedor_mes_nome.valor\n");
		msgBuffer.append("				repita[ $BI_venda_vendedor_mes ] ( ano($BI_venda_vendedor_mes.dt_ref) == soma_ano(ano(),-1) .E. $BI_venda_vendedor_mes_codemp == 1 ) {\n");
		msgBuffer.append("   				Vendedor: $BI_venda_vendedor_mes_nome\n");
		msgBuffer.append("   				Mês: 	  mesAno($BI_venda_vendedor_mes_nome.dt_ref)\n");
		msgBuffer.append("   				Total: 	  $BI_venda_vendedor_mes_nome.valor\n");
		msgBuffer.append("				}repita\n");
		msgBuffer.append("		}repita\n");
		msgBuffer.append("}repita\n");

		ScriptExpression scriptExpr = interp.buildIteratorExpression(msgBuffer.toString());
		System.out.println(scriptExpr.methodScript);
		System.out.println("");
	}
}
