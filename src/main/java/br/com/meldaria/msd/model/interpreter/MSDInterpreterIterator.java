/*
 * Translates script text with 'repita para ... {' loops into BeanShell source; the data-collector
 * path also handles 'buscar ... filtrando ...;' statements. Each public translator first rewrites
 * the text: headers without a filter get 'filtrando true', and each loop's closing brace becomes
 * _FIMREPITA_. Loop headers, filters, ends and bodies are then cut out and replaced by numbered
 * markers. A nesting level is computed for each marker from their order. A generator walks the
 * markers left to right, emitting a loop, an if that calls a separate condicaoN method, the body
 * and the closing braces, and generated code keeps row values in a localVars map through helper
 * methods emitted first.
 */
package br.com.meldaria.msd.model.interpreter;

import br.com.meldaria.msd.model.util.VariavelUtils;

import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSDInterpreterIterator {


  /**
   * Marker types, stored as the map value for each marker and compared with equals. The order here
   * is not the pass order, which runs header, condition, end, body.
   */
  private static final Integer MARCADOR_CABECALHO = new Integer(0);
  private static final Integer MARCADOR_CONDICAO = new Integer(1);
  private static final Integer MARCADOR_CORPO = new Integer(2);
  private static final Integer MARCADOR_FIM_REPITA = new Integer(3);
    
  /**
   * Generic translation: the resulting script defines executa(), which returns a StringBuffer
   * built from the loop bodies.
   */
  public static StringBuffer traduzExpressaoIterator(String sourceIterator)    {
  	
  	// The filter insertion comes first so every header has a 'filtrando'. The brace rewrite runs
  	// before splitting so each loop end can be cut as its own marker.
  	StringBuffer sourceIteratorBuffer = insereFiltrandoNosRepitasSemFiltro(new StringBuffer(sourceIterator));
  	MSDInterpreterIterator.transformaFechaChaveEmFIMREPITA(sourceIteratorBuffer);
  	return MSDInterpreterIterator.separaCamposIteratorEGeraBeanShell(sourceIteratorBuffer);
  }
  
  /**
   * Data-collector translation: code before and after the loops is kept, variable references
   * become localVars, RecordSet or bare-name expressions, and names found in cursores become while
   * loops over next().
   */
  public static StringBuffer traduzExpressaoIteratorColetorDados(StringBuffer sourceIterator, String nomeNovaVar, Map cursores)    {  	
  	// Null arguments become an empty name and an empty map, so the later equals and get calls on
  	// them need no null checks.
  	if (nomeNovaVar == null) {  		
  		nomeNovaVar = "";
  	}
  	if (cursores == null) {
  		cursores = new HashMap();
  	}  			
  	sourceIterator = insereFiltrandoNosRepitasSemFiltro(sourceIterator);
  	// buscar statements become repita blocks after the filter insertion, since they already carry
  	// 'filtrando', but before the brace rewrite, so the closing brace they add is also turned into
  	// _FIMREPITA_.
  	MSDInterpreterIterator.transformaBlocoBuscaEmBlocoRepita(sourceIterator);
  	MSDInterpreterIterator.transformaFechaChaveEmFIMREPITA(sourceIterator);
  	return MSDInterpreterIterator.separaCamposIteratorColetorDadosEGeraBeanShell(sourceIterator, nomeNovaVar, cursores);
  }

  /**
   * Este metodo separa, dado uma sequencia de caracteres, o primeiro bloco "repita para ... { ... }",
   * incluindo a chave que o fecha.
   * @param msg - codigo fonte onde o bloco repita eh procurado
   * @return <code>String</code> - o primeiro bloco repita ou null caso nao haja<br>
   */
  public static String separaExpressaoIterator(StringBuffer msg)    {

		Pattern patternMarcador;
		Matcher matcherMarcador;
		// '.*?' has no DOTALL flag, so a header is only found when 'para' and the opening brace
		// lie on one line; only 'repita' and 'para' may be split by line breaks.
		patternMarcador = Pattern.compile("\\brepita[ \\t\\n\\r\\f\\v]*?para.*?\\{");
		matcherMarcador = patternMarcador.matcher(msg);
		boolean hasMatcher = matcherMarcador.find();
		if (!hasMatcher)
			return null;
		else {
			int indexInicial = matcherMarcador.end();
			int contaFechaChaves = 0;
			int contaAbreChaves = 0;
		
		  // Counting starts after the header's own brace, so the first '}' that makes closes
		  // exceed opens is its match. Example: after 'repita para $a {' comes ' x { y } z } w';
		  // the inner pair leaves opens 1 and closes 1, and the next '}' makes closes 2 > 1,
		  // ending the block there.
		  for (int i = indexInicial; i < msg.length(); i++) {
		  	
		    char charAtual = msg.charAt(i);
		    
				if (charAtual == '{')
		    	contaAbreChaves++;
		    else if (charAtual == '}')
		    	contaFechaChaves++;
		    if (contaFechaChaves > contaAbreChaves) {
		    	return msg.substring(matcherMarcador.start(), i + 1);
		    }
		  }
		}
		// Reached when the braces never balance before the text ends.
		return null; 
  }
 
  
  /**
   * Same marker pipeline as the generic path; only the generator called at the end differs.
   */
  private static StringBuffer separaCamposIteratorColetorDadosEGeraBeanShell(StringBuffer expressaoIterator, String nomeNovaVar, Map cursores) {
  	StringBuffer camposEmOrdem = new StringBuffer(expressaoIterator.toString());
  	Map mapMarcadorMSDSource = new HashMap();
  	Map mapMarcadorTipoMarcador = new HashMap();
  	int numMarcadores = 0;

  	// Headers and filters are cut first, which consumes each header's opening brace. Ends are cut
  	// before bodies because a body runs from one marker to the whitespace before the next, so
  	// every loop end must already be a marker. The running count is passed along so marker numbers
  	// never repeat across passes.
  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_CABECALHO, numMarcadores);
  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_CONDICAO, numMarcadores);
  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_FIM_REPITA, numMarcadores);
  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_CORPO, numMarcadores);

  	// Each marker's level, where level 0 is the outermost loop.
  	Map mapMarcadorNivel = verificaNivelMarcadores(camposEmOrdem, mapMarcadorTipoMarcador);

  	return substituiMarcadoresPorCodBeanShellIteratorColetorDados(mapMarcadorMSDSource, mapMarcadorTipoMarcador, mapMarcadorNivel, camposEmOrdem, nomeNovaVar, cursores);
  }

  
  
  /**
   * Builds a void executa(): the code before the first marker comes first, then each marker in
   * text order, then the code after the last marker. Filter methods are appended after executa
   * closes.
   */
  private static StringBuffer substituiMarcadoresPorCodBeanShellIteratorColetorDados(Map mapMarcadorMSDSource, Map mapMarcadorTipoMarcador, Map mapMarcadorNivel, StringBuffer marcadoresEmOrdem, String nomeNovaVar, Map cursores) {
  	StringBuffer bufMarcadoresEmOrdem = new StringBuffer(marcadoresEmOrdem.toString());
  	StringBuffer codBeanShell = new StringBuffer();
  	// Filter methods are gathered here. condicaoAtual numbers them in the order the filters are
  	// met, so the if emitted in the loop calls the matching condicaoN.
  	StringBuffer codCondicao = new StringBuffer("\n\n");
  	int condicaoAtual = 0;
  	codBeanShell.append(geraScriptCabecalho());
  	String marcador = separaPrimeiroMarcadorIterator(bufMarcadoresEmOrdem);
  	codBeanShell.append("executa() {\n\n");
  	
  	// The leading and trailing text is read from the copy before the loop below deletes its
  	// markers.
  	StringBuffer sourceAntesIterator = separaCodigoAntesIteratorColetorDados(bufMarcadoresEmOrdem);

  	codBeanShell.append(substituiMarcadoresVariaveisPorValorIteratorColetorDados(sourceAntesIterator, nomeNovaVar, cursores));
  	StringBuffer sourceDepoisIterator = substituiMarcadoresVariaveisPorValorIteratorColetorDados(separaCodigoDepoisIteratorColetorDados(bufMarcadoresEmOrdem), nomeNovaVar, cursores);
  	  	
  	// Each pass deletes the current marker from the copy, so the leftmost remaining marker is
  	// always the next one in text order, whatever its number.
  	while (marcador != null) {
  		String sourceMSD = (String) mapMarcadorMSDSource.get(marcador);
  		if (sourceMSD != null) {
	  		// The level names the iterator and row-collection variables. Nested loops therefore
	  		// get distinct names, and the end marker, which carries the same level, removes the
	  		// right collection.
	  		int nivelMarcador = ((Integer) mapMarcadorNivel.get(marcador)).intValue();
	  		if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_CABECALHO)) {
	  			String variavel = VariavelUtils.getVariavelUsada(sourceMSD);
	  			// A name not in cursores is looked up in the variable repository and iterated row
	  			// by row. A missing variable makes executa print a notice and return a message
	  			// string.
	  			if (cursores.get(variavel) == null) {
		  			codBeanShell.append("Variavel varObject = _repVar.getVariavel(\"").append(variavel).append("\", null);\n");
		  			codBeanShell.append("if (varObject == null) {print(\"A variável do laço repita não existe.\"); return \"a variável ").append(variavel).append(" referenciada não existe.\";}\n");
		  			codBeanShell.append("for (MSDMsgIterator iter").append(nivelMarcador).append(" = new MSDMsgIterator(varObject); iter"+nivelMarcador+".hasNext();) {\n");
		  			codBeanShell.append("Collection variaveisValorLinha").append(nivelMarcador).append("= (Collection) iter").append(nivelMarcador).append(".next();\n");
		  			codBeanShell.append("addToLocalVars(variaveisValorLinha").append(nivelMarcador).append(");\n");
	  			} else {
	  				// A cursor is put into localVars under its own name and advanced with next().
	  				// The empty row collection exists so the end marker's removeFromLocalVars has
	  				// a collection to iterate.
	  				codBeanShell.append("addToLocalVars(\"").append(variavel).append("\", ").append(variavel).append(");");
		  			codBeanShell.append("while (").append(variavel).append(".next()) {");
		  			codBeanShell.append("Collection variaveisValorLinha").append(nivelMarcador).append(" = new ArrayList(0);\n");
		  			codBeanShell.append("addToLocalVars(variaveisValorLinha").append(nivelMarcador).append(");\n");
	  			}
	  		} else if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_CONDICAO)) {
	  			// The filter text lies between the word 'filtrando' and the condition's last '{'.
	  			// Example: for 'filtrando true {' the generated method returns ' true '.
	  			int iniIndex = sourceMSD.indexOf("filtrando") + "filtrando".length();
	  			int fimIndex = sourceMSD.lastIndexOf('{');
	  			
	  			StringBuffer corpoCondicaoCorrente = new StringBuffer(sourceMSD.substring(iniIndex, fimIndex));
	  			// Filters use condition mode: plain expressions over localVars, without the
	  			// literal-breaking form used for generic bodies.
	  			corpoCondicaoCorrente = substituiMarcadoresVariaveisPorValor(corpoCondicaoCorrente, MARCADOR_CONDICAO);
	  			codCondicao.append("Boolean condicao").append(condicaoAtual).append("() {\n");
	  			codCondicao.append("return ").append(corpoCondicaoCorrente).append(";\n");
	  			codCondicao.append("}\n\n");
	  			codBeanShell.append("if (").append("condicao").append(condicaoAtual).append("() ) {\n");
	  			condicaoAtual++;
	  		} else if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_CORPO)) {
	  			StringBuffer corpoIteratorCorrente = new StringBuffer(sourceMSD);
	  			corpoIteratorCorrente = substituiMarcadoresVariaveisPorValorIteratorColetorDados(corpoIteratorCorrente, nomeNovaVar, cursores);
	  			codBeanShell.append(corpoIteratorCorrente).append("\n");
	  		} else if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_FIM_REPITA)) {
	  			// The first brace closes the filter's if and the second closes the loop. A 'break'
	  			// in the body, as in converted buscar blocks, leaves the loop before
	  			// removeFromLocalVars, so the matching row's values stay in localVars for the code
	  			// after the loop.
	  			codBeanShell.append("} removeFromLocalVars(variaveisValorLinha").append(nivelMarcador).append(");\n");
	  			codBeanShell.append("}\n");
	  		}	  		
  		}
  		// Deleting the processed marker is what advances the walk.
  		StringUtils.replaceString(marcador, "", bufMarcadoresEmOrdem, false);
  		marcador = separaPrimeiroMarcadorIterator(bufMarcadoresEmOrdem);
  	}
  	// The text after the last marker goes at the end of executa, after all loops.
  	codBeanShell.append(sourceDepoisIterator);
  	
		codBeanShell.append("}\n");
		codBeanShell.append(codCondicao);

  	return codBeanShell;
  }
  
  /**
   * A field access reads that field of the VariavelValor in localVars. A plain name that is not in
   * cursores reads its .valor, except the new variable's name, which reads a RecordSet from _var.
   * A cursor keeps its bare name, as the cursor loop itself uses it.
   */
  private static StringBuffer substituiMarcadoresVariaveisPorValorIteratorColetorDados(StringBuffer source, String nomeNovaVar, Map cursores) {
  	Map variavelUsada = VariavelUtils.getVariavelUsadaComCampo(source, 0);
  	int index = 0;
  	int indexNovo = 0;
  	String replace;
  	while (variavelUsada != null) {
      Map.Entry element = (Map.Entry) variavelUsada.entrySet().iterator().next();
      String var = (String) element.getKey(); 
      String varCampo = (String) element.getValue();
      
      if (StringUtils.getEmptyAsNull(varCampo) != null) {  						
      	replace = "((VariavelValor)localVars.get(\""+var+"\"))" + varCampo;
      } else {
      	// An empty field makes var + varCampo the bare name for the search below.
      	varCampo = "";
			  if (!var.equals(nomeNovaVar) && cursores.get(var) == null) {
			  	replace = "((VariavelValor)localVars.get(\""+var+"\")).valor";
			  } else if (var.equals(nomeNovaVar) && cursores.get(var) == null) { 
			  	replace = "((RecordSet) _var.get(\""+var+"\"))";
			  } else {
			  	replace = var;
			  } 
      }
      // Only text from index onward is searched, so code already written before index is not
      // matched again.
      StringBuffer temp = new StringBuffer(source.substring(index));
      StringUtils.replaceString(var + varCampo, replace, temp, false);
      // The scan resumes right after the inserted code, because the replacement contains the
      // variable name in quotes and would otherwise be found again. Example: with index 0 and '$a'
      // at position 4 replaced by a 40-character text, index becomes 44.
      indexNovo = index + temp.indexOf(replace) + replace.length();
      if (index == 0)
			  source = temp;
			else
      	source = new StringBuffer(source.substring(0, index)).append(temp);
      index = indexNovo;
      variavelUsada = VariavelUtils.getVariavelUsadaComCampo(source, index);
   	}	
  	return source;
  }
  
  /**
   * Builds executa() returning bfCorpo, in which each body is appended as literal text. Headers
   * become for loops over repository rows or over a numeric range. Text outside the markers is not
   * carried into the script.
   */
  private static StringBuffer substituiMarcadoresPorCodBeanShell(Map mapMarcadorMSDSource, Map mapMarcadorTipoMarcador, Map mapMarcadorNivel, StringBuffer marcadoresEmOrdem) {
  	StringBuffer bufMarcadoresEmOrdem = new StringBuffer(marcadoresEmOrdem.toString());
  	StringBuffer codBeanShell = new StringBuffer();
  	StringBuffer codCondicao = new StringBuffer("\n\n");
  	codBeanShell.append(geraScriptCabecalho());
  	String marcador = separaPrimeiroMarcadorIterator(bufMarcadoresEmOrdem);
  	int condicaoAtual = 0;
  	codBeanShell.append("StringBuffer executa() {\n\n");
  	codBeanShell.append("StringBuffer bfCorpo = new StringBuffer();\n\n");
  	while (marcador != null) {
  		String sourceMSD = (String) mapMarcadorMSDSource.get(marcador);
  		if (sourceMSD != null) {
	  		int nivelMarcador = ((Integer) mapMarcadorNivel.get(marcador)).intValue();
	  		if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_CABECALHO)) {
	  			String variavel = VariavelUtils.getVariavelUsada(sourceMSD);
	  			// A header containing '...' is a numeric range. Each bound is a variable if one is
	  			// found in its part of the header, and otherwise the literal text. Example: for a
	  			// header holding '=1...10]' with no variables, a Long runs from 1 to 10 inclusive.
	  			if (sourceMSD.indexOf("...") > -1) {
		  			String valorInicial = VariavelUtils.getVariavelUsada(sourceMSD.substring(sourceMSD.indexOf('='), sourceMSD.indexOf("...") + 1));
		  			String valorFinal = VariavelUtils.getVariavelUsada(sourceMSD.substring(sourceMSD.indexOf("...") + 1));
		  			codBeanShell.append("for (Long ").append(variavel).append("= new Long(");
		  			if (valorInicial == null) {
		  				valorInicial = sourceMSD.substring(sourceMSD.indexOf('=') + 1, sourceMSD.indexOf("..."));
		  			}
		  			codBeanShell.append(valorInicial).append("); ").append(variavel).append(" <= ");
		  			if (valorFinal == null) {
		  				int index3Dot = sourceMSD.indexOf("...");
		  				// index3Dot + 3 skips the dots. The end is the first ']' found from the
		  				// dots on, turned back into a full-header offset.
		  				valorFinal = sourceMSD.substring(index3Dot + 3, index3Dot + sourceMSD.substring(index3Dot).indexOf(']'));
		  			}
		  			codBeanShell.append(valorFinal).append("; ").append(variavel).append("++) {\n");
		  			// The counter is kept as a VariavelValor, which is how the body and condition read it.
		  			codBeanShell.append("addToLocalVars(\"").append(variavel).append("\", new VariavelValor(\"").append(variavel).append("\", ").append(variavel).append(", null, null, null, 0));\n");
		  			// An empty list under the level name, for the removeFromLocalVars of the loop end.
		  			codBeanShell.append("Collection variaveisValorLinha").append(nivelMarcador).append(" = new ArrayList(0);\n");
	  			} else {
		  			// getVariavel throws IllegalArgumentException for a variable without values; it is
		  			// caught so that a missing variable makes the generated method return an empty buffer.
		  			codBeanShell.append("Variavel varObject = null; try { varObject = _repVar.getVariavel(\"").append(variavel).append("\", null); } catch (IllegalArgumentException e) {}\n");
		  			codBeanShell.append("if (varObject == null) return new StringBuffer();\n");
		  			codBeanShell.append("for (MSDMsgIterator iter").append(nivelMarcador).append(" = new MSDMsgIterator(varObject); iter"+nivelMarcador+".hasNext();) {\n");
		  			codBeanShell.append("Collection variaveisValorLinha").append(nivelMarcador).append("= (Collection) iter").append(nivelMarcador).append(".next();\n");
		  			codBeanShell.append("addToLocalVars(variaveisValorLinha").append(nivelMarcador).append(");\n");
	  			}
	  		} else if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_CONDICAO)) {
	  			// Filters are handled exactly as in the data-collector generator.
	  			int iniIndex = sourceMSD.indexOf("filtrando") + "filtrando".length();
	  			int fimIndex = sourceMSD.lastIndexOf('{');
	  			
	  			StringBuffer corpoCondicaoCorrente = new StringBuffer(sourceMSD.substring(iniIndex, fimIndex));
	  			corpoCondicaoCorrente = substituiMarcadoresVariaveisPorValor(corpoCondicaoCorrente, MARCADOR_CONDICAO);
	  			codCondicao.append("Boolean condicao").append(condicaoAtual).append("() {\n");
	  			codCondicao.append("return ").append(corpoCondicaoCorrente).append(";\n");
	  			codCondicao.append("}\n\n");
	  			codBeanShell.append("if (").append("condicao").append(condicaoAtual).append("() ) {\n");
	  			condicaoAtual++;
	  		} else if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_CORPO)) {
	  			StringBuffer corpoIteratorCorrente = new StringBuffer(sourceMSD);
	  			// The body is emitted inside a double-quoted literal of bfCorpo.append, so CRLF
	  			// pairs are turned into the escape sequence \n and quotes into \" (a call taken out
	  			// of the literal gets its quotes back). Lone line feeds are turned into \n once the
	  			// calls are taken out, so a call at the start of a line keeps its name.
	  			StringUtils.replaceString("\r\n", "\\n", corpoIteratorCorrente, true);
	  			StringUtils.replaceString("\"", "\\\"", corpoIteratorCorrente, true);
	  			// In body mode each variable reference closes the surrounding literal, appends its
	  			// value and reopens the literal.
	  			corpoIteratorCorrente = substituiMarcadoresVariaveisPorValor(corpoIteratorCorrente, MARCADOR_CORPO);
	  			StringUtils.replaceString("\n", "\\n", corpoIteratorCorrente, true);
	  			// Each body gets its own trailing line break in bfCorpo.
	  			codBeanShell.append("bfCorpo.append(\"").append(corpoIteratorCorrente).append("\\n\");\n");
	  		} else if (((Integer) mapMarcadorTipoMarcador.get(marcador)).equals(MARCADOR_FIM_REPITA)) {
	  			// Closes the filter's if, removes the row values, then closes the loop; a range
	  			// loop removes its empty collection.
	  			codBeanShell.append("}\n");
	  			codBeanShell.append("removeFromLocalVars(variaveisValorLinha").append(nivelMarcador).append(");\n");
	  			codBeanShell.append("}\n");
	  		}	
  		}  		
  		StringUtils.replaceString(marcador, "", bufMarcadoresEmOrdem, false);
  		marcador = separaPrimeiroMarcadorIterator(bufMarcadoresEmOrdem);
  	}
  	// executa() ends after the last loop, so loops one after another all stay inside it.
  	codBeanShell.append("return bfCorpo;\n}\n");
  	
		codBeanShell.append(codCondicao);

  	return codBeanShell;
  }
  
  /**
   * In condition mode a reference becomes a localVars read. In body mode it becomes text that
   * leaves the string literal, appends the value and reopens the literal. Double values, which the
   * helper methods make from BigDecimal, are rounded to two places by BigDecimalUtil.getRounded.
   */
  private static StringBuffer substituiMarcadoresVariaveisPorValor(StringBuffer source, Integer tipoMarcador) {
  	Map variavelUsada = VariavelUtils.getVariavelUsadaComCampo(source, 0);
  	int index = 0;
  	int indexNovo = 0;
  	String replace;
  	while (variavelUsada != null) {
      Map.Entry element = (Map.Entry) variavelUsada.entrySet().iterator().next();
      String var = (String) element.getKey(); 
      String varCampo = (String) element.getValue();
      
      if (StringUtils.getEmptyAsNull(varCampo) != null) {  		
      	if (tipoMarcador.equals(MARCADOR_CONDICAO)) {
      		replace = "((VariavelValor)localVars.get(\""+var+"\"))" + varCampo;
      	} else {
      	  // A reference inside a call that starts before it, such as 'fmt($v)', takes the whole
      	  // call out of the literal. The call's escaped quotes are restored, the call text in the
      	  // body is cut down to the reference alone, and that reference is then replaced by
      	  // ').append(fmt(...)).append('.
      	  int indexVar = source.indexOf(var + varCampo);
      	  int indexMethod = source.length();
      	  Matcher methodMatcher = Pattern.compile(
      	  		"\\b\\w*?\\([\\w,\\.\\\\\"#\\$\\t ]*?\\" + var + varCampo + "[\\w,\\.\\\\\"#\\$\\t ]*?\\)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(source);
      	  String method = "";
      	  if (methodMatcher.find()) {
      	  	method = methodMatcher.group();      	  	
      	  	indexMethod = source.indexOf(method);
      	  }      	  	
      	  // When no call is matched, indexMethod stays at the length, so the plain value form is
      	  // used.
      	  if (indexMethod <  indexVar) {
      	  	StringBuffer methodReplace = new StringBuffer(method);
      	  	StringUtils.replaceString(var + varCampo, "((VariavelValor)localVars.get(\""+var+"\"))" + varCampo, methodReplace, true);
      	  	StringUtils.replaceString("\\\"", "\"", methodReplace, true);
      	  	StringUtils.replaceString(method, var + varCampo, source, false);
      	  	replace = "\").append(" + methodReplace + ").append(\"";
      	  } else {
      	  	// Plain form: a Double is rounded to two places, and any other value is appended as it
      	  	// is.
      	  	replace = "\").append((((VariavelValor)localVars.get(\""+var+"\"))" + varCampo + " instanceof Double) ? BigDecimalUtil.getRounded(new java.math.BigDecimal(((VariavelValor)localVars.get(\""+var+"\"))" + varCampo + "),2) : ((VariavelValor)localVars.get(\""+var+"\"))" + varCampo + ").append(\"";
      	  }
      	}
      } else {
      	varCampo = "";
			  if (tipoMarcador.equals(MARCADOR_CONDICAO)) {
			  	replace = "((VariavelValor)localVars.get(\""+var+"\")).valor";
			  } else {
			    // In the no-field case both the variable and the call are searched from index, so
			    // references already rewritten are skipped.
			    int indexVar = source.indexOf(var, index);
        	  int indexMethod = source.length();
        	  Matcher methodMatcher = Pattern.compile(
        	  		"\\b\\w*?\\([\\w,\\.\\\\\"#\\$\\t ]*?\\" + var + "[\\w,\\.\\\\\"#\\$\\t ]*?\\)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(source);
        	  String method = "";
        	  if (methodMatcher.find(index)) {
        	  	method = methodMatcher.group();      	  	
        	  	indexMethod = source.indexOf(method, index);
        	  }
        	  if (indexMethod <  indexVar) {
        	  	StringBuffer methodReplace = new StringBuffer(method);
        	  	StringUtils.replaceString(var, "((VariavelValor)localVars.get(\""+var+"\")).valor", methodReplace, true);
        	  	StringUtils.replaceString("\\\"", "\"", methodReplace, true);
        	  	StringUtils.replaceString(method, var, source, false);
        	  	replace = "\").append(" + methodReplace + ").append(\"";
        	  } else {
        	  	replace = "\").append((((VariavelValor)localVars.get(\""+var+"\")).valor instanceof Double) ? BigDecimalUtil.getRounded(new java.math.BigDecimal(((VariavelValor)localVars.get(\""+var+"\")).valor),2) : ((VariavelValor)localVars.get(\""+var+"\")).valor).append(\"";
        	  }    
			  }
      }
      // As in the data-collector rewrite, only text from index on is changed, and the scan resumes
      // after the inserted code.
      StringBuffer temp = new StringBuffer(source.substring(index));
      StringUtils.replaceString(var + varCampo, replace, temp, false);
      
      
      indexNovo = index + temp.indexOf(replace) + replace.length();
      if (index == 0)
			  source = temp;
			else
      	source = new StringBuffer(source.substring(0, index)).append(temp);
      index = indexNovo;
      variavelUsada = VariavelUtils.getVariavelUsadaComCampo(source, index);
   	}	
  	return source;
  }

  /**
   * Generic counterpart of the data-collector splitter: the same four passes in the same order,
   * then the levels, then the StringBuffer-returning generator.
   */
  private static StringBuffer separaCamposIteratorEGeraBeanShell(StringBuffer expressaoIterator) {
  	StringBuffer camposEmOrdem = new StringBuffer(expressaoIterator.toString());
  	Map mapMarcadorMSDSource = new HashMap();
  	Map mapMarcadorTipoMarcador = new HashMap();
  	int numMarcadores = 0;

  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_CABECALHO, numMarcadores);
  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_CONDICAO, numMarcadores); 	
  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_FIM_REPITA, numMarcadores);  	
  	numMarcadores = substituiPartesDoIteratorPorMarcadores(camposEmOrdem,mapMarcadorMSDSource, mapMarcadorTipoMarcador, MARCADOR_CORPO, numMarcadores);

  	Map mapMarcadorNivel = verificaNivelMarcadores(camposEmOrdem, mapMarcadorTipoMarcador);

  	return substituiMarcadoresPorCodBeanShell(mapMarcadorMSDSource, mapMarcadorTipoMarcador, mapMarcadorNivel, camposEmOrdem);
  }
  
  /**
   * Cuts every part of one type, leftmost first, into a marker whose number comes from the running
   * count; the source and type are stored under the marker text. Example: with 2 headers already
   * cut, a single filter becomes ' _$_marcador_$_2 ' and 3 is returned.
   */
  private static int substituiPartesDoIteratorPorMarcadores(StringBuffer camposEmOrdem, Map mapMarcadorMSDSource, Map mapMarcadorTipoMarcador, Integer tipoMarcador, int numMarcadores) {
  	String campo = proximaParteIteratorMarcador(camposEmOrdem, tipoMarcador);
  	while (campo != null) {
  		// The surrounding spaces are required: the first-marker pattern needs them, and a body
  		// ends at the whitespace before '_$_'.
  		String marcador = " _$_marcador_$_" + numMarcadores + " ";
  		StringUtils.replaceString(campo, marcador, camposEmOrdem, false);
  		mapMarcadorMSDSource.put(marcador, campo);
  		mapMarcadorTipoMarcador.put(marcador, tipoMarcador);
  		campo = proximaParteIteratorMarcador(camposEmOrdem, tipoMarcador); 
 			numMarcadores++;
  	}
  	return numMarcadores;
  }
  
  /**
   * Any type other than header, condition or body falls through to the end search.
   */
  private static String proximaParteIteratorMarcador(StringBuffer camposEmOrdem, Integer tipoMarcador) {
  	String campo = null;
		if (tipoMarcador.equals(MARCADOR_CABECALHO)) {
			campo = separaCabecalhoIterator(camposEmOrdem);
		} else if (tipoMarcador.equals(MARCADOR_CONDICAO)) {
			campo = separaCondicaoIterator(camposEmOrdem);
		} else if (tipoMarcador.equals(MARCADOR_CORPO)) {
			campo = separaCorpoIterator(camposEmOrdem);
		} else {
			campo = separaFimIterator(camposEmOrdem);
		}
  	return campo;   	
  }
  
  /**
   * Walks the markers in text order. Example for two nested loops: outer header 0 and its filter
   * 0; inner header 1 and its filter and body 1; inner end 1; outer end 0.
   */
  private static Map verificaNivelMarcadores(StringBuffer marcadoresEmSequencia, Map mapMarcadorTipoMarcador) {
  	StringBuffer bufMarcadoresSeq = new StringBuffer(marcadoresEmSequencia.toString());
		Map mapMarcadorNivel = new HashMap();
  	String marcadorCorrente = separaPrimeiroMarcadorIterator(bufMarcadoresSeq);
  	// Starting at -1 makes the first header level 0; a marker before any header would get -1.
  	int nivel = -1;
  	Integer tipoCorrente = null;
  	while (marcadorCorrente != null) {
  		tipoCorrente = ((Integer) mapMarcadorTipoMarcador.get(marcadorCorrente));
  		if (tipoCorrente.equals(MARCADOR_CABECALHO)) {
  			nivel++;
  			mapMarcadorNivel.put(marcadorCorrente, new Integer(nivel));
  		} else if (tipoCorrente.equals(MARCADOR_FIM_REPITA)) {
  			// no fim do repita o marcador fica no nivel corrente, e so depois o nivel diminui
  			mapMarcadorNivel.put(marcadorCorrente, new Integer(nivel));
	  		nivel--;
  		} else {
  			mapMarcadorNivel.put(marcadorCorrente, new Integer(nivel));
  		}
		StringUtils.replaceString(marcadorCorrente, "", bufMarcadoresSeq, false);
  		marcadorCorrente = separaPrimeiroMarcadorIterator(bufMarcadoresSeq);
  	}
  	return mapMarcadorNivel;
  }

  /**
   * Text up to the first marker, or the whole text when there is none.
   */
  private static StringBuffer separaCodigoAntesIteratorColetorDados(StringBuffer source) {
  	String primeiroMarcador = separaPrimeiroMarcadorIterator(source);
  	if (primeiroMarcador == null)
  		return new StringBuffer(source.toString());
  	return new StringBuffer(source.substring(0, source.indexOf(primeiroMarcador)));
  }

  /**
   * Steps from marker to marker to find where the last one ends and returns what follows; with no
   * marker the result is empty.
   */
  private static StringBuffer separaCodigoDepoisIteratorColetorDados(StringBuffer source) {
  	String marcador;
  	String ultimoMarcador = null;
  	int indiceMarcador = 0;
  	marcador = separaPrimeiroMarcadorIterator(new StringBuffer(source.substring(indiceMarcador)));
  	while (marcador != null) {
  		ultimoMarcador = marcador;
  		// Searching from the start is enough because marker numbers are unique.
  		indiceMarcador = source.indexOf(marcador) + marcador.length();
  		marcador = separaPrimeiroMarcadorIterator(new StringBuffer(source.substring(indiceMarcador)));
  	}
  	if (ultimoMarcador == null)
  		return new StringBuffer();
  	return new StringBuffer(source.substring(indiceMarcador));
  }
  
  
  /**
   * Este metodo separa, dado uma sequencia de caracteres, qual eh a sequencia da parte do cabecalho do iterator.
   * Eh usado para separar o cabecalho do codigo e retornalo, retornando null, caso nao haja
   * @param expressaoIterator - codigo fonte do iterator. Ex: "repita para $var filtrando VALORINT > 2 {"<br>
   * @return <code>String</code> - cabecalho do iterator ou null no caso de nao haver cabecalho. Ex: "repita para $var "<br>
   */  
  private static String separaCabecalhoIterator(StringBuffer expressaoIterator) {
  
  	Pattern iniCabecalhoPattern = Pattern.compile("repita[ \\t\\n\\r\\f\\v]*?para");
  	Matcher iniCabecalho = iniCabecalhoPattern.matcher(expressaoIterator);
		boolean hasMatcher = iniCabecalho.find();
		if (!hasMatcher)
			return null;
		String iniCabecalhoGroup = iniCabecalho.group();
		int indexIniCabecalho = expressaoIterator.indexOf(iniCabecalhoGroup);
  	
  	// The header ends at the first 'filtrando', or at an opening brace with its leading
  	// whitespace, searched from the header start. 'filtrando' is left for the condition pass,
  	// while a brace ending is included. Example: 'repita para $v filtrando x > 1 {' yields 'repita
  	// para $v '.
  	Pattern fimCabecalhoPattern = Pattern.compile("(filtrando|[ \\t\\n\\r\\f\\v]*?\\{)");
  	Matcher fimCabecalho = fimCabecalhoPattern.matcher(expressaoIterator.substring(indexIniCabecalho));
		hasMatcher = fimCabecalho.find();
		if (!hasMatcher)
			return null;
		String fimCabecalhoGroup = fimCabecalho.group();

  	int iniIndex = expressaoIterator.indexOf(iniCabecalhoGroup);
  	int fimIndex = expressaoIterator.indexOf(fimCabecalhoGroup, indexIniCabecalho);
  	if (fimCabecalhoGroup.indexOf("filtrando") < 0)
  		fimIndex = fimIndex + fimCabecalhoGroup.length();
  	return expressaoIterator.substring(iniIndex, fimIndex);
  }
  
  /**
   * Este metodo separa, dado uma sequencia de caracteres, qual eh a sequencia da proxima condicao do iterator.
   * Eh usado para separar condicoes e retornalas, retornando null, caso nao haja
   * @param expressaoIterator - codigo fonte do iterator. Ex: repita para $var filtrando  VALORINT > 2 {<br>
   * @return <code>String</code> - condicao do iterator ou null no caso de nao haver condicao. Ex: filtrando  VALORINT > 2 {<br>
   */  
  private static String separaCondicaoIterator(StringBuffer expressaoIterator) {
  	// Headers are cut before this pass, so the first 'filtrando' belongs to the leftmost remaining
  	// filter.
  	Pattern iniCondicaoPattern = Pattern.compile("filtrando");
  	Matcher iniCondicao = iniCondicaoPattern.matcher(expressaoIterator);
		boolean hasMatcher = iniCondicao.find();
		if (!hasMatcher)
			return null;
		String iniCondicaoGroup = iniCondicao.group();
		
  	// The condition runs through the first '{' after it, brace included, so cutting the condition
  	// removes the loop's opening brace.
  	Pattern fimCondicaoPattern = Pattern.compile("[ \\t\\n\\r\\f\\v]*?\\{");
  	Matcher fimCondicao = fimCondicaoPattern.matcher(expressaoIterator.substring(expressaoIterator.indexOf(iniCondicaoGroup)));
		hasMatcher = fimCondicao.find();
		if (!hasMatcher)
			return null;
		String fimCondicaoGroup = fimCondicao.group();

  	int iniIndex = expressaoIterator.indexOf(iniCondicaoGroup);
  	int fimIndex = (expressaoIterator.indexOf(fimCondicaoGroup, iniIndex) + fimCondicaoGroup.length());

  	return expressaoIterator.substring(iniIndex, fimIndex);
  }

  private static String separaCorpoIterator(StringBuffer expressaoIterator) {
  	// A body starts after a marker's '_$_N ' plus whitespace and a character that is neither
  	// whitespace nor '_'. A marker followed only by another marker is therefore not a body.
  	Pattern iniCorpoPattern = Pattern.compile("_\\$_[\\d]+?[ \\t\\n\\r\\f\\v]+?[^_ \\t\\n\\r\\f\\v]");
  	// A body ends before the whitespace that precedes the next marker. Text after the last marker
  	// has no such end and stays in place.
  	Pattern fimCorpoPattern = Pattern.compile("[ \\t\\n\\r\\f\\v]+?_\\$_[\\w]+?");
  	
  	Matcher iniCorpo = iniCorpoPattern.matcher(expressaoIterator);
		boolean hasMatcher = iniCorpo.find();
		if (!hasMatcher)
			return null;

		String iniCorpoGroup = iniCorpo.group();

		// Recovers the '_$_N ' prefix so the body starts right after the marker's own space. Any
		// further whitespace, such as a line break, stays in the body.
		Pattern fimIniCorpoPattern = Pattern.compile("_\\$_[\\d]+? ");
  	Matcher fimIniCorpo = fimIniCorpoPattern.matcher(iniCorpoGroup);

  	fimIniCorpo.find();
    String fimIniCorpoGroup = fimIniCorpo.group();
    String fimCorpoGroup = null;

		int iniIndex = expressaoIterator.indexOf(fimIniCorpoGroup) + fimIniCorpoGroup.length();
  	// iniIndex2 points at the body's first non-space character, so the end search cannot stop at
  	// the marker just passed.
  	int iniIndex2 = (expressaoIterator.indexOf(iniCorpoGroup) + iniCorpoGroup.length() - 1);
  	Matcher fimCorpo = fimCorpoPattern.matcher(expressaoIterator.substring(iniIndex2));

		hasMatcher = fimCorpo.find();
		if (!hasMatcher)
			return null;

		fimCorpoGroup = fimCorpo.group();

  	// Example: in ' _$_marcador_$_0 x = 1; _$_marcador_$_1 ' the body is 'x = 1;'.
  	int fimIndex = expressaoIterator.indexOf(fimCorpoGroup, iniIndex2);

  	return expressaoIterator.substring(iniIndex, fimIndex);
  }
  
  private static String separaFimIterator(StringBuffer expressaoIterator) {
  	// A loop end is the token transformaFechaChaveEmFIMREPITA put in place of its closing brace;
  	// the leftmost one is returned.
  	Pattern fimRepitaPattern = Pattern.compile("_FIMREPITA_");
  	Matcher fimRepitaMatcher = fimRepitaPattern.matcher(expressaoIterator);
  	boolean hasMatcher = fimRepitaMatcher.find();
		if (!hasMatcher)
			return null;
  	return fimRepitaMatcher.group();
  }
  
  private static String separaPrimeiroMarcadorIterator(StringBuffer expressaoComMarcadores) {
  	// Matches a whole marker including both spaces. The lazy digits still take the full number
  	// because a space must follow them.
  	Pattern marcadorPattern = Pattern.compile(" _\\$_marcador_\\$_[\\d]+? ");
  	Matcher marcador = marcadorPattern.matcher(expressaoComMarcadores);
  	boolean hasMatcher = marcador.find();
		if (!hasMatcher)
			return null;
  	return marcador.group();
  }
  
  private static void transformaBlocoBuscaEmBlocoRepita(StringBuffer expressao) {
  	// A buscar statement runs from the word 'buscar' through 'filtrando' to the first ';' after
  	// it, all on one line.
  	Pattern buscarPattern = Pattern.compile("\\bbuscar.*?filtrando.*?;");
  	Matcher buscarMatcher = buscarPattern.matcher(expressao);
  	
  	while (buscarMatcher.find()) {
  		StringBuffer repita = new StringBuffer("repita para ");
  		
  		String buscarBloco = buscarMatcher.group();

  		// Verificando se a variavel recebe o valor para considerar para a expressao
  		// de data de referencia. Ex: $nota3 = nota pesquisa 2007/07/01; buscar '...'
  		Map referencedVars = VariavelUtils.getVariaveisUsadasComExpressaoDtRef(buscarBloco.subSequence(0, buscarBloco.indexOf("filtrando")));
  		
  		// Only the first referenced variable is used. When none is found the method returns,
  		// leaving this and any later buscar statements unchanged.
  		Iterator iter = referencedVars.entrySet().iterator();
  		if (!iter.hasNext())
  			return;
  		Map.Entry entry = (Map.Entry)iter.next();
  		String nomeVar = (String)entry.getKey();
  		String exprDtRef = (String)entry.getValue();
  		// The filter is the text between 'filtrando' and the statement's final ';'.
  		String filtro = buscarBloco.substring(buscarBloco.indexOf("filtrando") + "filtrando".length(), buscarBloco.lastIndexOf(';'));
  		if (exprDtRef == null) {
  			repita.append(nomeVar).append(" filtrando ").append(filtro).append(" {\n");
  		} else {
  			// With a reference-date expression, the filter is prefixed by an igual(...) test of the
  			// row's reference date against the date solved from that expression, joined by &&.
  			repita.append(nomeVar).append(" filtrando igual(").append(nomeVar).append(".dt_ref, _interpretador.solveVariableExpression(\"").append(exprDtRef).append("\")) && (").append(filtro).append(") {\n");
  		}
  		// The loop body is only 'break;', so the loop stops at the first row that passes the
  		// filter, and that row's values stay in localVars.
  		repita.append("break;");
  		repita.append("}\n");
  		StringUtils.replaceString(buscarBloco, repita.toString(), expressao, false);
  		// The statement is gone from the edited text, so the search starts over on it.
  		buscarMatcher.reset();
  	}
  }
  
  /**
   * Puts ' filtrando true ' in place of the header brace for each header lacking 'filtrando', so
   * every loop later yields a condition marker.
   */
  private static StringBuffer insereFiltrandoNosRepitasSemFiltro(StringBuffer expressao) {
	StringBuffer expressaoClone = new StringBuffer(expressao.toString());
	Pattern marcador = Pattern.compile("\\brepita[ \\t\\n\\r\\f\\v]*?para.*?\\{");
	// The matcher reads the unchanged input while edits go to the copy, so insertions never shift
	// the matcher's positions.
	Matcher matcherMarcador = marcador.matcher(expressao);
  	int indexExpressao;
  	int indexChave;

	while (matcherMarcador.find()) {
		String expressaoGroup = matcherMarcador.group();
		// The header is found in the copy by its text. With two identical unfiltered headers, the
		// first edit changes the first one, so indexOf then finds the second. Example: 'repita
		// para $v {' becomes 'repita para $v  filtrando true { '.
		if (expressaoGroup.indexOf("filtrando") < 0) {
  			indexChave = expressaoGroup.indexOf('{'); // pega apenas a primeira ocorrencia
  			indexExpressao = expressaoClone.indexOf(expressaoGroup);
  			expressaoClone = expressaoClone.replace(indexExpressao + indexChave, indexExpressao + indexChave + 1, " filtrando true { ");
		}
	}
	return expressaoClone;
  }
  
  /**
   * Rewrites each loop's closing brace in place in the given buffer; the copy is used only to find
   * headers.
   */
  private static void transformaFechaChaveEmFIMREPITA(StringBuffer expressao) {
	StringBuffer exprClone =  new StringBuffer(expressao.toString());
	Pattern marcador = Pattern.compile("\\brepita[ \\t\\n\\r\\f\\v]*?para.*?\\{");
	Matcher matcher = marcador.matcher(exprClone);
	int indexIniRepitaCorpo;

	while (matcher.find()) {
		
		indexIniRepitaCorpo = matcher.end();
		int contaAbreChaves = 0;
		int contaFechaChaves = 0;
		
		for (int i = indexIniRepitaCorpo; i < exprClone.length(); i++) {
		    char charAtual = exprClone.charAt(i);
			if (charAtual == '{')
			    contaAbreChaves++;
			else if (charAtual == '}')
			    contaFechaChaves++;
			if (contaFechaChaves > contaAbreChaves) {
			    // The closing brace is replaced in both buffers at the same index, and the clone's
			    // header is overwritten with '#' of equal length, so both buffers keep the same
			    // offsets for later matches. Outer loops are matched first and count inner braces
			    // while those are still plain '}', so nested loops each get their own end. The
			    // matcher is reset to see the grown text; a header already handled no longer matches.
			    exprClone.replace(i, i + 1, "_FIMREPITA_");
			    expressao.replace(i, i + 1, "_FIMREPITA_");
			    exprClone.replace(matcher.start(), matcher.end(), StringUtils.replicate("#", matcher.end() - matcher.start()));
			    matcher.reset();
			    break;
			}
		}
	}
  }
  
  /**
   * Emits the helpers the generated script calls: the localVars map, overloads that add a row
   * collection or one named value, and overloads that remove them.
   */
  private static StringBuffer geraScriptCabecalho() {
  	StringBuffer codBeanShell = new StringBuffer("Map localVars = new HashMap();\n\n");
  	codBeanShell.append("addToLocalVars(Collection variaveisValores) {\n");
  	codBeanShell.append("for (Iterator iter = variaveisValores.iterator(); iter.hasNext();) {\n");
  	codBeanShell.append("\tVariavelValor varValor = (VariavelValor) iter.next();\n");
	// BigDecimal values become Double on entry, and that is what body rendering tests with
	// instanceof Double before rounding to two places.
	codBeanShell.append("\tif (varValor != null && varValor.valor != null && (varValor.valor instanceof java.math.BigDecimal)) {\n");
	codBeanShell.append("\t\tvarValor.valor = new Double(((java.math.BigDecimal) varValor.valor).doubleValue());\n");
	codBeanShell.append("\t}\n");

  	codBeanShell.append("\tlocalVars.put(varValor.nome, varValor);\n");
  	codBeanShell.append("}}\n\n");
  	codBeanShell.append("addToLocalVars(String nome, Object variavel) {\n");
	// The named overload converts only a VariavelValor, so a cursor stored by name is put in as it
	// is.
	codBeanShell.append("\tif (variavel != null && variavel instanceof VariavelValor && variavel.valor != null && (variavel.valor instanceof java.math.BigDecimal)) {\n");
	codBeanShell.append("\t\tvariavel.valor = new Double(((java.math.BigDecimal) variavel.valor).doubleValue());\n");
	codBeanShell.append("\t}\n");
  	codBeanShell.append("\tlocalVars.put(nome, variavel);\n");
  	codBeanShell.append("}\n\n");
  	codBeanShell.append("removeFromLocalVars(Collection variaveisValores) {\n");
  	codBeanShell.append("for (Iterator iter = variaveisValores.iterator(); iter.hasNext();) {\n");
  	codBeanShell.append("\tVariavelValor varValor = (VariavelValor) iter.next();\n");
  	codBeanShell.append("\tlocalVars.remove(varValor.nome);\n");
  	codBeanShell.append("}}\n\n");
  	codBeanShell.append("removeFromLocalVars(String nome) {\n");
  	codBeanShell.append("\tlocalVars.remove(nome);\n");
  	codBeanShell.append("}\n\n");

  	return codBeanShell;
  }

  /**
   * Sample run that translates a small loop through the data-collector path and prints the script.
   */
  public static void main(String[] args) {
	
	
	StringBuffer buf = new StringBuffer();
	
	buf.append("i = 0;");
	buf.append("repita para $var {\n");
	buf.append("  i = i + $var.CAMPO;\n");
	buf.append("}\n");
	
	buf.append("retorne $var + $teste;");
	
	
	// With a null name and null cursores the defaults apply, so the loop header takes the
	// repository-iterator branch and not the cursor branch.
	System.out.println(MSDInterpreterIterator.traduzExpressaoIteratorColetorDados(buf,null,null));
	
  }

}
