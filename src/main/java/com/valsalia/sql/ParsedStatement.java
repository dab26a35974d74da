/*
 * Carries one statement from the parser to execution. Plans cast source to the parser's class for
 * the type, as DeletePlan does with Delete.
 */
package com.valsalia.sql;

/**
 * One parsed statement. type is the code AbstractConnection.executeByType switches on (73 INSERT,
 * 74 SELECT, 76 UPDATE, 77 DELETE, 195 a comment alone, the others for the remaining statements);
 * sql is its text, source the parser's tree of it.
 */
public class ParsedStatement {
	public int type;
	public String comment;
	public String sql;
	public net.sf.jsqlparser.statement.Statement source;
	/** SELECT ... INTO OUTFILE: the name of the file the rows go to, else null */
	public String outfile;
}
