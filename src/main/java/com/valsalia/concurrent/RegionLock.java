package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A locked byte range of a file, held until released.
 */
public abstract class RegionLock {
	public abstract void release() throws SQLException;
}
