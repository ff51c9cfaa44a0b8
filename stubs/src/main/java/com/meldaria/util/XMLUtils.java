// Stand-in for the platform (not part of the module): helpers over JDOM elements.
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class XMLUtils {

	public static Element getRequiredChild(Element pai, String nome) throws Exception {
		Element filho = pai == null ? null : pai.getChild(nome);
		if (filho == null)
			throw new Exception("Elemento obrigatório '" + nome + "' não informado" + (pai == null ? "." : " em '" + pai.getName() + "'."));
		return filho;
	}

	public static String getRequiredAttributeAsString(Element elem, String nome) throws Exception {
		String valor = getAttributeAsString(elem, nome);
		if (valor == null)
			throw new Exception("Atributo obrigatório '" + nome + "' não informado em '" + elem.getName() + "'.");
		return valor;
	}

	/** The attribute's value; null when absent or blank. */
	public static String getAttributeAsString(Element elem, String nome) {
		return StringUtils.getEmptyAsNull(elem.getAttributeValue(nome));
	}

	/** The attribute as a number; null when absent or blank. */
	public static BigDecimal getAttributeAsBigDecimal(Element elem, String nome) {
		String valor = getAttributeAsString(elem, nome);
		return valor == null ? null : new BigDecimal(valor.trim());
	}

	/** The numbers in the text of the children named nome (blank ones skipped). */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element pai, String nome) {
		Collection<BigDecimal> valores = new ArrayList<BigDecimal>();
		for (Object o : (List<?>) pai.getChildren(nome)) {
			String texto = ((Element) o).getTextTrim();
			if (texto.length() > 0)
				valores.add(new BigDecimal(texto));
		}
		return valores;
	}

	/** Adds &lt;nome&gt;valor&lt;/nome&gt; to pai and returns it. */
	public static Element addContentElement(Element pai, String nome, Object valor) {
		Element filho = new Element(nome);
		if (valor != null)
			filho.setText(String.valueOf(valor));
		pai.addContent(filho);
		return filho;
	}
}
