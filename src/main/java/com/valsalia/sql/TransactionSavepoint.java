/*
 * Records the pending-operation and open-statement counts at a savepoint, with an id taken from a
 * counter shared by the whole class.
 */
package com.valsalia.sql;

/**
 * A savepoint of a transaction: how many operations were pending and how many statements open
 * when it was set. It equals its name, so the transaction finds it by name. An unnamed savepoint
 * gets a name from its id, by which java.sql.Savepoint rolls back to it.
 */
public class TransactionSavepoint {
	private static int lastId;
	private final int id;
	private final String name;
	public final int operationIndex;
	public final int statementIndex;

	public TransactionSavepoint(String name, int operationIndex, int statementIndex) {
		// The lock on the class stops two constructors running at once from taking the same id.
		synchronized (TransactionSavepoint.class) {
			this.id = ++lastId;
		}
		// For example, the third savepoint created, if unnamed, is named SAVEPOINT_3.
		this.name = name != null ? name : "SAVEPOINT_" + id;
		this.operationIndex = operationIndex;
		this.statementIndex = statementIndex;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object other) {
		// A String equals a savepoint of exactly that name, and hashCode uses the same hash. Two
		// savepoints are equal only when they are the same object.
		if (other instanceof String) {
			return name.equals(other);
		}
		return other == this;
	}

	public int hashCode() {
		return name.hashCode();
	}
}
