/*
 * Pairs a value handed to SerializableValue with the XfRecord kept in target.
 */
package com.valsalia.sql.excel;

 class ReferenceHolder extends SerializableValue
{
    protected XfRecord target;
    
    protected ReferenceHolder(final Object value, final XfRecord target) {
        super(value);
        this.target = target;
    }
}
