/*
 * Holds the paths of an archive's files and folders in insertion order, plus open files by path,
 * with static helpers that compare paths and list one folder level.
 */
package com.valsalia.concurrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Paths of files and folders in the order they were added, and the open files by path.
 */
class FileIndex {
	final Set<String> paths = new LinkedHashSet<String>();
	final HashMap<String, Object> files = new HashMap<String, Object>();

	static boolean pathsEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Whether two full paths name the same file, '\' standing for '/'. */
	static boolean sameFile(String a, String b) {
		// Only the separators are unified: "a\b" equals "a/b", but case and ".." still make paths
		// differ.
		return a == null ? b == null : b != null && a.replace('\\', '/').equals(b.replace('\\', '/'));
	}

	/** The names of the paths right under dir; a null dir is the root. */
	static String[] listChildren(Set<String> paths, String dir) {
		String prefix = dir == null ? "" : dir + "/";
		ArrayList<String> names = new ArrayList<String>();
		for (String path : paths) {
			// Only direct children count. With the paths "a/x.csv", "a/b/y.csv" and "a/b/", dir
			// "a" lists just "x.csv", because the other two have a '/' after the prefix.
			if (path.startsWith(prefix) && path.length() > prefix.length() && path.indexOf('/', prefix.length()) < 0) {
				names.add(path.substring(prefix.length()));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** Whether there is an index-th path. */
	boolean contains(int index) {
		return index >= 0 && index < paths.size();
	}

	void close() {
		paths.clear();
		files.clear();
	}
}
