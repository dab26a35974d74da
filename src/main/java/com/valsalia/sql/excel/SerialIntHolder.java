/*
 * Pairs the object held by SerializableValue with an int, value2. The two private methods write
 * and read value2 as one four-byte int on object streams, each synchronized on the instance.
 */
package com.valsalia.sql.excel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class SerialIntHolder extends SerializableValue
{
	protected int value2;

	protected SerialIntHolder(final Object value1, final int value2)
	{
		super(value1);
		this.value2 = value2;
	}

	private synchronized void writeValue(final ObjectOutputStream oos) throws IOException
	{
		oos.writeInt(value2);
	}

	private synchronized void readValue(final ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		value2 = ois.readInt();
	}
}
