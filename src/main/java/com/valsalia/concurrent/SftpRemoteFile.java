/*
 * Reads and manages a file on an SFTP server through ChannelSftp. Each remote operation opens an
 * SftpFile for this path, borrows a channel and makes one call. It then returns the channel on
 * success or disconnects it on SftpException, and releases the SftpFile's lock in a finally block.
 * File metadata is held in sftpPath, whose attrs and missing fields let refreshStat skip the lstat
 * once either is set. Content moves whole: loadContent downloads the file into a DataBuffer and
 * uploadContent puts the buffer back, while createNewFile always throws. Path resolution goes to
 * FtpFile helpers with the type 2 that is also given to the superclass.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Vector;

/**
 * File accessed through an SFTP channel.
 */
public class SftpRemoteFile extends BaseFile {
	
	SftpPath sftpPath;
	
	protected SftpRemoteFile(String path, String extension, BufferConfig config) {
		super(2, config);
		if(path != null) {
			// Appends the extension when the path lacks the '.ext' suffix (compared in lowercase)
			// or consists of that suffix alone; e.g. 'dir/data' with 'db' gives 'dir/data.db'. A
			// trailing slash is dropped only when no extension is appended.
			if(extension != null && extension.length() != 0 && (!path.toLowerCase().endsWith(new StringBuffer().append(".").append(extension).toString())
					|| path.length() <= extension.length() + 1)) {
				path = new StringBuffer().append(path).append(".").append(extension).toString();
			}
			else if(path.charAt(path.length() - 1) == '/') { // drop a trailing slash
				path = path.substring(0, path.length() - 1);
			}
		}
		fullPath = path;
		sftpPath = new SftpPath(path);
		
		// The name passed to initFile is the last segment of the remote path, after any slash.
		String fileName = sftpPath.getRemotePath();
		if (fileName != null) {
			int slash = fileName.lastIndexOf('/');
			if (slash >= 0) {
				fileName = fileName.substring(slash + 1);
			}
		}
		initFile(this, fileName, extension, config);
	}

	public long length() {
		refreshStat();
		return sftpPath.getSize();
	}

	public long getLastModified() {
		// Clearing attrs makes refreshStat query the server again, unless the path is already
		// marked missing.
		sftpPath.attrs = null; // force lstat()
		refreshStat();
		return sftpPath.getModifiedTime();
	}

	public boolean canRead() {
		return true;
	}

	protected int getExistence() {
		refreshStat();
		return sftpPath.existence();
	}
	
	private void refreshStat() {
		// Once missing is set it is not reset here, so this instance stops asking the server.
		if(sftpPath.attrs == null && !sftpPath.missing) { // re-lstat
			SftpFile sftpFile = null;
			try {
				try {
					sftpFile = SftpFile.open(this);
					ChannelSftp channel = sftpFile.borrowChannel();
					try {
						sftpPath.attrs = channel.lstat(sftpPath.getRemotePath());
						sftpFile.returnChannel(channel);
					}
					catch(SftpException e) {
						String message = e.toString();
						// A not-found error leaves the channel usable, so it is returned and the
						// path is marked missing; any other error disconnects the channel.
						if(message.indexOf("not found") >= 0 || message.indexOf("No such file") >= 0) {
							sftpPath.missing = true;
							sftpFile.returnChannel(channel);
						}
						else {
							channel.disconnect();
							throw SQLState.SQLException(null, e, 393216);
						}
					}
				} finally {
					InitializableResource.releaseLockOf(sftpFile, getConfig());
				}
			} catch (SQLException e) {
			}
		}
	}

	public String[] list() throws SQLException {
		String[] names = null;
		// Only existence 2 is listed; any other value returns null.
		if(2 == getExistence()) {
			SftpFile sftpFile = null;
			try {
				sftpFile = SftpFile.open(this);
				ChannelSftp channel = sftpFile.borrowChannel();
				names = null;
				Vector v = null;
				try {
					v = channel.ls(sftpPath.getRemotePath());
					sftpFile.returnChannel(channel);
				}
				catch(SftpException e) {
					channel.disconnect();
					throw SQLState.SQLException(null, e, 393216);
				}
				names = new String[v.size()];
				for(int i = 0; i < v.size(); i++) {
					names[i] = ((ChannelSftp.LsEntry) v.get(i)).getFilename();
				}
			} finally {
				InitializableResource.releaseLockOf(sftpFile, getConfig());
			}
		}
		return names;
	}
	
	public ConnectionInfo resolve(String child, String extension) throws SQLException {
		return FtpFile.resolveUrl(2, this, child, extension);
	}
	
	public ConnectionInfo getParent() throws SQLException {
		return FtpFile.parentOf(2, this);
	}
	
	public ConnectionInfo resolveSibling(String child, String extension) throws SQLException {
		return FtpFile.childOf(2, this, child, extension);
	}
	
	public ConnectionInfo createTempFile(String prefix, String suffix) throws SQLException {
		// The temporary name is the prefix followed by the current time in milliseconds, placed
		// beside this file with suffix as its extension.
		return resolveSibling(new StringBuffer().append(prefix).append(System.currentTimeMillis()).toString(), suffix);
	}

	public boolean delete() throws SQLException {
		boolean deleted = false;
		SftpFile sftpFile = null;
		try {
			sftpFile = SftpFile.open(this);
			ChannelSftp channel = sftpFile.borrowChannel();
			try {
				channel.rm(sftpPath.getRemotePath());
				sftpFile.returnChannel(channel);
				deleted = true;
			}
			catch(SftpException e) {
				channel.disconnect();
				throw SQLState.SQLException(null, e, 393216);
			}
		} finally {
			InitializableResource.releaseLockOf(sftpFile, getConfig());
		}
		return deleted;
	}

	public boolean createNewFile() throws SQLException {
		throw SQLState.SQLException("Sftp file is readonly now", 40960);
	}
	
	public boolean renameTo(ConnectionInfo target) throws SQLException {
		boolean renamed = false;
		SftpFile sftpFile = null;
		try {
			sftpFile = SftpFile.open(this);
			ChannelSftp channel = sftpFile.borrowChannel();
			try {
				// The target must be an SftpRemoteFile. After the rename, the loaded content is
				// marked as not loaded.
				channel.rename(sftpPath.getRemotePath(), ((SftpRemoteFile) target).sftpPath.getRemotePath());
				sftpFile.returnChannel(channel);
				setLoaded(false);
				renamed = true;
			}
			catch(SftpException e) {
				channel.disconnect();
				throw SQLState.SQLException(null, e, 393216);
			}
		} finally {
			InitializableResource.releaseLockOf(sftpFile, getConfig());
		}
		return renamed;
	}
	
	protected DataBuffer loadContent(DataBuffer content, int mode) throws IOException, SQLException {
		// With mode 0, returns a new empty buffer with an initial size of 8 MiB without
		// contacting the server. Otherwise the whole remote file is downloaded into content, which
		// is reused after being truncated to 0.
		if(mode == 0) {
			content = DataBuffer.allocate(getConfig(), 8*1048576);
		}
		else {
			SftpFile sftpFile = null;
			try {
				sftpFile = SftpFile.open(this);
				ChannelSftp channel = sftpFile.borrowChannel();
				try {
					InputStream stream = channel.get(sftpPath.getRemotePath());
					if(content == null) {
						content = DataBuffer.allocate(getConfig(), 8*1048576);
					}
					else {
						content.setLength(0);
					}
					byte[] buffer = new byte[8192];
					long position = 0;

					if(stream != null) {
						// Copies the stream in 8 KiB chunks at a running offset until read returns
						// 0 or -1.
						for(int i = 0; (i = stream.read(buffer, 0, buffer.length)) > 0;) {
							content.writeAt(position, buffer, 0, i);
							position += i;
						}
					}
					stream.close();
					sftpFile.returnChannel(channel);
				}
				catch(SftpException e) {
					String message = e.toString();
					// Only this message text marks the path missing here; the error is still
					// rethrown after the channel is disconnected.
					if(message.indexOf("not found") >= 0) {
						sftpPath.missing = true;
					}
					channel.disconnect();
					throw SQLState.SQLException(null, e, 393216);
				}
				catch(IOException e) {
					channel.disconnect();
					throw SQLState.SQLException(null, e, 393216);
				}
			} finally {
				InitializableResource.releaseLockOf(sftpFile, getConfig());
			}
		}
		return content;
	}

	protected void uploadContent() throws SQLException {
		SftpFile sftpFile = null;
		try {
			sftpFile = SftpFile.open(this);
			ChannelSftp channel = sftpFile.borrowChannel();
			try {
				// The content from getContent(4) is streamed to the remote path, and JSch's put
				// overwrites an existing file by default.
				channel.put(new BufferInputStream(getContent(4)), sftpPath.getRemotePath());
				sftpFile.returnChannel(channel);
			}
			catch(SftpException e) {
				channel.disconnect();
				throw SQLState.SQLException(null, e, 393216);
			}
		} finally {
			InitializableResource.releaseLockOf(sftpFile, getConfig());
		}
	}
}
