/*
 * Pairs a value handed to SerializableValue with an int index.
 */
package com.valsalia.sql.excel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

 class SerializableIntHolder extends SerializableValue
{
    protected int index;
    
    protected SerializableIntHolder(final Object value, final int index) {
        super(value);
        this.index = index;
    }
    
    /**
     * Writes the index as one 4-byte int while holding the instance lock. readObject2 must read it
     * back in the same form.
     */
    private synchronized void writeObject2(final ObjectOutputStream out) throws IOException {
        out.writeInt(this.index);
    }
    
    private synchronized void readObject2(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.index = in.readInt();
    }
}
