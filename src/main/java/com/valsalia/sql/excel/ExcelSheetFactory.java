package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.ObjectFactory;

import java.sql.SQLException;

class ExcelSheetFactory implements ObjectFactory {
	/**
	 * info must be a ConnectionInfo. Each call builds a new ExcelDatabase.
	 */
	public Object create(String url, int workFolderId, Object info, int lcid, BufferConfig config, Object props) throws SQLException {
		ConnectionInfo connInfo = (ConnectionInfo) info;
		return new ExcelDatabase(url, connInfo, lcid, workFolderId, config);
	}
}
