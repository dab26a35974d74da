/*
 * Describes a procedure by its SELECT text, its parameter count and a view flag. It turns the
 * count into getProcedureColumns rows named PARAMETER1 upward.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A procedure made of a view whose SELECT has parameter markers: definition is that SELECT and
 * each marker is an IN parameter.
 */
public class ProcedureDefinition {
	public final String definition;
	private final int parameterCount;
	/** whether the procedure is a view */
	public final boolean view;

	public ProcedureDefinition(String definition, int parameterCount, boolean view) {
		this.definition = definition;
		this.parameterCount = parameterCount;
		this.view = view;
	}

	public int parameterCount() {
		return parameterCount;
	}

	/**
	 * Adds a DatabaseMetaData.getProcedureColumns row for each parameter whose name (PARAMETERn,
	 * from 1) matches columnPattern.
	 */
	public void collectColumns(AbstractConnection connection, ObjectArrayList rows, String catalog, String schema, String name, String columnPattern) throws SQLException {
		// Names come from the count alone: a count of 2 yields PARAMETER1 and PARAMETER2, each
		// kept only if it matches columnPattern.
		for (int i = 1; i <= parameterCount; i++) {
			String column = "PARAMETER" + i;
			if (AbstractConnection.matchesPattern(column, columnPattern)) {
				// Every row reports IN mode, type OTHER and nullable. Precision, length, scale,
				// radix and remarks are null.
				rows.add(new Object[] { catalog, schema, name, column, Short.valueOf((short) DatabaseMetaData.procedureColumnIn), Integer.valueOf(Types.OTHER), "OTHER", null, null, null, null,
						Short.valueOf((short) DatabaseMetaData.procedureNullable), null });
			}
		}
	}
}
