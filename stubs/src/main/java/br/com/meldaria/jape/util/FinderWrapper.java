// Stand-in for the platform (not part of the module): a jape finder (entity, where text over the table aliased "this", parameters, order, limit).
package br.com.meldaria.jape.util;

public class FinderWrapper {
	private final String entityName;
	private final String whereClause;
	private final Object[] parameters;
	private String orderBy;
	private int maxResults = -1;

	public FinderWrapper(String entityName, String whereClause) {
		this(entityName, whereClause, new Object[0]);
	}

	public FinderWrapper(String entityName, String whereClause, Object parameter) {
		this(entityName, whereClause, new Object[] { parameter });
	}

	public FinderWrapper(String entityName, String whereClause, Object[] parameters) {
		this.entityName = entityName;
		this.whereClause = whereClause;
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** Row limit; -1 (the default): no limit. */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}
}
