/*
 * A BigDecimal holding a number's double value whose toString returns the caller's preformatted
 * text instead of the numeric form.
 */
package com.valsalia.sql.excel;

import java.math.BigDecimal;

public class FormattedDecimal extends BigDecimal
{
  String text;
  
  public FormattedDecimal(Number number, String formattedText)
  {
    super(number.doubleValue());
    this.text = formattedText;
  }
  
  public String toString()
  {
    return this.text;
  }
}
