/*
 * Holds two fixed integer constants shared across this package.
 */
package com.valsalia.sql.excel;

/**
 * Final and package-private, so "protected" grants only package access.
 */
final class SheetLimits {

	protected static final int ROW_LIMIT = 164;

	protected static final int COLUMN_LIMIT = 441;
}
