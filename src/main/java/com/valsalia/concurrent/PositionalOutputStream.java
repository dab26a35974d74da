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

	public void write(byte bytes[], int i, int j) throws IOException
	{
		if ((bytes == null)) {
			throw new NullPointerException();
		} else if ((i < 0) || (i > bytes.length) || 
			(j < 0) || ((i + j) > bytes.length) || ((i + j) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (j == 0) {
			return;
		}
		try {
			out.writeAt(position, bytes, i, j);
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
		position += j;
	}
}
