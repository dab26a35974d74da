/*
 * Declares a single getName accessor for elements that carry a name.
 */
package com.valsalia.sql.excel;

 interface NamedElement
{
    String getName();
}
