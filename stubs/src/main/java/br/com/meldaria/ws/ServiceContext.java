// Stand-in for the platform (not part of the module): the context of one service call: the request body and the response body the bean fills.
package br.com.meldaria.ws;

import org.jdom.Element;

public class ServiceContext {
	private final Element requestBody;
	private final Element bodyElement = new Element("responseBody");

	/** requestBody: the request's &lt;requestBody&gt; element. */
	public ServiceContext(Element requestBody) {
		this.requestBody = requestBody;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	/** The &lt;responseBody&gt; element of the answer. */
	public Element getBodyElement() {
		return bodyElement;
	}
}
