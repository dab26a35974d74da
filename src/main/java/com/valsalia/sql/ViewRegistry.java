/*
 * Holds a catalog's view state in public fields that other code fills and reads. Nothing here
 * reads the file or keeps the fields consistent with each other.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.global.HashCache;
import com.valsalia.global.NameIntMap;
import com.valsalia.global.ObjectArrayList;

/**
 * The views of one catalog: the CREATE VIEW statements of its view file, in file order, found by
 * view path through nameIndex, and the temporary views of the connection, which never reach the
 * file.
 */
public class ViewRegistry {
	/** the view file of the catalog */
	public ConnectionInfo file;
	/** the SQL of each stored view; a dropped view leaves null, so nameIndex stays aligned */
	public ObjectArrayList definitions = new ObjectArrayList();
	/**
	 * Maps a view path to the position of its SQL in definitions.
	 */
	public NameIntMap nameIndex = new NameIntMap(16);
	/** the SQL of each temporary view by name */
	public HashCache temporaryViews = new HashCache(16, true);
	/** when the file was read, by its modification time */
	public long lastModified;
}
