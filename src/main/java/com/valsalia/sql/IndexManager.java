package com.valsalia.sql;

import java.sql.SQLException;

/**
 * The indexes of a table, kept in step with its records as they are inserted, updated and
 * deleted. A sheet has no indexes: ExcelTable's manager stays null and its changes skip this.
 */
public interface IndexManager {
	void addEntry(int recordNumber, Object[] values, Object session, String cachedFilePath) throws SQLException;

	void removeEntry(int recordNumber, Object[] values, Object session, String cachedFilePath) throws SQLException;

	void replaceEntry(int recordNumber, Object[] oldValues, Object[] newValues, Object session, String cachedFilePath) throws SQLException;

	/** The indexes that hold any of the columns (all of them when all is set). */
	Object selectIndexes(TableBase table, int[] columns, boolean all) throws SQLException;

	void updateEntry(Object indexes, int recordNumber, Object[] oldValues, Object[] newValues, Object session, String cachedFilePath) throws SQLException;
}
