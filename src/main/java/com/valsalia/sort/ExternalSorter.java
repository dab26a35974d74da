/*
 * Sorts fixed-length byte records that may not fit in memory, and optionally collapses records
 * with equal keys. appendRecord fills the input area of one shared byte array. When that area is
 * full, sortBufferedRecords quick-sorts it and sortAndDedup compacts it, and spillBuffer writes
 * the result to a RunFile kept in runs. finish sorts what remains and repeatedly merges the tail
 * of runs through mergeRuns and mergeTwoRuns until findMergeStart returns 0, and the single
 * remaining run becomes mergedRun. Afterwards readBytes, the cursor methods, truncate and
 * removeRow work on the input area when no run was ever written, and on mergedRun otherwise. The
 * shared array is cut into input, work, output and scratch areas in the constructor, and each
 * RunFile is given one of these areas, or a third or half of the work area, as its buffer.
 */
package com.valsalia.sort;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.Flusher;
import com.valsalia.concurrent.RunFile;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.IntBytes;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ValueCodec;
import com.valsalia.store.RecordStore;

import java.sql.SQLException;

/*
 Records are collected in an in-memory buffer. When the buffer is full it
 is sorted, records with equal keys are collapsed depending on the mode,
 and the result is spilled into a run file. On finish the runs are merged
 pairwise until a single merged run remains.
 */
public class ExternalSorter implements RecordStore {
    public static final int MERGE_FAN_IN = 20;
    public static final int MAX_KEY_BYTES = 64;
    /**
     * Used only through flush, called after each sort and deduplication and after each merge step.
     */
    private Flusher progress;
    private BufferConfig config;
    /**
     * Sorted spilled runs in creation order; findMergeStart and mergeRuns replace the tail of this
     * list, and close sets it to null.
     */
    private ObjectArrayList runs;
    /**
     * Null until finish leaves a single run or a spill happens while finished is set; once it is
     * set, row reads, key updates, truncation and removal use this file instead of the input area.
     */
    private RunFile mergedRun = null;
    /**
     * A record is keyLength key bytes, then valueLength value bytes, then handler payload up to
     * recordLength, so keyLength + valueLength is the payload offset used everywhere.
     */
    private int recordLength;
    private int keyLength;
    private int valueLength;
    /**
     * Start of each field, laid out back to back from keyLength; filled in the constructor from
     * fieldLengths.
     */
    private int fieldOffsets[];
    private int fieldLengths[];
    /**
     * May be null: sortAndDedup and the read helpers test it before use, and mergeTwoRuns only
     * moves its state off FIRST when it is set.
     */
    private RecordHandler handler;
    /**
     * 96: keep the smallest value per key, 98: the same, combining
     * payloads of equal keys through the handler
     */
    private int mode;
/**
 * input area of the shared buffer, records are collected here
 */
    private byte buffer[];
    /**
     * inputOffset stays 0, so the input area is the front of the shared array; inputCapacity is
     * its size in bytes and bufferedBytes the part holding records, always a whole number of
     * records.
     */
    private int inputOffset;
    private int inputCapacity;
    private int bufferedBytes;

// area of the shared buffer used while merging and copying runs
    private byte sortBuffer[];
    /**
     * Shared by spills, merges and copyStream; mergeRuns cuts it into three equal thirds, which is
     * why its record count is rounded to a multiple of 3.
     */
    private int workOffset;
    private int workSize;

// area of the shared buffer used by the merged run
    private byte mergeBuffer[];
    /**
     * Buffer area given to mergedRun whenever it is created or rebound; it is the same size as the
     * work area.
     */
    private int outputOffset;
    private int outputSize;

// one record of scratch space in the shared buffer
    private byte recordBuffer[];
    /**
     * One record long at the end of the shared array; it is the swap slot for sorting and the
     * staging record for reads and appendWithKey.
     */
    private int scratchOffset;
    private int scratchSize;

    /**
     * Set by finish; while it is true, appendRecord neither sorts nor adds runs, and the first
     * spill becomes mergedRun.
     */
    private boolean finished = false;

/**
 * non null if some key fields are encoded by the column codec
 */
    private boolean encryptedFields[] = null;
    /**
     * Offset and length of each key field within a record, indexed like encryptedFields;
     * compareRecords uses them to compare field by field, and enumerateCombinations uses them to
     * place placeholders.
     */
    private int encryptedOffsets[] = null;
    private int encryptedLengths[] = null;

    /**
     * Created in the constructor only when at least one entry of fieldEncrypted is true, otherwise
     * null.
     */
    private ColumnCodec columnCodec;

    /**
     * Passed through unchanged to ValueCodec and to every handler call.
     */
    private String cipherKey;

    /**
     * Counts rows in the input area before mergedRun exists, and in mergedRun after that; a failed
     * length query is reported as 0 rows instead of being thrown.
     */
    public int getRowCount() {
        if (mergedRun == null) {
            return bufferedBytes / recordLength;
        } else {
            try {
                return (int) (mergedRun.length() / recordLength);
            } catch (SQLException e) {
                return 0;
            }
        }
    }

    public BufferConfig getConfig() {
        return config;
    }

    /**
     * Records the record layout, sizes the shared array from config, and splits it into its four
     * areas; the codec is created only for a key with an encoded field.
     */
    public ExternalSorter(int mode, int recordLength, int keyLength,
			  boolean fieldEncrypted[], int encryptedOffsets[],
			  int encryptedLengths[],
			  int valueLength, int fieldLengths[],
			  RecordHandler handler, Flusher progress,
			  BufferConfig config, String cipherKey) {
	this.mode = mode;
        this.recordLength = recordLength;
        this.keyLength = keyLength;
        this.encryptedOffsets = encryptedOffsets;
        this.encryptedLengths = encryptedLengths;
        // encryptedFields stays null unless some flag is true; compareRecords and readRecordFields
        // test exactly this to choose plain byte handling.
        if (fieldEncrypted != null) {
            for (int i = 0; i < fieldEncrypted.length; ++i) {
                if (fieldEncrypted[i]) {
                    this.encryptedFields = fieldEncrypted;
                    columnCodec = new ColumnCodec(false, config);
                    break;
                }
            }
        }
        this.valueLength = valueLength;
        this.handler = handler;
        this.fieldLengths = fieldLengths;
        fieldOffsets = new int[fieldLengths.length];
        int offset = keyLength;
        // Example: keyLength 8 with fieldLengths {4, 2} gives fieldOffsets {8, 12}.
        for (int f = 0; f < fieldLengths.length; f++) {
            fieldOffsets[f] = offset;
            offset += fieldLengths[f];
        }
        this.progress = progress;
        this.config = config;
        int runBufferSize = config.runBufferRecords;
        int mergeBufferSize = config.mergeBufferRecords;
	// cap the input buffer at a fifth of the available memory
	if (runBufferSize > config.memorySize / recordLength / 5) {
	    // Example: memorySize 100000 and recordLength 20 cap the input area at 100000 / 20 / 5 =
	    // 1000 records.
	    runBufferSize = config.memorySize / recordLength / 5;
	}
	if (mergeBufferSize > runBufferSize * 4) {
	    mergeBufferSize = runBufferSize * 5;
	}
	// mergeTwoRuns splits this area into 2 read buffers and 1 write buffer
	if (mergeBufferSize % 3 != 0) {
	    // Rounds up to the next multiple of 3, so 1000 becomes 999 + 3 = 1002 and each third of
	    // the work area holds 334 whole records.
	    mergeBufferSize = mergeBufferSize / 3 * 3 + 3;
	}
        runs = new ObjectArrayList(10);
        // Sizes are in bytes. Example: 1000 input records and 1002 merge records of 20 bytes give
        // areas of 20000, 20040, 20040 and 20 bytes, starting at offsets 0, 20000, 40040 and
        // 60080.
        inputCapacity = recordLength * runBufferSize;
	workSize = outputSize = recordLength * mergeBufferSize;
        scratchSize = recordLength;
        inputOffset = 0;
        workOffset = inputOffset + inputCapacity;
        outputOffset = workOffset + workSize;
	scratchOffset = outputOffset + outputSize;
	byte b[] = new byte[inputCapacity + workSize + outputSize +
			    scratchSize];
        // All four buffer fields refer to the one array b; they differ only in the offsets used
        // with them.
        recordBuffer = b;
	mergeBuffer = b;
	sortBuffer = b;
	buffer = b;
	bufferedBytes = 0;
	this.cipherKey = cipherKey;
    }

    /**
     * collapses sorted records with equal keys into the one with the
     * smallest value; returns the new length in bytes.
     */
    private final int sortAndDedup(byte bytes[], int offset,
				   int length, int idEnd)
            throws SQLException {
        // An empty area returns at once; any mode other than 96 or 98 returns the length
        // unchanged.
        if (length == 0) {
            return length;
        }
        // Walks the sorted records: first marks the kept record of the current key group and j the
        // next output slot. Groups are compacted toward the front in place, and j never passes
        // first, so no record is overwritten before it is read.
        if (mode == 98) {
            int records = length / recordLength;
            int j = 0;
            int first = 0;
            int i = 1;
	    // Record 0 is fed to the handler here because the loop starts at record 1.
	    if (handler != null) {
		handler.reset();
                handler.accumulate(bytes, offset + keyLength + valueLength,
			    idEnd, cipherKey);
	    }
            for (; i < records; i++) {
                // Equal keys are adjacent after sorting; a compare length of keyLength looks at
                // keys only, even for encoded fields.
                if (compareRecords(bytes, offset + first * recordLength,
                           bytes, offset + i * recordLength, keyLength) ==
                         0) {
                    // first moves only when a later value is strictly smaller, so among equal
                    // smallest values the earliest record is kept.
                    if (compareBytes(bytes, offset + first * recordLength +
                             keyLength,
                             bytes, offset + i * recordLength + keyLength,
                             valueLength) > 0) {
                        first = i;
                    }
                } else {
                    // A new key closes the previous group: its kept record moves to slot j, and
                    // the handler then writes the combined payload over the payload that was just
                    // copied.
                    if (j != first) {
                        System.arraycopy(bytes, offset + first * recordLength,
                                 bytes, offset + j * recordLength,
                                 recordLength);
                    }
                    if (handler != null) {
                        // write the combined payload into the kept record
                        handler.emit(bytes,
							  offset + j *
							  recordLength + keyLength +
							  valueLength,
							  idEnd, cipherKey, config);
			handler.reset();
                    }
                    j++;
                    first = i;
                }
                // Each record is accumulated after the reset of its own group, including the
                // record that has just opened a new group.
                if (handler != null) {
                    handler.accumulate(bytes, offset + i * recordLength + keyLength +
                              valueLength, idEnd, cipherKey);
                }
            }
            progress.flush();
            // The last group is still open after the loop and is closed the same way. Example:
            // keys A A B with values 5 3 7 set first = 1 for A, copy record 1 to slot 0 and record
            // 2 to slot 1, and return 2 records.
            if (j != first) {
                System.arraycopy(bytes, offset + first * recordLength,
                                 bytes, offset + j * recordLength,
                                 recordLength);
            }
            if (handler != null) {
                handler.emit(bytes, offset + j * recordLength + keyLength +
                          valueLength, idEnd, cipherKey, config);
            }
            j++;
            length = j * recordLength;
        } else if (mode == 96) {
            // Same compaction as mode 98 but without the handler, so the payloads of dropped
            // records are discarded.
            int records = length / recordLength;
            int j = 0;
            int first = 0;
            int i = 1;
            for (; i < records; i++) {
                if (compareRecords(bytes, offset + first * recordLength,
                           bytes, offset + i * recordLength, keyLength) ==
                         0) {
                    if (compareBytes(bytes, offset + first * recordLength +
                             keyLength,
                             bytes, offset + i * recordLength + keyLength,
                             valueLength) > 0) {
                        first = i;
                    }
                } else {
                    if (j != first) {
                        System.arraycopy(bytes, offset + first * recordLength,
                                 bytes, offset + j * recordLength,
                                 recordLength);
                    }
                    j++;
                    first = i;
                }
            }
            progress.flush();
            if (j != first) {
                System.arraycopy(bytes, offset + first * recordLength,
                                 bytes, offset + j * recordLength,
                                 recordLength);
                }
            j++;
            length = j * recordLength;
        }
        return length;
    }

    /**
     * Picks where the next merge starts, so that at least the last two runs are merged. Walking
     * back from the second-to-last run, it stops after a run longer than 65536 bytes and more than
     * twice the length of the run following it. Example: lengths 1000000, 10000, 10000, 5000
     * return 1, so the first run is left alone. With two runs or fewer, or when no run qualifies,
     * it returns 0.
     */
    private static int findMergeStart(ObjectArrayList runs)
            throws SQLException {
        int first = 0;
        if (runs.size() > 2) {
            first = runs.size() - 2;
            // stop before a large run that is more than twice the size of the next one
            long prevLength = ((RunFile) runs.get(first)).length();
            for (; first > 0; --first) {
                long len = ((RunFile) runs.get(first - 1)).length();
                if (len > 65536 &&
                    prevLength * 2 < len) {
                    break;
                }
                prevLength = len;
            }
        }
        return first;
    }

    /**
     * Merges the runs from runsEnd on in adjacent pairs, keeps the earlier runs as they are, and
     * recurses while more than maxRunsAtOnce runs remain after runsEnd. Example: five runs with
     * runsEnd 1 keep run 0, merge runs 1+2 and 3+4, and a second pass merges those two results.
     */
    private void mergeRuns(int runsEnd, int maxRunsAtOnce, int idEnd)
            throws SQLException {
        // Zero runs or one run need no merge.
        if (runs.size() <= 1) {
            return;
        }
        ObjectArrayList sortedRuns = new ObjectArrayList(runs.size());
        // runs before runsEnd are kept as they are
        sortedRuns.addRange(runs, 0, runsEnd);
        int runStart = runsEnd;
        for (runStart = runsEnd;
             runStart < runs.size() - 1; runStart += 2) {
            RunFile left = (RunFile) runs.get(runStart);
            // Each input is flushed and then rebound: left to the first third of the work area,
            // right to the second, and a new output to the last third.
            left.flush();
            left.setBuffer(sortBuffer, workOffset,
                               workSize / 3);
            RunFile right = (RunFile) runs.get(runStart + 1);
            right.flush();
            right.setBuffer(sortBuffer,
                                      workOffset + workSize / 3,
                                      workSize / 3);
            RunFile mergedFile;
            // With mergedRun present and exactly two runs, the merge appends to mergedRun, which
            // keeps its output-area buffer; that result is not put back into the list.
            if (mergedRun != null && (runs.size() == 2)) {
                mergedFile = mergedRun;
            } else {
                mergedFile = new RunFile(config);
                mergedFile.setBuffer(sortBuffer,
                                                 workOffset + workSize / 3 * 2,
                                                 workSize / 3);
            }
            mergeTwoRuns(mode, left,
                           sortBuffer, workOffset, workSize / 3,
                           right,
                           sortBuffer, workOffset + workSize / 3,
                           workSize / 3,
                           mergedFile,
                           recordLength, keyLength, valueLength,
			   handler, progress, idEnd, config);
            // Both inputs are closed once merged and are not carried into the new list.
            left.close();
            right.close();
            if (mergedFile != mergedRun) {
                mergedFile.flush();
                sortedRuns.add(mergedFile);
            }
        }
        // With an odd number of runs from runsEnd on, the loop stops one short and the last run is
        // carried over unmerged.
        if (runStart == runs.size() - 1) {
            sortedRuns.add(runs.get(runs.size() - 1));
        }
        runs.clear();
        runs.addAll(sortedRuns);
        // Each pass roughly halves the runs after runsEnd, so the recursion ends.
        if (runs.size() - runsEnd > maxRunsAtOnce) {
            mergeRuns(runsEnd, maxRunsAtOnce, idEnd);
        }
    }

    /**
     * Re-adds every stored row once per mask, with the key fields chosen by the mask overwritten
     * by placeholders and the mask written at the end of the key and at the start of the payload;
     * it then runs finish again. A null swapOrder or an empty store does nothing. records is
     * counted once, before any row is added.
     */
    public void enumerateCombinations(Boolean swapOrder, boolean skipFirst,
					  byte v[], int idEnd)
	    throws SQLException {
	if (swapOrder == null) {
	    return;
	}
        int records = getRowCount();
        if (records <= 0) {
            return;
        }
        // placeholder bytes written into a field that is left out
        byte placeholders[][] = new byte[encryptedOffsets.length][];
        int f = 0;
        for (; f < placeholders.length; f++) {
            placeholders[f] = new byte[encryptedLengths[f]];
            // Placeholders for encoded fields start with a zero byte followed by all-ones bytes;
            // placeholders for other fields are all-ones bytes.
            if (encryptedFields != null && encryptedFields[f]) {
                placeholders[f][0] = 0;
                for (int i = 1; i < placeholders[f].length; i++) {
                    placeholders[f][i] = (byte) ~0;
                }
	    } else {
                for (int i = 0; i < placeholders[f].length; i++) {
                    placeholders[f][i] = (byte) ~0;
                }
	    }
	}
        // One mask bit per key field, rounded up to whole bytes: 3 fields need (3 + 7) / 8 = 1
        // byte and 9 fields need 2. The mask occupies the last keyBytes bytes of the key.
        int keyBytes = (placeholders.length + 7) / 8;
        int offset = keyLength - keyBytes;
        int masks[];
        byte maskBytes[][];
        masks = new int[placeholders.length];
        maskBytes = new byte[masks.length][keyBytes];
        // masks[f] has its lowest n - f bits set, where n is the field count, so with 3 fields f =
        // 2, 1, 0 give 1, 3 and 7. Bit n - 1 - k stands for field k.
        for (f = masks.length - 1; f >= 0; f--) {
            masks[f] = (1 << (placeholders.length - f)) - 1;
            IntBytes.writeInt(masks[f], maskBytes[f], 0,
                           keyBytes);
        }
        // v is not reset between masks, so each step keeps the placeholders already written and
        // replaces one more field: the rows added have the last field, then the last two, and so
        // on up to all fields replaced.
        for (int i = 0; i < records; i++) {
            readRecord(i, v);
            for (f = masks.length - 1; f >= 0; f--) {
                System.arraycopy(maskBytes[f], 0, v, offset, keyBytes);
                System.arraycopy(placeholders[f], 0, v, encryptedOffsets[f],
				 encryptedLengths[f]);
                System.arraycopy(maskBytes[f], 0, v,
                                 keyLength + valueLength, keyBytes);
                // handler.prepare is called on each row before it is added, with the payload
                // offset; nothing here tests the handler for null.
                handler.prepare(v, keyLength + valueLength, idEnd);
                addRecord(v, idEnd);
	    }
	}
	// Only Boolean.FALSE adds the remaining masks; Boolean.TRUE stops after the suffix masks
	// above.
	if (swapOrder == Boolean.FALSE) {
	    // remaining masks that are not of the form 2^k - 1
	    masks = new
                  int[(1 << placeholders.length) - 1 - placeholders.length];
	    maskBytes = new
                  byte[masks.length][keyBytes];
	    int p = 0;
	    // Counts j down from 2^n - 2 to 2 and keeps j when j + 1 is not a power of two, so with 3
	    // fields it keeps 6, 5, 4 and 2. The n + 1 excluded values, 0, 1, 3 and 7 here, leave
	    // exactly 2^n - 1 - n slots to fill.
	    for (int j = (1 << placeholders.length) - 2; j > 1; j--) {
		if (((j + 1) & j) != 0) {
		    masks[p] = j;
		    IntBytes.writeInt(masks[p],
					   maskBytes[p], 0, keyBytes);
		    p++;
		}
	    }
	    byte original[] = new byte[v.length];
	    // Each mask starts from a fresh copy of the row, so only the fields whose bit is set are
	    // replaced.
	    for (int i = 0; i < records; i++) {
                    readRecord(i, original);
                    // With skipFirst, byte 0 of every copy is set to all ones before masking.
                    if (skipFirst) {
			original[0] = (byte) ~0;
		    }
                    for (f = masks.length - 1; f >= 0; --f) {
                        System.arraycopy(original, 0, v, 0, v.length);
                        System.arraycopy(maskBytes[f], 0, v, offset,
					 keyBytes);
			for (int k = placeholders.length - 1; k >= 0; k--) {
	    		    // Field k is replaced when bit n - 1 - k is set; mask 6 with 3 fields replaces
	    		    // fields 0 and 1.
	    		    if ((masks[f] & (1 << (placeholders.length - 1 - k)))
                                    != 0) {
				System.arraycopy(placeholders[k], 0, v,
						 encryptedOffsets[k],
						 encryptedLengths[k]);
			    }
			}
                        System.arraycopy(maskBytes[f], 0, v,
                                         keyLength + valueLength, keyBytes);
                        handler.prepare(v, keyLength + valueLength, idEnd);
                        addRecord(v, idEnd);
		    }
		}
	}
	// With finished cleared, a spill in finish made while mergedRun is null goes into runs to be
	// merged instead of becoming mergedRun directly.
	finished = false;
        finish(idEnd);
    }

    /**
     * Completes the input: sorts the buffered records, and spills them when runs or mergedRun
     * already exist. It then merges until findMergeStart returns 0 and makes the single result the
     * readable mergedRun. When nothing was ever spilled, the sorted input area serves reads and no
     * run file is created.
     */
    public void finish(int idEnd) throws SQLException {
        if (bufferedBytes > 0) {
	    if (mergedRun == null && runs.size() <=0) {
		// no run files used
        sortBufferedRecords(idEnd);
	    } else {
                sortBufferedRecords(idEnd);
		spillBuffer();
            }
        }
	if (runs.size() == 0) {
	    finished = true;
	    return;
	}
        // merge till one left
        int runsEnd;
        // mergeRuns with maxRunsAtOnce 1 reduces everything from runsEnd on to one run, so the
        // pass that starts at 0 leaves at most one run.
        do {
            runsEnd = findMergeStart(runs);
            mergeRuns(runsEnd, 1, idEnd);
        } while (runsEnd != 0);
	// The last run becomes mergedRun and is rebound to the output area, leaving the work area free
	// for later copies and spills.
	if (mergedRun == null) {
	    mergedRun = (RunFile) runs.remove(0);
	    mergedRun.flush();
            mergedRun.setBuffer(mergeBuffer,
					      outputOffset, outputSize);
        } else if (runs.size() == 1) {
	    // append the remaining run to mergedRun
	    mergedRun.flush();
            mergedRun.setBuffer(mergeBuffer,
					      outputOffset, outputSize);
	    // The remaining run is appended to the end of mergedRun through copyStream, which borrows
	    // the work area, and is then closed.
	    RunFile spare = (RunFile) runs.remove(0);
	    copyStream(spare, 0, mergedRun,
		       mergedRun.length(),
		       spare.length(), sortBuffer,
		       workOffset, workSize);
	    spare.close();
        }
	finished = true;
    }

    /**
     * Sorts and compacts the input area. The compare length is the whole record only when the mode
     * is not 96 and there is no payload beyond key and value; otherwise only keys are compared,
     * and sortAndDedup picks the smallest value itself. An empty area passes last = -1, and
     * nothing is sorted.
     */
    private void sortBufferedRecords(int idEnd)
	    throws SQLException {
	quickSort(buffer,
		inputOffset, 0, bufferedBytes / recordLength - 1,
		recordBuffer, scratchOffset,
		((mode != 96) &&
		recordLength == keyLength + valueLength) ?
		recordLength : keyLength);
	bufferedBytes = sortAndDedup(buffer, inputOffset, bufferedBytes,
				    idEnd);
        progress.flush();
    }

    /**
     * Keeps the first rowCount rows and does nothing when there are no more rows than that. In the
     * input area only the byte count shrinks; with mergedRun, the kept prefix is copied into a new
     * RunFile bound to the output area, and the old file is closed.
     */
    public void truncate(int rowCount) throws SQLException {
	if (getRowCount() > rowCount) {
	    if (mergedRun == null) {
		bufferedBytes = rowCount * recordLength;
        } else {
                RunFile oldRun = mergedRun;
                mergedRun = new RunFile(config);
                mergedRun.setBuffer(mergeBuffer, outputOffset,
				    outputSize);
                copyStream(oldRun, 0, mergedRun,
			    0, rowCount * recordLength,
			    sortBuffer, workOffset, workSize);
                oldRun.close();
            }
        }
    }

    /**
     * Ignores an index out of range. The last row is dropped through truncate, which leaves the
     * cursor past the end. Other rows are shifted down in the input area, or the rows before and
     * after i are copied into a new mergedRun. Example: with 5 rows and i = 2, bytes 0 to 2 *
     * recordLength are copied, then 3 * recordLength to the end is written from 2 * recordLength.
     */
    public void removeRow(int i) throws SQLException {
	if (i < 0 || i >= getRowCount()) {
	    return;
	}
	if (i == getRowCount() - 1) {
	    truncate(getRowCount() - 1);
	    afterLast();
	    return;
	}
	if (mergedRun == null) {
	    System.arraycopy(buffer, inputOffset + (i + 1) * recordLength,
		       buffer, inputOffset + i * recordLength,
		       bufferedBytes - (i + 1) * recordLength);
		bufferedBytes -= recordLength;
	} else {
	RunFile oldRun = mergedRun;
	mergedRun = new RunFile(config);
	mergedRun.setBuffer(mergeBuffer, outputOffset,
			    outputSize);
	// Row 0 has nothing in front of it, so the first copy is skipped.
	if (i > 0) {
        copyStream(oldRun, 0, mergedRun,
		0, i * recordLength,
		sortBuffer, workOffset, workSize);
	}
        copyStream(oldRun,
                (i + 1) * recordLength, mergedRun,
		i * recordLength,
                oldRun.length() - (i + 1) * recordLength,
                sortBuffer, workOffset, workSize);
	oldRun.close();
	}
    }

    /**
     * Writes key into the first field slot, which starts at keyLength. A row out of range, or a
     * key whose length is not fieldOffsets[0], leaves the record unchanged.
     */
    public void updateKey(int row, byte key[]) throws SQLException {
	if (row < 0 || row >= getRowCount() ||
	    key.length != fieldOffsets[0]) {
	    return;
	}
	if (mergedRun == null) {
	    System.arraycopy(key, 0, buffer,
		       inputOffset + row * recordLength +
		       fieldOffsets[0], fieldLengths[0]);
	} else {
	    mergedRun.write(row * recordLength +
		       fieldOffsets[0], key, 0, key.length);
	}
    }

    /**
     *  copies count bytes of src from srcStart into dst at destOffset.
     *  The second half of the given buffer area is used as src's buffer,
     *  the first half as the transfer buffer.
     */
    private static void copyStream(RunFile src, long srcStart,
                                   RunFile dst, long destOffset,
                                   long count,
                                   byte buffer[], int offset, int length)
            throws SQLException {
        // src is flushed and given the second half of the area as its buffer; the first half, size
        // bytes, carries each chunk to dst.
        src.flush();
        src.setBuffer(buffer, offset + length / 2, length / 2);
        int size = length / 2;
        long end = srcStart + count;
        // Each pass reads from srcStart into the transfer half and clips the chunk to the bytes
        // still owed, then writes it at destOffset; a negative read ends the copy. Example: when
        // each read fills its chunk, a 6000-byte area gives size 3000, and 7000 bytes move as
        // 3000, 3000 and 1000.
        while (srcStart < end && count > 0) {
            int n = src.read(srcStart, buffer, offset, size);
            if (n < 0) {
                break;
            }
            if (n > count) {
                n = (int) count;
            }
            dst.write(destOffset, buffer, offset, n);
            destOffset += n;
            srcStart += size;
            count -= n;
        }
    }

    /**
     * Encodes one value into result at serializerOffset. With binary set, ValueCodec returns a
     * separate array that columnCodec stores; otherwise ValueCodec writes serializerLength bytes
     * in place. descending maps each unsigned byte b to 255 - b, which reverses unsigned byte
     * order: 0x00 becomes 0xFF and 0x80 becomes 0x7F.
     */
    public void encodeField(boolean binary, int jsType, boolean descending,
			    Object o, byte result[],
			    int serializerOffset, int serializerLength,
			    byte _field) throws SQLException {
	if (binary) {
            byte bytes[] = ValueCodec.encode(jsType, o, cipherKey);
	    // A null encoding is passed to the codec without inversion.
	    if (descending && bytes != null) {
                for (int i = 0; i < bytes.length; ++i) {
                    bytes[i] = (byte) (255 - bytes[i]);
                }
            }
            columnCodec.store(bytes, result, serializerOffset);
	} else {
            ValueCodec.encodeInto(jsType, o, result,
			    serializerOffset, serializerLength, _field,
			    cipherKey);
	    if (descending) {
		for (int i = 0; i < serializerLength; ++i) {
		    result[serializerOffset + i] =
			    (byte) (255 - result[serializerOffset + i]);
		}
	    }
	}
    }

    public void setField(byte v[], byte key[], int field) throws SQLException {
	ByteUtils.copyInto(v, key, fieldOffsets[field], fieldLengths[field]);
    }

    /**
     * Orders two records by key, and also by value when compLen equals recordLength. With no
     * encoded fields this is an unsigned comparison of compLen bytes. With one field the codec
     * compares that field alone. With several, fields are compared in order, encoded ones through
     * the codec and the others as unsigned bytes of their own length, and the first nonzero result
     * decides.
     */
    private final int compareRecords(byte bytes1[], int offset1, byte bytes2[],
                                     int offset2, int compLen)
                       throws SQLException {
        if (encryptedFields == null) {
            return compareBytes(bytes1, offset1, bytes2, offset2, compLen);
        } else if (encryptedFields.length == 1) {
            int n = columnCodec.compare(
                    bytes1, offset1 + encryptedOffsets[0],
                    bytes2, offset2 + encryptedOffsets[0]);
            if (n == 0 && compLen == recordLength) { // whole record: compare values too
                n = compareBytes(bytes1, offset1 + keyLength,
                                 bytes2, offset2 + keyLength, valueLength);
            }
            return n;
        } else {
            int n = 0;
            for (int field = 0; field < encryptedFields.length; field++) {
                if (encryptedFields[field]) {
                    n = columnCodec.compare(
                            bytes1, offset1 + encryptedOffsets[field],
                            bytes2, offset2 + encryptedOffsets[field]);
                } else {
                    n = compareBytes(bytes1, offset1 + encryptedOffsets[field],
                                     bytes2, offset2 + encryptedOffsets[field],
                                     encryptedLengths[field]);
                }
                if (n != 0) {
                    return n;
                }
            }
            if (n == 0 && compLen == recordLength) { // whole record: compare values too
                n = compareBytes(bytes1, offset1 + keyLength,
                                 bytes2, offset2 + keyLength, valueLength);
	    }
	    return n;
	}
    }

    /**
     * Offsets are byte positions, and both swapped records live in bytes1.
     */
    private final void swapRecords(byte bytes1[], int offset1,
				   int offset2, byte bytes2[], int offset3) {
        // bytes2 at offset3 is the temporary record
        System.arraycopy(bytes1, offset1, bytes2, offset3, recordLength);
	System.arraycopy(bytes1, offset2, bytes1, offset1, recordLength);
	System.arraycopy(bytes2, offset3, bytes1, offset2, recordLength);
    }

    private void quickSort(byte bytes[], int base, int first, int last,
                           byte buffer[], int offset2, int compLen)
            throws SQLException {
        // Ranges of four or more records are partitioned, and smaller ones go to insertionSort.
        // After medianOfThree the pivot at last - 1 stops the upward scan and the record at first
        // stops the downward one, so neither scan leaves the range. offset2 is the scratch record
        // and compLen the compare length.
        if (first + 3 <= last) {
            // moves the median of three to last - 1, where it serves as pivot
            medianOfThree(bytes, base, first, last,
			     buffer, offset2, compLen);
            // The record at last - 1 is never swapped during partitioning, because swaps only
            // happen while i < j <= last - 2, so this offset keeps pointing at the pivot.
            int pivot = base + (last - 1) * recordLength;
            // The scans start just inside both ends, since medianOfThree left a record no larger
            // than the pivot at first and one no smaller at last.
            int i = first;
            int j = last - 1;
            while (true) {
                while (compareRecords(bytes, base + (++i) * recordLength, bytes,
                                      pivot, compLen) < 0) {
                    ;
                }
                while (compareRecords(bytes, base + (--j) * recordLength, bytes,
                                      pivot, compLen) > 0) {
                    ;
                }
                // When the scans cross, i is the first record that is not smaller than the pivot,
                // and that is where the pivot belongs.
                if (i >= j) {
                    break; // out of loop
                } else {
                    swapRecords(bytes, base + i * recordLength,
				base + j * recordLength, buffer, offset2);
                }
            }
            swapRecords(bytes, base + i * recordLength,
                        // swap the pivot back
                        base + (last - 1) * recordLength, buffer, offset2);
            // The pivot at i is now final; the range above it runs up to and including last.
            quickSort(bytes, base, first, i - 1, buffer, offset2, compLen);
            quickSort(bytes, base, i + 1, last, buffer, offset2, compLen);
        } else {
            // An empty range, with last below first, does no work in insertionSort.
            insertionSort(bytes, base, first, last, buffer,
			    offset2, recordLength, compLen);
        }
    }

    private void medianOfThree(byte bytes[], int base, int first, int last,
			       byte buffer[], int offset2, int compLen)
            throws SQLException {
        // Example: first 0 and last 9 give mid 4; keys 7, 2, 5 at indexes 0, 4, 9 end as 2, 5, 7,
        // and the 5 then moves to index 8.
        int mid = (first + last) / 2;
        int firstRecord = base + first * recordLength;
        int lastRecord = base + last * recordLength;
        int midRecord = base + mid * recordLength;
	if (compareRecords(bytes, midRecord, bytes, firstRecord, compLen) < 0) {
	    swapRecords(bytes, firstRecord, midRecord, buffer, offset2);
        }
	if (compareRecords(bytes, lastRecord, bytes, firstRecord, compLen) < 0) {
	    swapRecords(bytes, firstRecord, lastRecord, buffer, offset2);
        }
	if (compareRecords(bytes, lastRecord, bytes, midRecord, compLen) < 0) {
	    swapRecords(bytes, midRecord, lastRecord, buffer, offset2);
        }
	swapRecords(bytes, midRecord, base + (last - 1) * recordLength,
		    buffer, offset2);
    }

/**
 * generic insertion sort
 */
    private void insertionSort(byte bytes[], int start, int first, int last,
                               byte buffer[], int offset2, int recordLen,
                               int compLen)
            throws SQLException {
        int j = 0;
        // Each record from first + 1 on is held in the scratch slot while larger records shift up
        // one place, and it is then dropped into the gap.
        for (int i = first + 1; i <= last; i++) {
            System.arraycopy(bytes, start + i * recordLen, buffer, offset2,
			     recordLen);
            j = i;
            while (j > first) {
                // Stopping at an equal record keeps records with equal compare bytes in their
                // original order.
                if (compareRecords(buffer, offset2,
                           bytes, start + (j - 1) * recordLen, compLen) >= 0) {
                    break;
                }
                System.arraycopy(bytes, start + (j - 1) * recordLen,
				bytes, start + j * recordLen, recordLen);
                j--;
            }
            System.arraycopy(buffer, offset2,
			     bytes, start + j * recordLen, recordLen);
        }
    }

    /*
     *      unsigned lexicographic comparison of len bytes
     */
    private static final int compareBytes(byte b1[], int offset1,
            byte b2[], int offset2, int len) {
        while (len-- != 0) {
            byte b1Value = b1[offset1++];
            byte b2Value = b2[offset2++];
            if (b1Value != b2Value) {
	        // Signed bytes are lifted to 0..255 before subtracting, so 0x80 ranks above 0x7F (128
	        // - 127 = 1). Callers use only the sign.
	        return (b1Value < 0 ? b1Value + 0x100 : b1Value) -
                      		(b2Value < 0 ? b2Value + 0x100 : b2Value);
                    }
        }
        return 0;
    }

/**
 * merges the sorted runs run1 and run2 into run3.
 *
 * @param mode 96 or 98 collapses records with equal keys as in
 * sortAndDedup, any other value keeps all records
 */
    private void mergeTwoRuns(int mode,
			      RunFile run1,
                                                         byte buffer1[],
                                                         int base1, int buffer1Size,
                                                         RunFile run2,
                                                         byte buffer2[],
                                                         int base2, int buffer2Size,
                                                         RunFile run3,
                                                         int recordLen,
                                                         int keyLength,
                                                         int valueLength,
                                                         RecordHandler handler,
                                                         Flusher progress,
							 int idEnd,
							 BufferConfig config)
            throws SQLException {
        // Positions are byte offsets into each run. end1 and end2 are the offsets of each run's
        // last record, so a run is exhausted once its position passes its end, and an empty run
        // has a negative end. destOffset starts at run3's length, so results are appended.
        long base1CurrEnd = 0;
        long end1 = run1.length() - recordLen;
        int end1Count = buffer1Size / recordLen;
	long base2CurrEnd = 0;
        long end2 = run2.length() - recordLen;
        int end2Count = buffer2Size / recordLen;
        long destOffset = run3.length();
	run1.seek(base1CurrEnd);
	// After seeking run1 to position p, the record is read from buffer1 at slot (p / recordLen)
	// modulo end1Count. Example: with 100 records per buffer, record index 250 is taken from slot
	// 50.
	int base1Start = base1 + (int) (base1CurrEnd / recordLen) % end1Count *
                         recordLen;
        run2.seek(base2CurrEnd);
	int base2Start = base2 + (int) (base2CurrEnd / recordLen) % end2Count *
                         recordLen;

	// no pending record / pending record is in run1 / pending record is in run2
	final int FIRST = 129;
	final int KEPT_IN_RUN1 = 53;
	final int KEPT_IN_RUN2 = 54;
	// state leaves FIRST only in mode 98 with a non-null handler, so the emit calls that depend on
	// it always have a handler.
	int state = FIRST;

        // Runs while both runs still have records; each step consumes at least one head record.
        while (base1CurrEnd <= end1 && base2CurrEnd <= end2) {
            int n = compareRecords(buffer1, base1Start, buffer2, base2Start,
                                   keyLength);
	    // Only keyLength bytes are compared here, so equal keys are found even when their values
	    // differ.
	    if (n == 0 && (mode == 96 || mode == 98)) {
                int valueOrder = compareBytes(buffer1, base1Start + keyLength,
                                     buffer2, base2Start + keyLength,
                                     valueLength);
                if (mode == 96) {
		    // equal keys: write only the record with the smaller value
		    if (valueOrder < 0) {
	                run3.write(destOffset, buffer1, base1Start,
				   recordLen);
                    } else {
	                run3.write(destOffset, buffer2, base2Start,
				   recordLen);
                    }
                    destOffset += recordLen;
                    base1CurrEnd += recordLen;
		    run1.seek(base1CurrEnd);
		    base1Start = base1 + (int) (base1CurrEnd / recordLen) %
				    end1Count * recordLen;
                    base2CurrEnd += recordLen;
		    run2.seek(base2CurrEnd);
		    base2Start = base2 + (int) (base2CurrEnd / recordLen) %
				    end2Count * recordLen;
		} else {
		    // Every payload with this key reaches the handler exactly once. On the first match
		    // both heads are fed, afterwards only the newly arrived head. state records which run
		    // holds the kept record: KEPT_IN_RUN1 for run1, KEPT_IN_RUN2 for run2.
		    if (handler != null) {
			if (state == FIRST) {
			    handler.reset();
			    handler.accumulate(buffer1, base1Start + keyLength +
				       valueLength, idEnd, cipherKey);
			    handler.accumulate(buffer2, base2Start + keyLength +
				       valueLength, idEnd, cipherKey);
			} else if (state == KEPT_IN_RUN1) {
                            handler.accumulate(buffer2, base2Start + keyLength +
                                       valueLength, idEnd, cipherKey);
                        } else {
                            handler.accumulate(buffer1, base1Start + keyLength +
                                       valueLength, idEnd, cipherKey);
                        }
                        if (valueOrder < 0) {
			    state = KEPT_IN_RUN1;
                        } else {
			    state = KEPT_IN_RUN2;
                        }
		    }
		    // keep the record with the smaller value, skip the other
		    if (valueOrder < 0) {
                        base2CurrEnd += recordLen;
		        run2.seek(base2CurrEnd);
		        base2Start = base2 + (int) (base2CurrEnd / recordLen) %
				    end2Count * recordLen;
		    } else {
                        base1CurrEnd += recordLen;
		        run1.seek(base1CurrEnd);
		        base1Start = base1 + (int) (base1CurrEnd / recordLen) %
				    end1Count * recordLen;
		    }
		}
	    } else {
		// A group ends only when its kept head is the one about to be written: n < 0 writes run1's
		// head and n > 0 writes run2's. emit puts the combined payload into that head just before
		// it is copied to run3, and a kept head on the other side waits.
		if (state != FIRST) {
		    if (n < 0) {
		        if (state == KEPT_IN_RUN1) {
                            handler.emit(buffer1, base1Start + keyLength +
                                       valueLength, idEnd, cipherKey, config);
		            state = FIRST;
                        }
		    } else if (state == KEPT_IN_RUN2) {
		        handler.emit(buffer2, base2Start + keyLength +
				   valueLength, idEnd, cipherKey, config);
			state = FIRST;
		    }
		}
                // Outside modes 96 and 98, equal keys fall back to value order, and ties take
                // run1's record first.
                if (n == 0) {
                    n = compareBytes(buffer1, base1Start + keyLength,
				    buffer2, base2Start + keyLength,
                                 valueLength);
                }
                if (n <= 0) {
                    run3.write(destOffset, buffer1, base1Start, recordLen);
                    destOffset += recordLen;
                    base1CurrEnd += recordLen;
		    run1.seek(base1CurrEnd);
		    base1Start = base1 + (int) (base1CurrEnd / recordLen) %
			     end1Count * recordLen;
                } else {
                    run3.write(destOffset, buffer2, base2Start, recordLen);
                    destOffset += recordLen;
                    base2CurrEnd += recordLen;
		    run2.seek(base2CurrEnd);
		    base2Start = base2 + (int) (base2CurrEnd / recordLen) %
			    end2Count * recordLen;
                }
	    }
            progress.flush();
        }
	// A group still open when either run runs out is emitted into its kept head before the
	// remaining records are copied.
	if (state == KEPT_IN_RUN1) {
	    handler.emit(buffer1, base1Start + keyLength +
		       valueLength, idEnd, cipherKey, config);
	}
        else if (state == KEPT_IN_RUN2) {
	    handler.emit(buffer2, base2Start + keyLength +
		       valueLength, idEnd, cipherKey, config);
	}
        // At most one of the two tail loops has records left, because the main loop stops as soon
        // as one run passes its end; that run's rest is copied unchanged.
        while (base1CurrEnd <= end1) {
            run1.seek(base1CurrEnd);
	    run3.write(destOffset, buffer1, 
		     base1 + (int) (base1CurrEnd / recordLen) % end1Count *
		     recordLen, recordLen);
            base1CurrEnd += recordLen;
            destOffset += recordLen;
        }
        progress.flush();
        while (base2CurrEnd <= end2) {
            run2.seek(base2CurrEnd);
	    run3.write(destOffset, buffer2, 
		     base2 + (int) (base2CurrEnd / recordLen) % end2Count *
		     recordLen, recordLen);
            base2CurrEnd += recordLen;
            destOffset += recordLen;
        }
        progress.flush();
    }

    /**
     * Reads everything after the key of row, meaning value and payload, into value from index 0.
     */
    public void readPayload(int row, byte value[]) throws SQLException {
	readBytes(row, keyLength, value, 0, recordLength - keyLength);
    }

    /**
     * Loads the record at the cursor into the scratch slot. It copies handler.dataLength payload
     * bytes out when payloadBuffer is given, and passes the payload to handler.load. With no
     * handler, nothing is read. The cursor must be on a row.
     */
    public void readThroughHandler(byte payloadBuffer[], int handlerOffset, int idEnd)
            throws SQLException {
	if (handler != null) {
	    readBytes(currentRow, 0, recordBuffer, scratchOffset, recordLength);
            if (payloadBuffer != null) {
                System.arraycopy(recordBuffer,
                       scratchOffset + keyLength + valueLength,
                       payloadBuffer, handlerOffset,
                       handler.dataLength);
            }
            handler.load(recordBuffer, scratchOffset + keyLength +
		       valueLength, idEnd, cipherKey);
        }
    }

    protected int getCursor() {
        return currentRow;
    }

    /**
     * Zero-based row at the cursor: -1 before the first row and getRowCount() after the last;
     * moveCursor clamps it to one of these when it leaves the rows.
     */
    private transient int currentRow;

    public void beforeFirst() {
	currentRow = -1;
    }

    public void afterLast() throws SQLException {
	currentRow = getRowCount();
    }

    /**
     * One-based, so 0 means the cursor is before the first row.
     */
    public int getPosition() throws SQLException {
	return currentRow + 1;
    }

    /**
     * Moves by a signed offset and reports whether the cursor is on a row. Example: with 3 rows,
     * an offset of 5 from row 1 gives 6, which is clamped to 3 and returns false.
     */
    public boolean moveCursor(int offset) throws SQLException {
	currentRow += offset;
	if (currentRow >= 0 && currentRow < getRowCount()) {
	    return true;
	} else {
	    if (currentRow < 0) {
		currentRow = -1;
            } else {
		currentRow = getRowCount();
            }
            return false;
        }
    }

    public void readRecord(int row, byte v[]) throws SQLException {
	readBytes(row, 0, v, 0, recordLength);
    }

    /**
     * Reads the key of row into v and returns how many bytes of v are valid. With no encoded
     * fields that is keyLength; with one, the key is decoded in place over itself. With several,
     * each field is decoded or copied from a separate copy of the key, so the result can differ
     * from keyLength.
     */
    public int readRecordFields(int row, byte v[])
            throws SQLException {
	if (encryptedFields == null) {
            readKey(row, v, 0);
            return keyLength;
        } else if (encryptedFields.length == 1) {
            readKey(row, v, 0);
            return columnCodec.decode(v, 0, v, 0);
        } else {
            // decodes the encoded fields and copies the others as they are
            byte encrypted[] = new byte[keyLength];
            readKey(row, encrypted, 0);
            int offset = 0, serializationOffset = 0;
            // offset walks the stored field widths, and serializationOffset walks the output,
            // growing by whatever each decode returns.
            for (int f = 0; f < encryptedFields.length; f++) {
                if (encryptedFields[f]) {
                    serializationOffset +=
                        columnCodec.decode(encrypted, offset, v,
                                                serializationOffset);
            } else {
                    System.arraycopy(encrypted, offset, v, serializationOffset,
				     encryptedLengths[f]);
		    serializationOffset += encryptedLengths[f];
                }
                offset += encryptedLengths[f];
            }
            return serializationOffset;
        }
    }

    /**
     * Writes v through IntBytes.writeInt into the field's fieldLengths[field] bytes, starting at
     * its offset in primaryKey.
     */
    public void setIntField(int v, byte primaryKey[], int field)
            throws SQLException {
        IntBytes.writeInt(v, primaryKey, fieldOffsets[field],
                       fieldLengths[field]);
    }

    /**
     * Like readThroughHandler, but it hands the cursor row's payload to handler.accumulate, as
     * sortAndDedup does for each member of a key group.
     */
    public void visitRecord(byte payloadBuffer[], int handlerOffset, int idEnd)
            throws SQLException {
	if (handler != null) {
	readBytes(currentRow, 0, recordBuffer, scratchOffset, recordLength);
            if (payloadBuffer != null) {
                System.arraycopy(recordBuffer,
		       scratchOffset + keyLength + valueLength,
                       payloadBuffer, handlerOffset,
                       handler.dataLength);
            }
	    handler.accumulate(recordBuffer, scratchOffset + keyLength +
		       valueLength, idEnd, cipherKey);
        }
    }

    public void readKey(int row, byte v[], int startOffset) throws SQLException {
	readBytes(row, 0, v, startOffset, keyLength);
    }

    /**
     * Same as readPayload, but writes into value from startOffset.
     */
    public void readPayloadAt(int row, byte value[], int startOffset) throws SQLException {
	readBytes(row,
                keyLength, value, startOffset, recordLength - keyLength);
    }

    /**
     * Builds a record in the scratch slot, cleared apart from primaryKey in the first field, and
     * appends it through appendRecord.
     */
    public void appendWithKey(byte primaryKey[], int idEnd) throws SQLException {
	ByteUtils.clear(recordBuffer, scratchOffset, recordLength);
	ByteUtils.copyInto(primaryKey, recordBuffer,
                        scratchOffset + fieldOffsets[0], fieldLengths[0]);
	appendRecord(recordBuffer, scratchOffset, idEnd);
    }

    /**
     * returns a copy of a field of the current record
     */

    public byte[] getField(int field) throws SQLException {
	// The cursor row is loaded into the scratch slot first, so the cursor must be on a row.
	readBytes(currentRow, 0, recordBuffer, scratchOffset, recordLength);
	return ByteUtils.subBytes(recordBuffer,
			     scratchOffset + fieldOffsets[field],
			     fieldLengths[field]);
    }

    /**
     * Appends v from index 0; appendRecord decides whether this sorts, spills or merges.
     */
    public void addRecord(byte v[], int idEnd) throws SQLException {
	appendRecord(v, 0, idEnd);
    }

    /**
     * Reads length bytes from start bytes into row, from the input area or from mergedRun.
     * Example: row 3 with recordLength 40 and start 8 begins at byte 128. It returns length for
     * the input area, or whatever mergedRun.read returns.
     */
    private int readBytes(int row, int start, byte target[],
    		    int offset, int length) throws SQLException {
	if (mergedRun == null) {
	    System.arraycopy(buffer, inputOffset + row * recordLength
		       + start,
		       target, offset, length);
	    return length;
	} else {
	    return mergedRun.read(row * recordLength +
		       start, target, offset, length);
	}
    }

    /**
     * Before finish, a full input area is sorted and compacted, and more than 16 runs trigger a
     * partial merge. After finish, records are added unsorted: to the input area while mergedRun
     * is null, otherwise to the end of mergedRun, with a spill first when the input area is full.
     */
    private void appendRecord(byte v[], int bufferOffset, int idEnd) throws SQLException {
	if (finished) {
            if (bufferedBytes + recordLength > inputCapacity) {
                spillBuffer();
	    }
	    if (mergedRun == null) {
		System.arraycopy(v, bufferOffset, buffer,
			   inputOffset + bufferedBytes, recordLength);
            bufferedBytes += recordLength;
        } else {
            mergedRun.write(mergedRun.length(), v, bufferOffset,
                                            recordLength);
    }
        } else {
	    // when the buffer is full, sort it and spill it if still more than half full
	    if (bufferedBytes + recordLength > inputCapacity) {
                sortBufferedRecords(idEnd);
		// Compaction may free enough room to skip the spill. Example: a capacity of 100 records
		// that collapses to 40 leaves 40 + 1 at or under the half mark of 50, so the record is
		// simply appended.
		if (bufferedBytes + recordLength > inputCapacity / 2) {
		    spillBuffer();
		    // The runs from findMergeStart onward are merged into one.
		    if (runs.size() > 16) {
			mergeRuns(findMergeStart(runs), 1, idEnd);
		    }
                }
            }
            System.arraycopy(v, bufferOffset, buffer,
		   inputOffset + bufferedBytes, recordLength);
	    bufferedBytes += recordLength;
        }
    }

    /**
     * writes the buffered records to a new run file, or appends them to
     * mergedRun when it exists.
     */

    private void spillBuffer() throws SQLException {
	// A new run is given the whole work area as its buffer.
	if (mergedRun == null) {
	    RunFile run = new RunFile(config);
            run.setBuffer(sortBuffer, workOffset, workSize);
            run.write(run.length(), buffer, inputOffset, bufferedBytes);
	    run.flush();
	    if (finished) {
		mergedRun = run;
    } else {
		runs.add(run);
            }
        } else {
        mergedRun.write(mergedRun.length(), buffer, inputOffset, bufferedBytes);
        }
	// The input area is empty after every spill.
	bufferedBytes = 0;
    }

    /**
     * Calls close when the object is finalized, releasing the run files and the codec.
     */
    protected void finalize() {
	close();
    }

    /**
     * Closes the remaining runs, mergedRun and the codec, and drops the shared buffer references.
     * Each part is set to null afterwards, so a second call does nothing.
     */
    public void close() {
	if (runs != null) {
            for (int i = 0; i < runs.size(); i++) {
                ((RunFile) runs.get(i)).close();
            }
            runs = null;
            config = null;
			recordBuffer = null;
			mergeBuffer = null;
			sortBuffer = null;
			buffer = null;
        }
        if (mergedRun != null) {
        mergedRun.close();
		mergedRun = null;
	}
	if (columnCodec != null) {
	    columnCodec.close();
	    columnCodec = null;
	}
    }

}
