package com.valsalia.sql;

/**
 * A parsed INSERT made ready to run. Changing sheets comes with the change-data work: until then
 * running it ends in an SQLException naming the statement.
 */
public class InsertPlan extends StatementPlan {
	/** The VALUES rows (null when the rows come from a query) and the columns they fill. */
	public Object[][] valueRows;
	public int[] columnIndexes;
	/** The query the rows come from (its query is null for VALUES). */
	public static class Source {
		public SelectPlan query;
	}

	public Source source = new Source();

	public InsertPlan(ParsedStatement statement, ParameterSet parameters) {
		this.sql = statement.sql;
		this.parameters = parameters;
	}
}
