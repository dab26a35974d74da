package com.valsalia.sql.excel;

/**
 * This class represents the BIFF record defining page breaks. The
 * raw list of break row index (and possibly column start/end) is
 * provided by this class.
 *
 */
class PageBreaksRecord extends ContinuableRecord {

    /**Row index of the break, where the page will be split. */
    protected com.valsalia.global.IntList rowIndexes;

    /**Start of the column index field. */
    private com.valsalia.global.IntList colStarts;

    /**End of the column index field. */
    private com.valsalia.global.IntList colEnds;

    /**
     * Column lists exist only for BIFF8. In older versions they stay null and only row indexes are
     * kept.
     */
    protected PageBreaksRecord(BiffWorkbook workbook) {
        super(0x1A);

        // Prepare the lists of data.
        rowIndexes = new com.valsalia.global.IntList();
        if (workbook.isBiff8()) {
            colStarts = new com.valsalia.global.IntList();
            colEnds = new com.valsalia.global.IntList();
        }
    }

    protected byte[] serialize(BiffWorkbook workbook) {
        byte[] data = null;

        // Two byte page break entries in prior versions.
        // Six byte page break entries in BIFF8.
        if (workbook.isBiff8()) {
            // A two-byte count is followed by six bytes per break: row, column start and column
            // end. Three breaks give 2 + 3*6 = 20 bytes.
            data = new byte[2 + rowIndexes.size() * 6];
            com.valsalia.global.IntBytes.putInt(rowIndexes.size(), data, 0, 2);
            // Cursor index for the raw bytes.
            int i = 2;
            // All page breaks (per row!).
            for (int j = 0; j < rowIndexes.size(); j++) {
                com.valsalia.global.IntBytes.putInt(rowIndexes.get(j),
                                             data,
                                             i,
                                             2);
                if (colStarts != null) {
                    // colStarts and colEnds must hold one entry per row index, in the same order
                    // as rowIndexes.
                    com.valsalia.global.IntBytes.putInt(colStarts.get(j),
                                                 data,
                                                 i + 2,
                                                 2);
                    com.valsalia.global.IntBytes.putInt(colEnds.get(j),
                                                 data,
                                                 i + 4,
                                                 2);
                } else {
                    com.valsalia.global.IntBytes.putInt(255,
                                                 data,
                                                 i + 4,
                                                 2);
                }
                // We increment the cursor for the raw bytes to generate.
                i = i + 6;
            }
        } else {
            // After the count come two bytes per break. Three breaks give 2 + 3*2 = 8 bytes.
            data = new byte[2 + rowIndexes.size() * 2];
            com.valsalia.global.IntBytes.putInt(rowIndexes.size(), data, 0, 2);
            // Cursor index for the raw bytes.
            int i = 2;
            // All page breaks (per row!).
            for (int j = 0; j < rowIndexes.size(); j++) {
                com.valsalia.global.IntBytes.putInt(rowIndexes.get(j), data, i, 2);
                // We increment the cursor for the raw bytes to generate.
                i = i + 2;
            }
        }
        return data;
    }

    /**
     * Constructor reading the page breaks from the record data.
     *
     */
    protected PageBreaksRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g, BiffWorkbook workbook) {
        super(biffRecordId);

        // The leading count decides how many entries are read. The buffer must hold 2 + count*6
        // bytes in BIFF8 and 2 + count*2 otherwise.
        int recordCount = g.getInt(0, 2);

        // Prepare the lists of data.
        rowIndexes = new com.valsalia.global.IntList(recordCount);
        if (workbook.isBiff8()) {
            colStarts = new com.valsalia.global.IntList(recordCount);
            colEnds = new com.valsalia.global.IntList(recordCount);
        }

        // Offset for the read operation to the global buffer.
        int offset = 2;

        // Two byte page break entries in prior versions.
        // Six byte page break entries in BIFF8.
        if (workbook.isBiff8()) {
            // All page breaks (per row!).
            for (int i = 0; i < recordCount; i++) {
                // The offsets mirror serialize, so a record that is read in is written back with
                // the same layout.
                rowIndexes.add(g.getInt(offset, 2));
                colStarts.add(g.getInt(offset + 2, 2));
                colEnds.add(g.getInt(offset + 4, 2));
                // We increment the offset on the raw bytes to read.
                offset = offset + 6;
            }
        } else {
            // All page breaks (per row!).
            for (int i = 0; i < recordCount; i++) {
                rowIndexes.add(g.getInt(offset, 2));
                // We increment the offset on the raw bytes to read.
                offset = offset + 2;
            }
        }
    }
}
