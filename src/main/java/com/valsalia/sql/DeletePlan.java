package com.valsalia.sql;

/**
 * A parsed DELETE made ready to run. Changing sheets comes with the change-data work: until then
 * running it ends in an SQLException naming the statement.
 */
public class DeletePlan extends StatementPlan {
	public DeletePlan(ParsedStatement statement, ParameterSet parameters) {
		this.sql = statement.sql;
		this.parameters = parameters;
	}
}
