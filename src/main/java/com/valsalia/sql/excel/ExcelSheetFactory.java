package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.ObjectFactory;

import java.sql.SQLException;

class ExcelSheetFactory implements ObjectFactory {
	/**
	 * info must be a ConnectionInfo. A call builds a new ExcelDatabase unless the pool holds the
	 * workbook loaded.
	 */
	public Object create(String url, int workFolderId, Object info, int lcid, BufferConfig config, Object props) throws SQLException {
		// A workbook the pool holds loaded is shared, so every sheet of it changes one copy, which
		// is written when it closes.
		if (props instanceof ExcelDatabase && ((ExcelDatabase) props).isLoaded()) {
			((ExcelDatabase) props).acquire(lcid);
			return props;
		}
		ConnectionInfo connInfo = (ConnectionInfo) info;
		return new ExcelDatabase(url, connInfo, lcid, workFolderId, config);
	}
}
