package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.DataSource;
import com.valsalia.concurrent.ObjectFactory;

import java.sql.SQLException;

class ExcelSheetFactory implements ObjectFactory {
	/**
	 * info must be a DataSource. Each call builds a new ExcelDatabase.
	 */
	public Object create(String url, int workFolderId, Object info, int lcid, BufferConfig config, Object props) throws SQLException {
		DataSource connInfo = (DataSource) info;
		return new ExcelDatabase(url, connInfo, lcid, workFolderId, config);
	}
}
