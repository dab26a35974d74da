/*
 * Holds a fixed row and column pair, returned through IndexSpan as its first and last index.
 */
package com.valsalia.sql.excel;

class CellAddress implements IndexSpan {
    private int row ;
    private int column ;
  public int getFirstIndex(){
    return row ;
  }

  public int getLastIndex(){
    return column ;
  }

  CellAddress( int row, int column ) {
    this.row = row ;
    this.column = column ;
  }
}
