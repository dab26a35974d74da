package com.valsalia.sql;

/**
 * A parsed UPDATE made ready to run. Changing sheets comes with the change-data work: until then
 * running it ends in an SQLException naming the statement.
 */
public class UpdatePlan extends StatementPlan {
	public UpdatePlan(ParsedStatement statement, ParameterSet parameters) {
		this.sql = statement.sql;
		this.parameters = parameters;
	}
}
