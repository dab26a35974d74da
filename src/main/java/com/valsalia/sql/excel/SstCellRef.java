/*
 * Builds a table column for one sheet cell whose stored text is decoded by its ColumnMeta, and
 * keeps that ColumnMeta so clones share it.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.CellData;
import com.valsalia.sql.TableColumn;
import com.valsalia.sql.QueryContext;
import com.valsalia.sql.common.DataSet;

final class SstCellRef extends TableColumn {
	protected SstCellRef(final QueryContext sheet, final int row, final DataSet rawData,
			final ColumnMeta column, final String value) {
		super(sheet, row, rawData, column.precision, column
				.decodeValue(value), column, value);
		this.hostSheet = column;
	}

	/**
	 * Copies through the private no-argument constructor and then copyFrom, so the clone holds the
	 * same ColumnMeta reference.
	 */
	public Object clone() {
		final SstCellRef ref = new SstCellRef();
		ref.copyFrom(this);
		return ref;
	}

	/**
	 * The cast requires data to be an SstCellRef; any other CellData type throws
	 * ClassCastException.
	 */
	public void copyFrom(final CellData data) {
		super.copyFrom(data);
		this.hostSheet = ((SstCellRef) data).hostSheet;
	}

	private SstCellRef() {
	}

	transient ColumnMeta hostSheet;
}
