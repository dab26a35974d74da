/*
 * A callback that receives strings one at a time through accept.
 */
package com.valsalia.sql.excel;

interface StringSink
{
  public abstract void accept(String paramString);
}
