/*
 * Remote file access for URL-addressed kinds. Each FTP operation opens its own control socket,
 * logs in through login, exchanges commands through sendCommand and readReply, sends QUIT and
 * closes the socket in a finally block. Content moves over a second data socket that openTransfer
 * opens either passively or by listening on a local port. The flags parsed from the ';' options in
 * the constructor choose the transfer mode and whether SIZE is used, and resolve, getParent and
 * resolveSibling copy them onto derived FtpFile objects. fileType caches what the server reported,
 * and the socket methods synchronize on the instance.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;

/**
 * File access for url based kinds. Kind 5 is ftp, spoken directly over
 * sockets; the other kinds are read through java.net.URL.
 */
public class FtpFile extends BaseFile {

	/**
     * create a file handle on the buffer in the given mode; only an ftp
     * parent is passed on to the handle
     */
	protected static Handle createFile(String path, FtpFile parent, int mode, BufferConfig config) throws SQLException {
		// The handle reads and writes the buffer returned by getContent(mode), and the parent is
		// kept as the handle's link only when it is of kind 5; for any other kind null is passed.
		return new FileImpl(path, 5 == parent.kind ? parent : null,
				parent.getContent(mode), mode);
	}

	/**
	 * 3: not probed yet, 2: directory, 1: file, -1: not found
	 */
    private int fileType=3;
	/**
	 * Static, so the driver-class probes in openFile run at most until they first succeed, for the
	 * whole JVM, not once per instance.
	 */
	private static boolean smbCheckPending=true;
	private static boolean sftpCheckPending=true;
	private static boolean sslCheckPending=true;
	/**
	 * MODE_ACTIVE makes openTransfer listen on a local port and send EPRT or PORT. Without it, the
	 * data connection is opened passively.
	 */
	private final static int MODE_ACTIVE=1;
	/**
	 * Neither mode bit being set is itself meaningful, because loadContent then reads through
	 * java.net.URL instead of opening sockets.
	 */
	private final static int MODE_PASSIVE=1<<1;
	/**
	 * When set, fetches send SIZE first and stop reading at that byte count, and length() asks the
	 * server for the size.
	 */
	private final static int FLAG_DETECT_SIZE=1<<3;

	/**
	 * transfer mode and size detection flags
	 */
	private int flags;

	/**
	 * FLAG_FETCH and FLAG_STORE are only OR-ed into the mode argument of openTransfer; they are
	 * never stored in the flags field. Their bits do not overlap the mode or size bits, so a
	 * single int carries all of them.
	 */
	private final static int FLAG_FETCH=1<<4;
	private final static int FLAG_STORE=1<<5;
	/**
	 * parses ftp options after ';' and appends the suffix when it is missing
	 */
	private FtpFile(int kind, String fullPath, String suffix,
			BufferConfig config) {
		// The kind and config are stored by the base class before fullPath is rewritten below, so
		// the option suffix and any appended extension affect only this object's path.
		super(kind, config);

		// Only kind 5 parses options; for other kinds a ';' remains part of the path.
		switch (kind) {
		case 5:
			// Options follow the first ';' and are lowercased, so their values ignore case. The
			// path before ';' keeps its case. Only the first letter after "mode=" counts: 'a' sets
			// MODE_ACTIVE and 'p' sets MODE_PASSIVE.
			int n = fullPath.indexOf(";");
			if (n >= 0) {
				String options = fullPath.substring(n + 1).toLowerCase();
				fullPath = fullPath.substring(0, n);
				int p, q;
				// The length checks require "mode=" plus at least six characters. For
				// ";mode=active;detectsize=true" the options are "mode=active;detectsize=true": p
				// is 0, charAt(5) is 'a' giving MODE_ACTIVE, q is 12 and charAt(23) is 't' giving
				// FLAG_DETECT_SIZE.
				if ((p = options.indexOf("mode=")) >= 0
						&& options.length() - p >= 11) {
					if (options.charAt(p + 5) == 'a') {
						flags |= MODE_ACTIVE;
					} else if (options.charAt(p + 5) == 'p') {
						flags |= MODE_PASSIVE;
					}
					// detectsize is only examined when a valid mode option was found; without it,
					// an explicit mode leaves size detection off.
					if ((q = options.indexOf("detectsize=")) >= 0
							&& options.length() - q >= 12) {
						if (options.charAt(q + 11) == 't') {
							flags |= FLAG_DETECT_SIZE;
						}
					}
				} else {
					// Options without a usable mode default to passive transfers with size
					// detection.
					flags |= FLAG_DETECT_SIZE;
					flags |= MODE_PASSIVE;
				}
			} else {
				// With no ';' at all, neither MODE_ACTIVE nor MODE_PASSIVE is set, so readInto
				// reads through java.net.URL instead of the socket code.
				flags |= FLAG_DETECT_SIZE;
			}
			break;
		}

		// check if has extension
		if (null != fullPath && null !=suffix
				&& suffix.length() != 0 && (!fullPath.toLowerCase().endsWith("." + suffix) || fullPath.length()<=suffix.length()+1) && fullPath.indexOf('?') <= 0) {

			// Reached when the path does not end in "." plus the suffix, compared
			// case-insensitively, or consists of no more than that ending, and has no '?' after
			// its first character. For example "dir/data" with suffix "csv" becomes
			// "dir/data.csv", while "DATA.CSV" stays as it is.
			fullPath += "." + suffix;
		}
		// fullPath is set here and read by every FTP method below through new FtpUrl(fullPath).
		this.fullPath = fullPath;

		// keep only the part after the last '/'
		String name = fullPath;
		if (null != name) {
			if (name.length() > 0 && name.charAt(name.length() - 1) == '/') {
				fileType = 2;
				name = name.substring(0, name.length() - 1);
			}
			int p = name.lastIndexOf('/');
			if (p >= 0) {
				name = name.substring(p + 1);
			}
		}
		// The name passed on is only the last path segment, with the ';' options already stripped.
		initFile(this, name, suffix, config);
	}

	/**
	 * For kind 5 with size detection on, the size comes from a SIZE command on a fresh connection;
	 * otherwise, or when that reply neither succeeds nor says "not found", the length of the
	 * loaded buffer is returned, or 0 when no buffer exists.
	 */
	public long length() {
        try {
		switch (kind) {
		case 5:
			synchronized (this) {
				if ((flags & FLAG_DETECT_SIZE) == 0) {
					// size detection is disabled
					break;
				}
				// Any IOException during connect, login or SIZE yields -1 rather than falling back
				// to the buffer length.
				try {
				Socket socket = null;
				try {
					FtpUrl tmpUrl = new FtpUrl(this.fullPath);
					socket = new Socket(tmpUrl.host, tmpUrl.port);
	    	    	applyTimeout(socket);
					BufferedReader fromServer = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
					PrintStream toServer = login(tmpUrl, socket, fromServer);

	                // QUIT is sent right after SIZE, so this connection serves one query only.
	                String size = sendCommandForReply(fromServer, toServer,
	                        "SIZE " + tmpUrl.path);
					quit(fromServer, toServer);

	                // A reply such as "213 1024" gives code 213 and, from the text after the
	                // fourth character, the length 1024.
	                int sizeCode = Integer
	                        .parseInt(size.substring(0, 3));
	                if (sizeCode >= 200 && sizeCode < 300
	                        && size.length() > 4) {
	                	// A successful SIZE is also taken as proof that the path is a regular
	                	// file, which saves a later existence probe.
	                	fileType=1;
	                	try{
	    	                return Long.parseLong(size.substring(4));
	                	}catch (Exception e) {
	    					// not a number
	    				}
	    	            return -1;
	                } else {
	                    if (size.indexOf("unrecognized") > 0) {
	                        // Servers that do not know SIZE get size detection switched off for
	                        // this object, so later calls and fetches skip it; the subtraction is
	                        // done only here, where the bit is known to be set.
	                        flags -= FLAG_DETECT_SIZE;
	                    }else if(size.indexOf("not found")>0){
	                    	// Only a message containing "not found" after its first character
	                    	// caches the path as missing.
	                    	fileType=-1;
	    	                return -1;
	                    }
	                }
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				} catch (IOException ex) {
					return -1;
				}
			}
		}
        // getContent is called twice, so the null check and the length read both go through it.
        return null == getContent(3) ? 0 : getContent(3).getLength();
		}catch (SQLException e) {
			// Failure to obtain the content is reported as length 0, unlike the -1 returned for
			// FTP errors.
			return 0;
		}
	}

	/**
	 * Only kind 5 asks the server; it returns the digits after an MDTM 2xx reply parsed as a long,
	 * -1 on any failure, and 0 for other kinds.
	 */
	public long getLastModified() {
		switch (kind) {
		case 5:
			synchronized (this) {
                try {
                    Socket socket = null;
                    try {
    					FtpUrl tmpUrl = new FtpUrl(this.fullPath);
    					socket = new Socket(tmpUrl.host, tmpUrl.port);
    	    	    	applyTimeout(socket);
    					BufferedReader fromServer = new BufferedReader(
    							new InputStreamReader(socket.getInputStream()));
    					PrintStream toServer = login(tmpUrl, socket, fromServer);

                        String date = sendCommandForReply(fromServer, toServer,
                                "MDTM " + tmpUrl.path);
						quit(fromServer, toServer);
    					int dateCode = Integer
                                .parseInt(date.substring(0, 3));
                        if (dateCode >= 200 && dateCode < 300
                                && date.length() > 4) {
                            try {
                                // The text after the code is parsed as it stands, with no date
                                // conversion.
                                return Long.parseLong(date.substring(4));
                            }catch (Exception e) {
    							// not a number
    						}
                        }
                    } finally {
                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (IOException ex) {
                    // unknown modification time
                }
				// Reached when the reply is not 2xx, is too short, is not numeric, or the
				// connection failed.
				return -1;
			}
		}
		// Non-ftp kinds have no modification time here.
		return 0;
	}

	/**
	 * Only kind 5 counts as remote; every other kind reports false.
	 */
	public boolean isRemote() {
		switch (kind) {
		case 5:
			return true;
		}
		return false;
	}

	/**
	 * The cached fileType is returned without network access unless it is 3, the unprobed value.
	 * Probing tries CWD and SIZE in an order chosen by whether the path contains a dot, then
	 * caches 2 for a directory, 1 for a file or -1 for missing.
	 */
	protected int getExistence() {
		switch (kind) {
		case 5:
			if(3==fileType){
				FtpUrl tmpUrl = new FtpUrl(this.fullPath);
				String path = tmpUrl.path;

				// An empty FtpUrl path, such as a bare server address, skips the server and is
				// treated as a directory.
				if (null != path && 0 != path.length()) {
	    			synchronized (this) {

	                    try {
	                        int reply;
	                        Socket socket = null;

	                        try {
	                            socket = new Socket(tmpUrl.host, tmpUrl.port);
	            		    	applyTimeout(socket);
	            				BufferedReader fromServer = new BufferedReader(
	            						new InputStreamReader(socket.getInputStream()));
	            				PrintStream toServer = login(tmpUrl, socket, fromServer);
	                            boolean checkCwd = false;

	                            // firstly, try to use CWD to detect directory
	                            if (path.indexOf('.') < 0) {
	                                checkCwd = true;
	                                // Paths without a dot are tried as directories first, since
	                                // they are more likely to be ones; 2xx and 3xx both count as
	                                // success.
	                                reply = sendCommand(fromServer, toServer,
	                                        "CWD " + tmpUrl.path);
	                                if (reply >= 200 && reply < 400) {
	    	            				fileType=2;
	                					quit(fromServer, toServer);
	                					return fileType;
	                                }
	                            }

	                            String size = sendCommandForReply(fromServer, toServer,
	                                    "SIZE " + tmpUrl.path);
	                            int sizeCode = Integer
	                                    .parseInt(size.substring(0, 3));
	                            // A reply of four characters or fewer is also taken as a file,
	                            // even when its code is not 2xx.
	                            if ((sizeCode >= 200 && sizeCode < 300)
	                                    || size.length() <= 4) {
		    	            		fileType=1;
	                				quit(fromServer, toServer);
		        					return fileType;

	                            } else {
	                                // As in length(), an unrecognized SIZE disables size detection
	                                // for later transfers; here the bit is checked before it is
	                                // subtracted, so it cannot go negative.
	                                if (size.indexOf("unrecognized") > 0) {
	                                    if(0!=(flags & FLAG_DETECT_SIZE)){
	                                        flags -= FLAG_DETECT_SIZE;
	                                    }
	                                }
	                            }

	                            // a path with a dot may still be a directory
	                            if (!checkCwd) {
	                            	// Dotted paths get their CWD check only after SIZE failed, so
	                            	// "logs.d" can still be found to be a directory.
	                            	reply = sendCommand(fromServer, toServer,
	        								"CWD " + tmpUrl.path);
	        						quit(fromServer, toServer);
	    	    	                if (reply >= 200 &&  reply< 400) {
		    	            			fileType=2;
		        						return fileType;
		        					}
	    	                	}
		    	            	// Both checks failed, so the path is cached as missing until a
		    	            	// delete or rename resets fileType to 3.
		    	            	fileType=-1;
		    	            	return fileType;

	                        } finally {
                            if (null != socket) {
                                socket.close();
                            }
                        }
	                    } catch (IOException ex) {
	                    	// type stays unknown
	    					break;
	                    }
	    			}
				}
    			// Only the empty-path case reaches this line; an IOException breaks out of the
    			// switch above and leaves fileType at 3, so the next call probes again.
    			fileType=2;
                return fileType;
			}
			break;
		}
		return fileType;
	}

	/**
	 * Listing is not supported; callers always get null.
	 */
	public String[] list() throws SQLException {
		return null;
	}

	/**
	 * create a connection to its child file, can be tree path such as
	 * aaa/bbb/c.txt
	 */
	public ConnectionInfo resolve(String path, String extension)
			throws SQLException {
		// Options such as mode and detectsize set on this object are carried over to a child that
		// is also an FtpFile.
		ConnectionInfo file=resolveUrl(kind, this, path, extension);
		if(file instanceof FtpFile){
			((FtpFile)file).flags=this.flags;
		}
		return file;
	}

	/**
	 * create sub connection info
	 */
	protected static ConnectionInfo resolveUrl(int kind, BaseFile parent,
			String path, String extension) throws SQLException {
		// getUrlType decides whether the path is absolute; the types 2 to 6 carry their own
		// protocol and are opened as given, and only other values are joined onto the parent.
		int urlType = getUrlType(path);
		switch (urlType) {
		case 1:
			// For type 1 the "_memory_" prefix and the one character after it are dropped, so
			// "_memory_/x" opens "x"; a path no longer than the prefix plus one character passes
			// null.
			return TempFile.open(true,
					path.length() > "_memory_".length() + 1 ? path
							.substring("_memory_".length() + 1) : null,
					extension, parent.getConfig());
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// path carries its own protocol
			return openFile(urlType, path, extension, parent.getConfig());
		}
		// Inside an archive, child paths are entries of the archive rather than remote paths.
		if (parent.isArchive()) {
			return ArchiveFile.resolveEntry(parent, path, extension);
		}
		if (null != parent.fullPath) {
			if (parent.fullPath.length() > 0
					&& parent.fullPath.charAt(parent.fullPath.length() - 1) == '/') {
				path = parent.fullPath + path;
			} else {
				path = parent.fullPath + '/' + path;
			}
		}

		// The child keeps the parent's kind, not the type found for the path.
		return openFile(kind, path, extension, parent.getConfig());
	}

	/**
	 * create a connection to its parent.
	 */
	public ConnectionInfo getParent() throws SQLException {
		// As in resolve, the transfer options travel to the parent object.
		ConnectionInfo parent=parentOf(kind, this);
		if(parent instanceof FtpFile){
			((FtpFile)parent).flags=this.flags;
		}
		return parent;
	}

	/**
	 * create a file connection info
	 */
	protected static ConnectionInfo parentOf(int kind, BaseFile child)
			throws SQLException {
		String path = child.fullPath;
		if (null != path) {
			int i = path.lastIndexOf('/');
			if (i > 0) {
				path = path.substring(0, i);
			} else {
				path = null;
			}
		}

		return openFile(kind, path, null, child.getConfig());
	}

	public ConnectionInfo resolveSibling(String name, String extension)
			throws SQLException {
		// The sibling inherits this object's flags the same way as a child.
		ConnectionInfo file=childOf(kind, this, name, extension);
		if(file instanceof FtpFile){
			((FtpFile)file).flags=this.flags;
		}
		return file;
	}

	/**
	 * create a file connection info
	 */
	protected static ConnectionInfo childOf(int kind, BaseFile parent,
			String child, String extension) throws SQLException {
		String path = parent.fullPath;
		if (null != path) {
			// handle /

			int i = path.lastIndexOf('/');
			if (i > 0) {
				child = path.substring(0, i) + '/' + child;
			}
		}

		return openFile(kind, child, extension, parent.getConfig());
	}

	/**
	 * create a temporary child file.
	 */
	public ConnectionInfo createTempFile(String prefix, String suffix)
			throws SQLException {
		switch (kind) {
		case 5:
			// The temporary file is a sibling whose name is the prefix followed by the current
			// time in milliseconds, so two calls in the same millisecond with the same prefix give
			// the same name.
			return resolveSibling(prefix + System.currentTimeMillis(), suffix);
		}
		// Every kind other than 5 rejects creating files here.
		throw SQLState.SQLException("url file is readonly now",
				40960);
	}

	/**
	 * calculate timeout
	 */
	private void applyTimeout(Socket socket) throws IOException {
		// Control sockets and active-mode data sockets take their read timeout from the config
		// through this method.
		setTimeout(socket, getConfig().timeoutMillis);
	}
	

	/**
	 * Non-positive timeouts become 120000 ms and values from 1 to 9999 are raised to 20000 ms, so
	 * 5000 gives 20000 while 30000 is kept.
	 */
	private static void setTimeout(Socket socket, int timeout) throws IOException {
    	final int defaultTimeout=120000;

        if (timeout <= 0) {
            timeout = defaultTimeout;
        }else if(timeout<10000){
            timeout = 10000*2;
        }
		socket.setSoTimeout(timeout );
	}

	/**
	 * delete file
	 */
	public boolean delete() throws SQLException {
		// DELE or RMD is chosen through isFile(), so the kind of path must be known before the
		// command is sent; a 2xx reply returns true and any other reply returns false.
		switch (kind) {
		case 5:
			synchronized (this) {
                try {
                    Socket socket = null;
                    try {
    					FtpUrl tmpUrl = new FtpUrl(this.fullPath);
    					socket = new Socket(tmpUrl.host, tmpUrl.port);
    	    	    	applyTimeout(socket);
    					BufferedReader fromServer = new BufferedReader(
    							new InputStreamReader(socket.getInputStream()));
                        PrintStream toServer = login(tmpUrl, socket, fromServer);
                        int reply;
                        if (isFile()) {
                            reply = sendCommand(fromServer, toServer,
                                    "DELE " + tmpUrl.path);
                        } else {
							reply = sendCommand(fromServer, toServer,
									"RMD " + tmpUrl.path);
                        }
						// QUIT is sent before the reply code is checked, so the session is closed
						// on both outcomes.
						quit(fromServer, toServer);
                        if (reply >= 200 && reply < 300) {
    	            		// The path no longer holds what was cached, so the next existence
    	            		// check goes back to the server.
    	            		fileType=3;
                            return true;
                        }
                    } finally {
                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (IOException ex) {
                	// Connection and protocol errors surface as SQLException, while a refused
                	// command only returns false.
                	throw SQLState.SQLException(null, ex, 393216);
                }
				return false;
			}
		}
		throw SQLState.SQLException("url file is readonly now",
				40960);
	}

	/**
	 * QUIT failures are ignored because the caller closes the socket in its finally block anyway.
	 */
	private static void quit(BufferedReader fromServer, PrintStream toServer) {
		try {
			sendCommand(fromServer, toServer, "QUIT");
		} catch (IOException e) {
			//just close input stream and disconnect
		}
	}

    /**
     * mkdirs
     */
    public boolean mkdirs() throws SQLException {
        // A single MKD is sent for the full path, and any non-2xx reply throws instead of
        // returning false, so the method returns true or throws.
        switch (kind) {
        case 5:
            synchronized (this) {
                try {
                    Socket socket = null;
                    try {
                        FtpUrl tmpUrl = new FtpUrl(this.fullPath);
                        socket = new Socket(tmpUrl.host, tmpUrl.port);
            	    	applyTimeout(socket);
                        BufferedReader fromServer = new BufferedReader(
                                new InputStreamReader(socket.getInputStream()));
                        PrintStream toServer = login(tmpUrl, socket, fromServer);

                        int reply;
                        reply = sendCommand(fromServer, toServer, "MKD "
                                                 + tmpUrl.path);

        				quit(fromServer, toServer);
                        if (reply >= 200 && reply < 300) {
        	            	fileType=2;
                            return true;
                        } else {
                            // This IOException is caught below and wrapped, so callers see the
                            // same SQLException as for connection errors.
                            throw new IOException("Failed to mkdirs "
                                                  + getFullPath());
                        }
                    } finally {
                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (IOException ex) {
                	throw SQLState.SQLException(null, ex, 393216);
                }
            }
        }
        throw SQLState.SQLException("url file is readonly now",
                                 40960);
    }
    
	/**
	 * Renames through the two-step RNFR/RNTO exchange on one connection; any failure throws rather
	 * than returning false.
	 */
	public boolean renameTo(ConnectionInfo dest) throws SQLException {
        switch (kind) {
        case 5:
            synchronized (this) {
                try {
                    Socket socket = null;
                    try {
                        FtpUrl tmpUrl = new FtpUrl(this.fullPath);
                        socket = new Socket(tmpUrl.host, tmpUrl.port);
            	    	applyTimeout(socket);
                        BufferedReader fromServer = new BufferedReader(
                                new InputStreamReader(socket.getInputStream()));
                        PrintStream toServer = login(tmpUrl, socket, fromServer);

                        
                        int reply;
                        // RNFR has to be answered with a 3xx reply, meaning the server waits for
                        // RNTO; any other code aborts with an IOException.
                        reply = sendCommand(fromServer, toServer, "RNFR "
                                                 + tmpUrl.path);
                        if(reply >= 300 && reply < 400){
                            // The destination is given as its full path passed through
                            // tmpUrl.encode, not as a path relative to this file.
                            reply = sendCommand(fromServer, toServer,
                                        "RNTO " +tmpUrl.encode(dest.getFullPath()));
    
                            
            				quit(fromServer, toServer);
                            if (reply < 200 || reply >= 300) {
                                throw new IOException(
                                        "Failed to rename "
                                                 + getFullPath() + " to " + dest.getFullPath());
                            }
        	            	// The cache is reset because this path no longer refers to the moved
        	            	// entry.
        	            	fileType=3;
                            return true;
                        }else{
                            throw new IOException(
                                    "Failed to rename "
                                             + getFullPath() + " to " + dest.getFullPath());
                        }
                    } finally {
                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (IOException ex) {
                	throw SQLState.SQLException(null, ex, 393216);
                }
            }
        }
        throw SQLState.SQLException("url file is readonly now",
                40960);
    }

	
	/**
	 * open a url stream for reading
	 */
	private InputStream openStream(String path) throws IOException,
			SQLException {
		// Reads the full URL through whatever protocol handler java.net.URL has for it, with no
		// FTP options applied.
		URLConnection c = new URL(path).openConnection();
		// Disallowing user interaction keeps the connection from waiting for prompts such as
		// credential dialogs.
		c.setAllowUserInteraction(false);
		if (!c.getDoInput()) {
			c.setDoInput(true);
		}
		// Connecting explicitly makes connection failures, including FileNotFoundException, appear
		// here where loadContent catches them.
		c.connect();
		return c.getInputStream();
	}

	/**
	 * read the whole content into the buffer
	 */
	protected DataBuffer loadContent(DataBuffer buffer, int mode)
			throws IOException, SQLException {
		// The socket-based fetch is used only when a mode option set MODE_ACTIVE or MODE_PASSIVE.
		if((flags & MODE_ACTIVE)==0 && (flags & MODE_PASSIVE)==0){
			// Without a mode option the URL branch is taken, even for kind 5 paths.
			InputStream is = null;
			// Mode 0 opens no stream, so the result is an empty buffer that is still marked
			// loaded.
			if (mode != 0) {
				try {
					is = this.openStream(this.fullPath);
				} catch (FileNotFoundException e) {
					if (null == this.getSuffix()) {
						throw e;
					}

					// On a not-found error the last suffix-length characters are swapped. For
					// "x/A.CSV" with suffix "CSV" they match exactly and become "csv", giving
					// "x/A.csv"; for "x/a.Csv" with suffix "csv" they differ and are replaced by
					// "csv".
					String base = this.fullPath.substring(0,
							this.fullPath.length() - this.getSuffix().length());
					String extension = this.fullPath.substring(this.fullPath.length()
							- this.getSuffix().length());
					if (extension.equals(this.getSuffix())) {
						extension = extension.toLowerCase();
					} else {
						extension = this.getSuffix();
					}

					try {
						is = this.openStream(base + extension);
					} catch (FileNotFoundException e1) {
						// If the retry also fails, the first exception is thrown so the error
						// names the path that was asked for.
						throw e;
					}
				}
			}

			// A reused buffer is truncated to length 0 so that old bytes past the new end cannot
			// remain.
			if (null == buffer) {
				buffer = DataBuffer.allocate(getConfig(), 8388608);
			} else {
				buffer.setLength(0);
			}
			byte[] b = new byte[8192];

			long off = 0;
			int n = 0;
			if (null != is) {
				while (true) {
					// Chunks of up to 8192 bytes are written at the running offset until read
					// returns zero or less.
					n = is.read(b, 0, b.length);
					if (n <= 0) {
						break;
					}
					buffer.writeAt(off, b, 0, n);

					off += n;
				}
				is.close();
			}
		}else{
			// The socket path replaces the buffer with the one fetchContent returns.
			buffer=fetchContent(this, buffer);
		}
		// The buffer is marked loaded after either branch, including the empty mode-0 case.
		setLoaded(true);
		return buffer;
	}

	/**
	 * open a connection to file
	 */
	public static ConnectionInfo openFile(int kind, String fullPath,
			String extension, BufferConfig config) throws SQLException {
		// Kinds 6, 2 and 4 need extra classes; each check runs until it first succeeds and throws
		// an SQLException with a download hint when the class is absent.
		if (smbCheckPending) {
			if (kind == 6) {
				try {
					Class
							.forName("jcifs.smb.SmbFile");
					smbCheckPending = false;
				} catch (Exception e) {
					throw SQLState.SQLException(
							"For SAMBA support, you should download http://www.vendor.example/test/jcifs.jar package.",
							393216);
				}
			}
		}
        
		if (sftpCheckPending) {
			if (kind == 2) {
				try {
					Class.forName("com.jcraft.jsch.JSch");
					sftpCheckPending = false;
				} catch (Exception e) {
					if (SQLState.currentVMVersion < 13) {
						throw SQLState.SQLException(
								"For SFTP support, you should download http://www.vendor.example/test/jschme.jar package.",
								393216);
					}
					throw SQLState.SQLException(
							"For SFTP support, you should download http://www.vendor.example/test/jsch.jar package.",
							393216);
				}
			}
		}
        
		if (sslCheckPending) {
			if (kind == 4) {
                // On Sun VMs older than version 14 the SSL handler package and provider are
                // registered by hand; other VMs skip this, so sslCheckPending stays true and the
                // version test repeats on each kind 4 call.
                if(SQLState.currentVMVersion<14 && SQLState.isSunJVM()) {
    				System.setProperty("java.protocol.handler.pkgs",
    						"com.sun.net.ssl.internal.www.protocol");
                    try {
    					Security.addProvider((Provider) Class.forName(
    							"com.sun.net.ssl.internal.ssl.Provider").newInstance());
                    } catch (Exception e) {
    					throw SQLState.SQLException(
    							"For SSL support, you should download http://www.vendor.example/test/jsse.jar package.",
    							393216);
                    }
        			sslCheckPending = false;
                }
			}
		}

        // The prefix before the archive separator is opened recursively, without an extension,
        // only to learn whether it is an archive.
        int index = findArchiveSeparator(fullPath);
        // A prefix that is no archive leaves the whole path to the plain branch.
        if (index > 0 && !openFile(kind, fullPath.substring(0, index), null, config).isArchive()) {
            // A prefix that is not an archive makes the whole path, separator included, a plain
            // file path.
            index = -1;
        }
        if (index > 0) {
    		String archivePath = fullPath.substring(0, index);
    		BaseFile f;
    		// The archive container itself gets no extension, because the extension belongs to the
    		// entry inside it.
    		switch (kind) {
    		case 6:
    			f = new SmbFile(archivePath, null, config);
                break;
            case 2:
				f = new SftpRemoteFile(archivePath, null, config);
                break;
            default:
                f = new FtpFile(kind, archivePath, null, config);
                break;
            }
            
    		// wrap turns the container into the archive view that resolves entries.
    		BaseFile archive = wrap(f);

            // Text after the separator is resolved as an entry inside the archive; a path ending
            // right at the separator returns the archive itself.
            if (fullPath.length()>index+1) {
                return archive.resolve(fullPath.substring(index + 1), extension);
            }
            return archive;
        } else {
			BaseFile f;
			// Kind 6 and kind 2 get their own classes; every other kind, ftp included, becomes an
			// FtpFile.
			switch (kind) {
			case 6:
				f = new SmbFile(fullPath, extension, config);
				break;
            case 2:
				f = new SftpRemoteFile(fullPath, extension, config);
                break;
			default:
				f = new FtpFile(kind, fullPath, extension, config);
				break;
			}

            return wrap(f);
        }

	}

	/**
	 * Only the first three characters are parsed, so a reply that does not start with three digits
	 * cannot reach this point through readReply.
	 */
	private static int readReplyCode(BufferedReader fromServer) throws IOException {
		String replyMsg = readReply(fromServer);
		return Integer.parseInt(replyMsg.substring(0, 3));
	}

	private static String readReply(BufferedReader fromServer) throws IOException {
		// read reply from server
		// according to RFC 959, reply text may span multiple lines
		// the ends of the text are identified by reply codes, a space follows
		// the last reply code
		String reply = "";
		// Continuation lines such as "220-..." are skipped. The loop ends at a line whose first
		// three characters are digits and whose fourth, if any, is a space.
		do {// skip multi line response
			// A null line means the server closed the control connection, which becomes an
			// IOException instead of a loop without end.
			reply = fromServer.readLine();
			if (reply == null) {
				throw new IOException("The ftp server closed the connection");
			}
		}
		while (reply.length() < 3 || !Character.isDigit(reply.charAt(0)) ||
			   !Character.isDigit(reply.charAt(1)) ||
			   !Character.isDigit(reply.charAt(2)) ||
			   (reply.length() > 3 && reply.charAt(3) != ' '));
        return reply;
    }

	/**
	 * Callers that need only the numeric code use this; those that parse reply text such as SIZE
	 * or EPSV use sendCommandForReply.
	 */
	private static int sendCommand(BufferedReader fromServer, PrintStream toServer, String command) throws IOException {
		String reply = sendCommandForReply(fromServer, toServer, command);
		return Integer.parseInt(reply.substring(0, 3));
	}

	/**
	 * Each command is flushed immediately because the next step blocks waiting for the reply.
	 */
	private static String sendCommandForReply(BufferedReader fromServer, PrintStream toServer, String command) throws IOException {
		// send command to server
		toServer.println(command);
		toServer.flush();
		// get reply line
		return readReply(fromServer);
	}

	private static boolean changeDir(BufferedReader fromServer, PrintStream toServer, String path) throws IOException {
		// An empty or null directory means the current one, so success is returned without a
		// command.
		if(null==path || path.length()==0){
			return true;
		}
		int reply = sendCommand(fromServer, toServer, "CWD " + path);
		// Both 2xx and 3xx replies count as success for CWD.
		return (reply >= 200 && reply < 400);
	}

	private static boolean sendPort(Socket socket, BufferedReader fromServer, PrintStream toServer, ServerSocket server) throws
			IOException {
		InetAddress address = server.getInetAddress();
		if ("0.0.0.0".equals(address.getHostAddress())) {
			address = socket.getLocalAddress();
		}

		// EPRT is tried first with address family 1 and the form "|1|address|port|"; only a
		// non-2xx reply falls back to PORT.
		StringBuffer eprtAddress =
		new StringBuffer().append("1").append("|").append(address.getHostAddress());

		int reply = sendCommand(fromServer, toServer,
								"EPRT |" + eprtAddress + "|" +
								server.getLocalPort() + "|"
			);
		if (reply >= 200 && reply < 300) {
			return true;
		}
		String cmd = "PORT ";
		byte[] addressData = address.getAddress();

		for (int index = 0; index < addressData.length; index++) {
			cmd += (addressData[index] & 0xff) + ",";
		}
		// PORT encodes each address byte and the port as its high and low bytes, so local port
		// 50000 is sent as ",195,80" after the four address bytes.
		cmd += ((server.getLocalPort() >>> 8) & 0xff) + "," +
				(server.getLocalPort() & 0xff);
		// send command to server
		reply = sendCommand(fromServer, toServer, cmd);
		return (reply >= 200 && reply < 300);
	}

	private static Socket openPassive(Socket socket, String host, BufferedReader fromServer, PrintStream toServer, int timeout) throws IOException {
		// EPSV ALL asks the server to use only extended passive mode; if it refuses, classic PASV
		// is used.
		int reply = sendCommand(fromServer, toServer, "EPSV ALL");
		Socket sockData;
		if (reply >= 200 && reply < 300) {
			String response = sendCommandForReply(fromServer, toServer, "EPSV");
			reply = Integer.parseInt(response.substring(0, 3));
			if (!(reply >= 200 && reply < 300)) {
				throw new IOException("EPSV Failed: " + response);
			}
			// get port from reply
			String portText = response.substring(3);
			// The port sits between the last two '|' characters: from "229 Entering Extended
			// Passive Mode (|||50000|)" the text is cut before the final '|' and after the one
			// before it, leaving "50000".
			int index = portText.lastIndexOf('|');
			if (index > 0) {
				portText = portText.substring(0, index);
				index = portText.lastIndexOf('|');
				if (index > 0) {
					portText = portText.substring(index + 1);
				}
			}
			// A reply without two '|' separators leaves index at zero or below and is rejected.
			if (index <= 0) {
				throw new IOException("EPSV Failed: " + response);
			}
			int port = Integer.parseInt(portText.trim());
			// EPSV returns only a port, so the data connection reuses the address of the control
			// socket, falling back to the host name.
			InetAddress sockAddress = socket.getInetAddress();
			if (sockAddress != null) {
				sockData = new Socket(sockAddress, port);
			}
			else {
				sockData = new Socket(host, port);
			}
		}
		else {
			String response = sendCommandForReply(fromServer, toServer, "PASV");
			reply = Integer.parseInt(response.substring(0, 3));

			if (!(reply >= 200 && reply < 300)) {
                throw new IOException("PASV Failed: " + response);
			}
			// get port and address from reply
			String addressText = response.substring(3);
			// The fields are taken between the last '(' and the ')' after it, so "227 Entering
			// Passive Mode (h1,h2,h3,h4,195,80)" leaves the six comma-separated values.
			int index = addressText.lastIndexOf(')');
			if (index > 0) {
				addressText = addressText.substring(0, index);
				index = addressText.lastIndexOf('(');
				if (index > 0) {
					addressText = addressText.substring(index + 1);
				}
			}

			if (index <= 0) {
				throw new IOException("PASV Failed: " + response);
			}

            int lastIndex = 0;
            String hostName = "";
            int port = 0;
            int counter = 0;
			// The first four values form the host part and the last two the port, so 195 and 80
			// give port 195*256+80 = 50000.
			do {
                index = addressText.indexOf(',', lastIndex);
                String value = null;
                // Empty fields between adjacent commas are skipped without being counted.
                if (index > lastIndex) {
                    value = addressText.substring(lastIndex, index);
                } else {
                    if (index < 0 && lastIndex < addressText.length()) {
                        value = addressText.substring(lastIndex);
                    }
                }
                if (value != null) {
                    if (counter == 0) {
                        hostName = value;
                    } else {
                        if (counter < 4) {
                            hostName += "." + value;
                        } else {
                            port = 256 * port + Integer.parseInt(value);
                        }
                    }
                    counter++;
				}
                lastIndex = index + 1;
			}
            while (index >= 0);
			// Anything other than exactly six values, or a port of zero, is rejected.
			if (counter != 6 || port <= 0) {
				throw new IOException("PASV Failed: " + response);
			}

			// the data connection goes to the host of the control connection
			InetAddress sockAddress = socket.getInetAddress();
			if (sockAddress != null) {
				sockData = new Socket(sockAddress, port);
			}
			else {
				sockData = new Socket(host, port);
			}
		}
		// The passive data socket gets the configured timeout, adjusted by setTimeout's rules.
		setTimeout(sockData,timeout);
		return sockData;
	}

	/**
	 * Must be called after login on the same control connection. The data channel is prepared
	 * before RETR or STOR is sent, as FTP requires; a failed transfer on the full path is retried
	 * from the parent directory. size is a one-element output array that receives a SIZE result on
	 * fetch. In active mode the accept happens only after the transfer command.
	 */
	private static Socket openTransfer(FtpFile file, String host, String remote, Socket socket, BufferedReader fromServer, PrintStream toServer, int mode, long[] size) throws IOException {
		ServerSocket server = null;
		Socket sockData=null;
		if ((mode & FtpFile.MODE_ACTIVE) != 0) {
			// Port 0 picks any free local port, and the backlog of 1 allows only the single data
			// connection.
			server = new ServerSocket(0, 1);
			if (!sendPort(socket, fromServer, toServer, server)) {
				throw new IOException(
                        "Failed to open a data socket for ftp active mode");
			}
		}
		else {
			sockData = openPassive(socket, host, fromServer, toServer,
					file.getConfig().timeoutMillis);
		}

		if ( (mode & FtpFile.FLAG_FETCH) != 0 ||
			(mode & FtpFile.FLAG_STORE) != 0) {
			// SIZE is sent before RETR, since the control connection is busy with the transfer
			// reply afterwards.
			if ( (mode & FtpFile.FLAG_FETCH) != 0 &&
				((mode & FtpFile.FLAG_DETECT_SIZE) != 0)) {
                String sizeReply = sendCommandForReply(fromServer, toServer, "SIZE "+remote);
                int sizeCode = Integer
                        .parseInt(sizeReply.substring(0, 3));
                if (sizeCode >= 200 && sizeCode < 300
                        && sizeReply.length() > 4) {
                    size[0]=Long.parseLong(sizeReply.substring(4));
                } 
            }
			// The command and path are sent together, for example "RETR /dir/a.csv".
			int transferCmd = sendCommand(fromServer, toServer,
										  ( (mode & FtpFile.FLAG_FETCH) != 0 ?
										   "RETR" : "STOR") + " " + remote);
			// A transfer that is accepted answers with a 1xx preliminary reply. Otherwise the
			// leading '/' is dropped, the code changes into the parent directory and retries with
			// the bare name. If relative stays "a/b/c.csv", that is CWD a/b, then RETR c.csv.
			if (transferCmd < 100 || transferCmd >= 200) {
				// retry from inside the parent directory
				String relative = remote;
				if (null != relative && relative.length() > 1 &&
					relative.charAt(0) == '/') {
					relative = relative.substring(1);
				}
                String dir,name;
                if (null == relative || 0 == relative.length()) {
                    // An empty remote path becomes "./", which splits into a directory with no
                    // name and ends in the exception below.
                    relative = "./";
                } else {
                    relative=FtpUrl.normalize(relative);
                }

                // A path ending in '/' names a directory, so there is nothing to fetch or store.
                if (!relative.endsWith("/")) {
                    int i = relative.lastIndexOf('/');
                    if (i > 0) {
                        name = relative.substring(i + 1,
                                                 relative.length());
                        dir = relative.substring(0, i);
                    } else {
                        name = relative;
                        dir = null;
                    }
                } else {
                    dir = relative.substring(0, relative.length() - 1);
                    name = null;
                }
                // A leading '/' that survived normalization leaves an empty directory, which is
                // treated as none so no CWD is sent.
                if (dir != null && dir.length() == 0) {
                    dir = null;
                }
				if (null != name) {
					if (dir != null) {
						if (false == changeDir(fromServer, toServer, dir)) {
							throw new IOException(
                                    "Failed to change path for " + remote);
                        }
                    }
                    if ((mode & FtpFile.FLAG_FETCH) != 0 &&
                        ((mode & FtpFile.FLAG_DETECT_SIZE) != 0)) {
                        String sizeReply = sendCommandForReply(fromServer, toServer, "SIZE "+name);
                        int sizeCode = Integer
                                .parseInt(sizeReply.substring(0, 3));
						if (sizeCode >= 200 && sizeCode < 300 && sizeReply.length()>4) {
							size[0] = Long.parseLong(sizeReply.substring(4));
						}
                    }
					transferCmd = sendCommand(fromServer,
												   toServer,
												   ( (mode & FtpFile.FLAG_FETCH) != 0 ?
												   "RETR" : "STOR") + " " + name);
					if (transferCmd < 100 || transferCmd >= 200) {
						if ( (mode & FtpFile.FLAG_FETCH) != 0) {
							throw new IOException("Failed to fetch " + remote);
						}
						else {
							throw new IOException("Failed to store " + remote);
						}
					}
				}
				else {
					// Reached for directory paths, where RETR or STOR has no file name to use.
					throw new IOException(
                            "ftp url " + remote +
							" should contain file information");
				}
			}
			// An accepted transfer proves the path is a file, so the existence cache is set
			// without a probe.
			file.fileType=1;
		}
		if ( (mode & FtpFile.MODE_ACTIVE) != 0) {
			int timeout = file.getConfig().timeoutMillis;
			// Only negative timeouts are replaced; 0 stays 0, which makes ServerSocket wait for
			// the server without a limit.
			if(timeout<0){
				timeout = 120000;
			}
			server.setSoTimeout(timeout);
			// The server connects back only after the transfer command, which is why accept comes
			// after RETR or STOR.
			sockData = server.accept();
        	file.applyTimeout(sockData);
            // The listener is closed once the single data connection exists.
            server.close();
		}

		return sockData;
	}

	/**
	 * The greeting must be 2xx and USER must get a 3xx reply asking for a password; any other USER
	 * reply fails. PASS is sent only with a non-empty password, and the session ends in binary
	 * type so bytes are transferred unchanged.
	 */
	private static PrintStream login(FtpUrl tmpUrl, Socket socket, BufferedReader fromServer) throws IOException {
		PrintStream toServer = new PrintStream(socket.getOutputStream());

		//Read welcome text
		int ftpCode = readReplyCode(fromServer);
		// A 1xx "service ready soon" greeting is also rejected, because only one reply line is
		// read.
		if (!(ftpCode >= 200 && ftpCode < 300)) {
			throw new IOException("Failed to connect ftp server " + tmpUrl.host +
					   ":" + tmpUrl.port);
		}

		ftpCode = sendCommand(fromServer, toServer,
                "user " + tmpUrl.username);

		if (ftpCode >= 300 && ftpCode < 400) {
			// With no password the login goes on to TYPE directly and depends on the server
			// accepting the user without PASS.
			if (tmpUrl.password != null &&
				tmpUrl.password.length() > 0) {
				ftpCode = sendCommand(fromServer, toServer,
						"pass " + tmpUrl.password);
				if (ftpCode < 200 || ftpCode >= 300) {
					throw new IOException(
							"Failed to login ftp server " + tmpUrl.host + ":" +
							tmpUrl.port);
				}
			}
		}
		else {
			throw new IOException("Failed to login ftp server " + tmpUrl.host +
								  ":" + tmpUrl.port);
		}
		// set transfer type to binary
		ftpCode = sendCommand(fromServer, toServer, "type i");
		// Binary mode is required so the byte counts match SIZE and the limit check in
		// fetchContent.
		if (!(ftpCode >= 200 && ftpCode < 300)) {
			throw new IOException("Could not set binary  transfer type");
		}
		return toServer;
	}

	/**
	 * Downloads the whole remote file into the buffer on a fresh session, synchronized on the file
	 * so concurrent fetches of the same object do not interleave.
	 */
	private static DataBuffer fetchContent(FtpFile file, DataBuffer buffer) throws IOException,
			SQLException {
		synchronized (file) {

			Socket socket = null;
			try {
				FtpUrl tmpUrl = new FtpUrl(file.fullPath);
				socket = new Socket(tmpUrl.host,
										   tmpUrl.port);
            	file.applyTimeout(socket);
				BufferedReader fromServer = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				// -1 means no size is known, and then reading continues to the end of the stream.
				long[] size=new long[]{-1};
				
				PrintStream toServer = login(tmpUrl,socket,fromServer);
				// The stored flags decide the mode and size detection, and FLAG_FETCH picks RETR.
				Socket sockData = openTransfer(file, tmpUrl.host, tmpUrl.path, socket, fromServer, toServer,
						file.flags | FtpFile.FLAG_FETCH, size);
				InputStream is = sockData.getInputStream();

				if (null == buffer) {
					buffer = DataBuffer.allocate(file.getConfig(), 8388608);
				} else {
					buffer.setLength(0);
				}
				byte[] b = new byte[4096];
				long off = 0;
				int n = 0;
				long limit=Long.MAX_VALUE;
				
				// With a known size, reading stops as soon as that many bytes arrived instead of
				// waiting for the server to close the data socket.
				if ( (file.flags & FtpFile.FLAG_DETECT_SIZE) != 0 && size[0]>=0) {
					limit=size[0];
				}
				while (true) {
					n = is.read(b, 0, b.length);
					if (n <= 0) {
						break;
					}
					buffer.writeAt(off,b, 0,n);

					off += n;
					// The check runs after each chunk, so a server that sends more than SIZE
					// reported can add up to one extra chunk to the buffer.
					if(off >=limit){
						break;
					}
				}
				is.close();
				// The data socket is closed before the control reply is read, because the server
				// sends its completion reply after the data connection ends.
				sockData.close();
				if ( (file.flags & FtpFile.FLAG_DETECT_SIZE) != 0 && size[0]>=0) {
					// The pending transfer reply is not read here; quit reads one line, which may
					// be that reply, and its value is ignored. A shorter download than SIZE
					// reported still throws.
					quit(fromServer, toServer);
    				if(off<size[0]){
    					throw new IOException("Failed to ftp total file");
    				}
				} else {
					// Without a known size, the 2xx completion reply is the only proof the whole
					// file arrived.
					int ftpCode = readReplyCode(fromServer);
					quit(fromServer, toServer);
					if (!(ftpCode >= 200 && ftpCode < 300)) {
						throw new IOException("Failed to ftp total file");
					}
				}
				return buffer;
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
	}

	/**
	 * Only kind 5 uploads; for other kinds the call does nothing and does not mark the content
	 * loaded.
	 */
	protected void uploadContent() throws SQLException {
		switch (kind) {
		case 5:
			synchronized (this) {
				try {
					// The buffer obtained through getContent(4) is sent as the new remote content,
					// and the object is marked loaded only after storeContent returned.
					storeContent(this, getContent(4));
					setLoaded(true);

				} catch (IOException ex) {
					throw SQLState.SQLException(null, ex, 393216);
				}
			}
		}
	}

	/**
	 * Uploads the buffer over a fresh session with STOR; size is passed only because openTransfer
	 * requires it, and stays -1 since SIZE is never sent for stores.
	 */
	private static void storeContent(FtpFile file, DataBuffer buffer) throws IOException,
			SQLException {
		synchronized (file) {

			Socket socket = null;
			try {
				FtpUrl tmpUrl = new FtpUrl(file.fullPath);
				socket = new Socket(tmpUrl.host,
										   tmpUrl.port);
            	file.applyTimeout(socket);
				BufferedReader fromServer = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				long[] size=new long[]{-1};
				PrintStream toServer = login(tmpUrl,socket,fromServer);
				Socket sockData = openTransfer(file, tmpUrl.host, tmpUrl.path, socket, fromServer, toServer,
						file.flags | FtpFile.FLAG_STORE, size);
				OutputStream os = sockData.getOutputStream();
				byte[] b = new byte[4096];
				long off = 0;
				int n = 0;
				while (true) {
					// Bytes are read from the buffer at the running offset until read returns zero
					// or less, so an empty buffer creates an empty remote file.
					n = buffer.read(off,b, 0, b.length);
					if (n <= 0) {
						break;
					}
					os.write(b, 0, n);

					off += n;
				}
				os.flush();

				// Closing the data socket is what tells the server the upload ended, so it must
				// happen before the completion reply is awaited.
				sockData.close();

				// Only a 2xx reply after the close confirms the server stored the file; anything
				// else throws after QUIT.
				int ftpCode = readReplyCode(fromServer);
				quit(fromServer, toServer);
				if (!(ftpCode >= 200 && ftpCode < 300)) {
					throw new IOException("Failed to ftp total file");
				}
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
	}
}
