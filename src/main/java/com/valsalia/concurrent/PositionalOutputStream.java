/*
 * OutputStream that writes sequentially into a DataBuffer from offset 0, emptying the buffer when
 * constructed. Each write goes to writeAt at the current position, which advances only after
 * writeAt succeeds. An SQLException is rethrown as an IOException carrying only its message.
 */
package com.valsalia.concurrent;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

class PositionalOutputStream extends OutputStream
{
	private DataBuffer out;
	protected int position;
	protected byte[] singleByte = new byte[1];

	protected PositionalOutputStream(DataBuffer file) throws SQLException
	{
		file.setLength(0);
		out = file;
	}

	public void write(int i) throws IOException
	{
		singleByte[0] = (byte) i;
		try {
			out.writeAt(position, singleByte, 0, 1);
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
		position += 1;
	}

	public void write(byte bytes[], int off, int len) throws IOException
	{
		// Checks arguments as the OutputStream contract requires; (off+len) < 0 catches int
		// overflow. A zero-length write returns without touching the buffer.
		if ((bytes == null)) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > bytes.length) || 
			(len < 0) || ((off + len) > bytes.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		try {
			out.writeAt(position, bytes, off, len);
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
		position += len;
	}
}
