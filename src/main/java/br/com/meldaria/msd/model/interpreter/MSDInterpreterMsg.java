/*
 * Expands a message template into final text with embedded HTML tables. eval runs its passes over
 * one StringBuffer in a fixed order. First, iterator blocks are evaluated by the MSDInterpreter
 * and spliced in. Next, table markers are hidden behind numbered placeholders and variable
 * references are replaced by formatted values. The markers are then rendered as HTML tables and
 * put back, and masc(...) calls are evaluated last. Variable and table lookups go through the
 * repository, so setRepositorioVariavel must be called before eval; validate works alone and only
 * checks variable, table and brace syntax.
 */
package br.com.meldaria.msd.model.interpreter;

import br.com.meldaria.msd.model.util.VariavelUtils;

import bsh.EvalError;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSDInterpreterMsg {
    private MSDInterpreter interpretador;
    /**
     * Read by eval and tabToHtml whenever a variable or table is referenced, so it must be set
     * before those run.
     */
    private RepositorioVariavel repositorio;

    public MSDInterpreterMsg(MSDInterpreter interpretador) {
        super();
        this.interpretador = interpretador;
    }

    public void setRepositorioVariavel(RepositorioVariavel repositorioVar) {
        this.repositorio = repositorioVar;
    }

    /**
     * Table markers are swapped for placeholders before variable substitution so the variable pass
     * does not replace references inside a marker; they are rendered only afterwards.
     */
    public String eval(String pMsg) throws Exception {
        StringBuffer msgBuf = new StringBuffer(pMsg);
        // The buffer is rescanned after each splice and the loop ends only when no iterator
        // expression is left, so iterator text produced by an earlier expansion is expanded too.
        String iterator = MSDInterpreterIterator.separaExpressaoIterator(msgBuf);
        while(iterator != null) {
            StringBuffer iterBuf = new StringBuffer(iterator);
            VariavelUtils.preProcessarVarsCampos(iterBuf, null);
            // The built iterator expression must evaluate to a StringBuffer; any other result
            // fails this cast.
            StringBuffer texto = (StringBuffer) this.interpretador.buildIteratorExpression(iterBuf.toString()).evaluate();
            StringUtils.replaceString(iterator, texto.toString(), msgBuf, false);
            iterator = MSDInterpreterIterator.separaExpressaoIterator(msgBuf);
        }
        
        Collection tableList = VariavelUtils.getMarcadoresTabelas(msgBuf.toString());
        // Markers become _T_0, _T_1 and so on in list order; the map goes from placeholder to
        // original marker text.
        Map marcadoresTabela = removeCollecTokens(msgBuf, tableList, "_T_");
        Map variaveisUsadas = VariavelUtils.getReferencedVarsParameters(msgBuf);
        // A null result means no references were found; the empty map just skips the loop.
        if (variaveisUsadas == null) variaveisUsadas = new HashMap();
        Iterator iter = variaveisUsadas.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry element = (Map.Entry) iter.next();
            String usedVar = (String) element.getKey();
            VariavelUtils.VariableParameters varPar = (VariavelUtils.VariableParameters) element.getValue();
            Timestamp dtRef = null;
            // The reference date is solved only when its expression is non-empty; otherwise null
            // is passed to the repository and to getValor.
            if (StringUtils.getEmptyAsNull(varPar.dtRefExpression) != null)dtRef = interpretador.solveVariableExpression(varPar.dtRefExpression);
            Variavel variavel = this.repositorio.getVariavel(VariavelUtils.getVariavelUsada(varPar.name), dtRef);
            // A failure while reading or formatting a value is printed and swallowed, so that
            // reference stays unreplaced while the remaining references are still processed.
            try{
                StringUtils.replaceString(usedVar, format(variavel.getValor(dtRef), variavel.getTipo()), msgBuf, true);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        
        String htmlFromTab = null;
        // Each value is overwritten in place, turning the map into placeholder to HTML for the
        // rollback below.
        iter = marcadoresTabela.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry element = (Map.Entry) iter.next();
            htmlFromTab = tabToHtml((String) element.getValue());
            element.setValue(htmlFromTab);
        }
        
        // Placeholders are replaced by the rendered HTML, not by the original marker text.
        rollbackCollecTokens(msgBuf, marcadoresTabela);
        
        // Masks run last, so their arguments see the text produced by all earlier passes.
        resolveMascaras(msgBuf);
        
        return msgBuf.toString();
    }

    /**
     * Matches masc(...) calls whose arguments hold only word characters, commas, dots, $, double
     * quotes, #, spaces and tabs, up to the first closing parenthesis, and evaluates each as a
     * statement by appending ";". Results are collected first and replaced afterwards because the
     * Matcher scans this same buffer and editing it mid-scan would shift positions. Identical
     * calls share one map entry.
     */
    private void resolveMascaras(StringBuffer buf) throws EvalError {
        Map valoresPorMascaras = new HashMap();
        Matcher mascMatcher = Pattern.compile("\\bmasc[\\t ]*?\\([\\w,\\.\\$\\\"\\t# ]+?\\)").matcher(buf);
        while(mascMatcher.find()){
            valoresPorMascaras.put(mascMatcher.group(), this.interpretador.simpleEval(mascMatcher.group() + ";").toString());
        }
        
        Iterator ite = valoresPorMascaras.entrySet().iterator();
        while(ite.hasNext()){
            Map.Entry entry = (Map.Entry) ite.next();
            String masc = (String) entry.getKey();
            String valor = (String) entry.getValue();
            StringUtils.replaceString(masc, valor, buf, false);
        }
    }
    
    /**
     * Returns "ok" or the first error found, checking in turn the variable syntax, each table
     * marker against the table pattern, empty braces, doubled braces and then brace balance.
     */
    public String validate(String msg) {
        Pattern pattern = Pattern.compile("\\$\\w+\\b");
        Matcher matcher = pattern.matcher(msg);
        while(matcher.find()){
            Matcher matcher1 = pattern.matcher(matcher.group());
            if(!matcher1.matches()){
                return "Erro: Sintaxe incorreta na vari\u00e1vel";
            }
        }
        Collection list = new ArrayList();
        list = VariavelUtils.getMarcadoresTabelas(msg);
        // A table must be "tab{" followed by one or more words ($name too) or whitespace, column lists
        // in parentheses and a reference-date expression in brackets, then "}".
        pattern = Pattern.compile("tab\\{((\\$?\\w+\\b)|[ \\t\\n\\r\\f\\v(),;\\-\\+\\*/\\[\\]]){1,}\\}");
        String tabCorrente = null;
        Iterator iter = list.iterator();
        while(iter.hasNext()){
            tabCorrente = (String) iter.next();
            matcher = pattern.matcher(tabCorrente);
            if(!matcher.matches()){
                return "Erro: Sintaxe incorreta na tabela!";
            }
        }
        
        if(msg.indexOf("{}") > -1)
            return "Erro: \u00C9 esperado vari\u00E1veis entre chaves.";
        
        if(msg.indexOf("{{") > -1 || msg.indexOf("}}")> -1)
            return "Erro: N\u00E3o \u00E9 permitido a utiliza\u00E7\u00E3o de chaves aninhadas!";
        
        // Scanning left to right, a closing brace with no earlier opening one makes close exceed
        // open and fails at once: "a}{" fails at the "}". "{x" ends with open 1 and close 0 and
        // gives the missing-close message with count 1.
        int open = 0, close = 0;
        
        char[] ch = msg.toCharArray();
        for(int i = 0; i<ch.length; i++){
            if(ch[i] == '{') open++;
            if(ch[i] == '}'){
                if(++close > open) return "Erro: N\u00famero incorreto de pares de chaves.";
            }
        }
        
        int diferenca = open - close;
        if(diferenca < 0) return "Erro: Faltou abrir " + Math.abs(diferenca) + " chave(s).";
        if(diferenca > 0) return "Erro: Faltou fechar " + diferenca + " chave(s).";
        return "ok";
    }

    /**
     * Null becomes &nbsp; so an empty HTML cell keeps its shape. Unknown value types throw.
     */
    private String format(Object valor, String tipoVarData) throws Exception{
        String valorFormatado = null;
        if(valor == null) valorFormatado = "&nbsp;";
        else if(valor instanceof Integer)
            valorFormatado = valor.toString();
        else if(valor instanceof Double)
            valorFormatado = BigDecimalUtil.getRounded(((Double)valor).doubleValue(), 2).toString();
        else if(valor instanceof BigDecimal)
            valorFormatado = valor.toString();
        else if(valor instanceof Timestamp){
            // A default GregorianCalendar uses the default time zone, so the fields below are
            // local time.
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(((Timestamp)valor).getTime());
            StringBuffer sb = new StringBuffer();
            // "R" (also used for null) prints date and time, "D" the date followed by a space, "H"
            // the time only; any other code yields an empty string.
            if(tipoVarData == null) tipoVarData = "R";
            if(tipoVarData.equals("R") || tipoVarData.equals("D")){
                sb.append(pad(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), 2, '0')).append("/");
                // Calendar months are zero-based, hence the +1: day 5 with MONTH 2 gives "05/03/".
                sb.append(pad(String.valueOf(cal.get(Calendar.MONTH) + 1), 2, '0')).append("/");
                sb.append(cal.get(Calendar.YEAR)).append(" ");
            }
            if(tipoVarData.equals("R") || tipoVarData.equals("H")){
                sb.append(pad(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, '0')).append(":");
                sb.append(pad(String.valueOf(cal.get(Calendar.MINUTE)), 2, '0')).append(":");
                sb.append(pad(String.valueOf(cal.get(Calendar.SECOND)), 2, '0'));
            }
            valorFormatado = sb.toString();
        }
        else if(valor instanceof String)
            valorFormatado = valor.toString();
        else throw new Exception("Tipo da Vari\u00E1vel desconhecido.");
        return valorFormatado;
    }

    /**
     * Left-pads str with c up to numChar characters; strings already that long are returned
     * unchanged, e.g. "7" with 2 and '0' gives "07".
     */
    private String pad(String str, int numChar, char c){
        if(str.length() < numChar){
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < numChar - str.length(); i++){
                sb.append(c);
            }
            sb.append(str);
            str = sb.toString();
        }
        return str;
    }

    /**
     * Replaces each token in texto with mark plus its position in the collection and returns
     * placeholder to token, which rollbackCollecTokens uses to reverse the swap.
     */
    private Map removeCollecTokens(StringBuffer texto, Collection tokens, String mark){
        Map marcadores = new HashMap();
        int conta = 0;
        Iterator iter = tokens.iterator();
        while(iter.hasNext()){
            String token = (String) iter.next();
            String marcador = mark + conta;
            StringUtils.replaceString(token, marcador, texto, false);
            marcadores.put(marcador, token);
            conta++;
        }
        
        return marcadores;
    }

    /**
     * Replaces each key with its value in texto; eval calls it after the values have become HTML.
     */
    private void rollbackCollecTokens(StringBuffer texto, Map marcadores){
        Iterator iter = marcadores.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry element = (Map.Entry) iter.next();
            StringUtils.replaceString((String) element.getKey(), (String)element.getValue(), texto, false);
        }
    }

    private String removeTab(String texto){
        StringBuffer sb = new StringBuffer(texto);
        boolean flag = true;
        while(flag)
        {
            try
            {
                sb.replace(sb.indexOf("tab{"), sb.indexOf("}"), " ");
            }
            catch(Exception e)      //se houve erro é porque já não existem mais tabelas no texto
            {
                flag = false;
            }
        }

        return sb.toString();
    }

    /**
     * Reads the table variable at the marker's reference date or, when the marker gives none, at
     * the last date chosen by getLastDataRef from the cache's distinct dates. Columns are those
     * listed in the marker or else all cache columns, used in the same order for header and cells.
     */
    private String tabToHtml(String tab) throws Exception{
        String nomeTabela = VariavelUtils.getVariavelUsada(tab);
        String dtRefString = VariavelUtils.tabParseExpDataRef(tab);
        Timestamp dataRef = null;
        // A date expression is evaluated as a script and must yield a Timestamp.
        if(dtRefString != null) 
            dataRef = (Timestamp) this.interpretador.buildScriptExpression(dtRefString, false).evaluate();

        Variavel var = this.repositorio.getVariavel(nomeTabela, dataRef);
        if(var == null) 
            throw new IllegalArgumentException("N\u00E3o foi poss\u00EDvel encontrar a vari\u00E1vel " + nomeTabela);

        if(dataRef == null){
            List listaDatasDistintas = (List) var.getCache().getDatasRefDistintas();
            if(listaDatasDistintas == null)
                throw new IllegalArgumentException("A vari\u00E1vel " + nomeTabela + " ainda n\u00E3o foi resolvida ou express\u00E3o n\u00E3o retornou nenhum resultado.");
            dataRef = var.getLastDataRef(listaDatasDistintas);
        }
        
        // A null column list means the marker names no columns, so every cache column is shown.
        Collection colsSelec = VariavelUtils.tabParseColunas(tab);
        if(colsSelec == null)
            colsSelec = var.getCache().getNomeColunas();
        StringBuffer tabHtml = new StringBuffer("<br><br><table style=\"width:100%; " + "border:2px ridge green;\">");
        tabHtml.append("<tr>");
        Iterator iter = colsSelec.iterator();
        while(iter.hasNext()){
            String nomeCol = (String) iter.next();
            tabHtml.append("<th scope=\"col\" style=\"color: #FFFFFF; background-color:#307055\">");
            tabHtml.append(nomeCol);
            tabHtml.append("</th>");
        }
        tabHtml.append("</tr>");
        
        // The row count is taken for the chosen date only, so rows of other dates are not
        // rendered.
        int nLin = var.getCache().getNumLin(dataRef);
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Stripes alternate by k: even rows plain and odd rows gray, so the first data row is
        // unshaded.
        for(int k = 0; k < nLin; k++){
            if(k % 2 == 0) tabHtml.append("<tr align=\"right\">");
            else tabHtml.append("<tr style=\"background-color:#E8E8E8\" align=\"right\">");
            Iterator iter1 = colsSelec.iterator();
            while(iter1.hasNext()){
                String coluna = (String) iter1.next();
                tabHtml.append("<td>");
                // Values are read from the cache by column name, reference date and row index k.
                Object valor = var.getCache().getValor(coluna, dataRef, k);
                // Timestamps in cells show the date only, as dd/MM/yyyy. Other values go through
                // format, so null prints &nbsp;.
                if(valor instanceof Timestamp)
                    tabHtml.append(dtFormat.format(new Date(((Timestamp)valor).getTime())));
                else tabHtml.append(format(valor, null));
                tabHtml.append("</td>");
            }
            tabHtml.append("</tr>");
        }
        tabHtml.append("</table><br>");
        
        return tabHtml.toString();
    }
}
