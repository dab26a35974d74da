/*
 * Describes a span by its first and last index.
 */
package com.valsalia.sql.excel;

interface IndexSpan
{
  public abstract int getFirstIndex();
  
  public abstract int getLastIndex();
}
