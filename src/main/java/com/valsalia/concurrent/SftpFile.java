/*
 * Pooled SFTP connection. open builds a key from host, port, username, password and page size and
 * acquires the instance from one static ObjectPool shared by all SftpFile objects. The constructor
 * runs ensureInitialized, which connects a JSch session that checks the host key strictly against
 * the known_hosts file. ChannelSftp objects are borrowed from and returned to a small idle list,
 * and a new channel is opened when the list is empty. disconnect closes the idle channels and the
 * session and leaves the state NEW, so ensureInitialized would run doInitialize again. A separate
 * mode number is tracked by tryChangeMode and applyMode.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.SQLException;
import java.util.Properties;

class SftpFile extends InitializableResource {
  private static transient ObjectPool pool = new ObjectPool(new SftpConnector());
  /**
   * Initial mode 6 falls in the default branch of tryChangeMode.
   */
  private int currentMode = 6;
  
  protected String getKindName() {
    return "sftp file";
  }
  
  protected SftpFile(String key, SftpRemoteFile file, int kind, int lockMode, BufferConfig config)
          throws SQLException {
    super(key, file, kind, lockMode, config);
    ensureInitialized(config);
  }
  
  protected ObjectPool getPool() {
    return pool;
  }
  
  protected static final void closePool() {
    pool.closeAll();
  }
  
  public static final SftpFile open(SftpRemoteFile file) throws SQLException {
    final int pageSize = 1024 * 4; // 4K
    // Port and page size are each appended as a single char built from the int, and no separator
    // precedes the page size. For host h, port 22, user u and password p the key is "h|" +
    // (char)22 + "|u|p" + (char)4096. Different credentials therefore never share a pooled
    // instance.
    String key = file.sftpPath.host +
            '|' +
            ((char) file.sftpPath.port) +
            '|' +
            file.sftpPath.username +
            '|' +
            file.sftpPath.password +
            ((char) pageSize);
    Object result = pool.acquire(key, pageSize, file, releaseLevel, file.getConfig());
    // A null from acquire is reported as a timeout using the config's timeoutMillis.
    if (result == null) {
      throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
              + file.getConfig().timeoutMillis + " msecs to open a database of "
              + file.getFullPath() + ".", 721152);
    }
    return (SftpFile) result;
  }
  
  protected void doInitialize(BufferConfig config) throws SQLException {
    try {
      JSch jsch = new JSch();
      // the server's host key must be in the user's known_hosts file (OpenSSH format)
      jsch.setKnownHosts("~/.ssh/known_hosts");
      session = jsch.getSession(((SftpRemoteFile) descriptor).sftpPath.username,
              ((SftpRemoteFile) descriptor).sftpPath.host,
              ((SftpRemoteFile) descriptor).sftpPath.port);
      java.util.Properties sshConfig = new java.util.Properties();
      sshConfig.put("StrictHostKeyChecking", "yes");
      session.setConfig(sshConfig);
      session.setPassword(((SftpRemoteFile) descriptor).sftpPath.password);
      session.setDaemonThread(true);
      // Connect waits up to 60 seconds.
      session.connect(60 * 1000);
    } catch (JSchException e) {
      // A partly opened session is disconnected and dropped before the error is rethrown, so
      // ensureInitialized resets to NEW with no session left behind.
      if (session != null) {
        session.disconnect();
      }
      session = null;
      throw SQLState.SQLException(null, e, 393216);
    }
  }
  
  /**
   * If the mode would be changed, invoke this method.
   * 
   * @param mode
   * @return true indicate Mode changed.
   * @throws SQLException
   */
  public synchronized boolean tryChangeMode(int mode) throws SQLException {
    checkOpen();
    if (currentMode == mode) {
      return false;
    }
    // From 1 or 3 the mode never changes. From 0 or 2, targets 0 to 3 are refused, 5 and 6 become
    // 3, and others apply as given. From any other current mode, targets 0 to 3 collapse to 3, 5
    // and 6 are refused, and others apply. Example: current 6, request 0 gives mode 3 and returns
    // true, after which the mode stays fixed.
    switch (currentMode) {
      case 1:
      case 3:
        return false;
      case 0:
      case 2:
        switch (mode) {
          case 0:
          case 1:
          case 2:
          case 3:
            return false;
          case 5:
          case 6:
            // Falls through into default on purpose, so 3 is applied.
            mode = 3;
          default:
            applyMode(mode);
            return true;
        }
      default:
        switch (mode) {
          case 0:
          case 1:
          case 2:
          case 3:
            mode = 3;
            applyMode(mode);
            return true;
          case 5:
          case 6:
            return false;
          default:
            applyMode(mode);
            return true;
        }
    }
  }
  
  /**
   * Only records the number; the session and channels are untouched.
   */
  public void applyMode(int mode) throws SQLException {
    if (currentMode == mode) {
      return;
    }
    currentMode = mode;
  }
  
  protected Session         session;
  
  /**
   * Idle channels used as a stack, so the most recently returned channel is reused first.
   */
  private com.valsalia.global.ObjectArrayList channels = new com.valsalia.global.ObjectArrayList();

  public void disconnect() throws SQLException {
    try {
      // While teardown runs, ensureInitialized sees CLOSING and waits instead of reconnecting; the
      // outer finally always ends at NEW.
      initState = STATE_CLOSING;
      try {
        if (channels != null) {
          synchronized (channels) {
            // Only channels currently sitting in the idle list are closed; borrowed ones are not
            // tracked here.
            for (int i = channels.size() - 1; i >= 0; i--) {
              ChannelSftp channel = (ChannelSftp) channels.get(i);
              channel.disconnect();
            }
            channels.clear();
          }
        }
        if (session != null) {
          session.disconnect();
        }
      } finally {
        session = null;
      }
    } finally {
      initState = STATE_NEW;
    }
  }
  
  protected ChannelSftp borrowChannel() throws SQLException {
    synchronized (channels) {
      if (channels.size() > 0) {
        return (ChannelSftp) channels.removeAt(channels.size() - 1);
      }
    }
    try {
      // The new channel is opened and connected outside the list's lock, on the current session.
      ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
      channel.connect();
      return channel;
    } catch (JSchException e) {
      throw SQLState.SQLException(null, e, 393216);
    }
  }
  
  protected void returnChannel(ChannelSftp channel) {
    // When more than five channels are already idle, the returned one is disconnected instead of
    // kept, so at most six stay idle.
    if (channels.size() > 5) {
      channel.disconnect();
      return;
    }
    synchronized (channels) {
      channels.add(channel);
    }
  }
}
