package com.valsalia.sql.excel;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

import com.valsalia.concurrent.BufferAdapter;
import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ByteRangeMap;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.FileImpl;
import com.valsalia.concurrent.FtpFile;
import com.valsalia.concurrent.Handle;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;

/**
 * Class providing read-write access to Microsoft Excel workbooks.
 */
class XlsFile extends AbstractSheetSource {

    protected static final byte oleSignature[] = {
            (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1
    };

    /**
     * Sector size.
     */
    private int sectorSize = 0x200;

    /**
     * Small sector size.
     */
    private int miniSectorSize = 0x40;

    /**
     * Minimal stream size. Streams with smaller size will be placed in the root entry, otherwise
     * will be stored in own sectors.
     */
    private int miniStreamCutoff = 0x1000;

    /**
     * Big sector allocation chain (FAT).
     */
    private int[] sectorChain;

    /**
     * Mini sector allocation chain. These sectors are allocated inside of ROOT Entry
     */
    private int[] miniSectorChain;

    /**
     * Directory entries.
     */
    private ObjectArrayList directory;

    /**
     * ROOT entry.
     */
    private DirectoryEntry rootEntry;

    /**
     * Main document stream entry.
     */
    private DirectoryEntry workbookEntry;

    /**
     * Biff writer.
     */
    private BiffWorkbook writer;

    /**
     * Original file stream.
     */
    private Handle stream;

    /**
     * Workbook buffer for output.
     */
    private ByteArrayBuffer outputBuffer;

    private static final int DEFAULT_INDEX_SIZE = 8;

    /**
     * Count of header FAT entries.
     */
    private static final int HEADER_FAT_COUNT = 109;

    /**
     * Size of directory entry.
     */
    private static final int DIR_ENTRY_SIZE = 128;

    /**
     * Sector numbers.
     */
    private static final int FREE_SECTOR = -1;
    private static final int END_OF_CHAIN = -2;
    private static final int UNUSED_SECTOR = -3;
    private static final int FAT_SECTOR = -4;

    private boolean modified = false;

    private DirectoryEntry getEntry(int index) {
        if (index < 0 || index >= directory.size())
            return null;

        return (DirectoryEntry) directory.get(index);
    }

    private int findEntryByName(String name) {
        return findEntryFrom(name, rootEntry);
    }

    private int findEntryFrom(String name, DirectoryEntry start) {
        int childIdx = -1;
        if (start != null)
            childIdx = start.child;

        if (childIdx >= 0) {
            DirectoryEntry childEntry = getEntry(childIdx);
            if (childEntry != null) {
                if (childEntry.name.equalsIgnoreCase(name))
                    return childIdx;

                // Walk the left sibling links first
                DirectoryEntry sibling = childEntry;
                int i = directory.size();
                int siblingIndex;
                while ((siblingIndex = sibling.leftSibling) != -1) {
                    sibling = getEntry(siblingIndex);
                    i--;
                    if (sibling == null || i < 0)
                        break;

                    if (sibling.name.equalsIgnoreCase(name))
                        return siblingIndex;
                }

                // Then to the right
                sibling = childEntry;
                i = directory.size();
                while ((siblingIndex = sibling.rightSibling) != -1) {
                    sibling = getEntry(siblingIndex);
                    i--;
                    if (sibling == null || i < 0)
                        break;

                    if (sibling.name.equalsIgnoreCase(name))
                        return siblingIndex;
                }
            }
        }

        // Plain search
        for (int i = 0; i < directory.size(); i++) {
            DirectoryEntry entry = (DirectoryEntry) directory.get(i);
            if (entry.name.equalsIgnoreCase(name))
                return i;
        }

        return -1;
    }

    protected synchronized boolean hasSheet(int index) throws SQLException {
        if (stream != null)
            return stream.setLock(index);

        return false;
    }

    private synchronized ByteRangeMap getEntryData(DirectoryEntry entry) throws SQLException {
        if (entry.stream == null) {
            entry.stream = new ByteRangeMap();

            if (stream != null) {
                if (entry == rootEntry || entry.streamSize >= miniStreamCutoff) {
                    loadSectorChain(entry.stream, stream, entry.startSector, sectorChain);
                } else {
                    loadMiniSectorChain(entry.stream, entry.startSector);
                }
            }
        }

        return entry.stream;
    }

    protected synchronized int readEntryBytes(int offset, byte[] buf, int pos, int len,
            ByteRangeMap map) throws SQLException {
        if (map == workbookEntry.stream && outputBuffer != null) {
            int ret = -1;
            if (map.size() > offset) {
                ret = len;
                if (map.size() < offset + len) {
                    ret = map.size() - offset;
                }

                ByteUtils.copy(outputBuffer.toByteArray(), offset, buf, pos, ret);
            }

            return ret;
        }

        if (stream != null) {
            return map.readInto(offset, buf, pos, len, stream);
        }

        return -1;
    }

    /**
     * Closes the file stream and drops cached data.
     * 
     * @exception SQLException if io error occurs on stream.
     */
    protected void close() throws SQLException {
        if (stream != null) {
            try {
                stream.close();
            } finally {
                stream = null;
            }
        }

        if (outputBuffer != null) {
            try {
                outputBuffer.reset();
            } finally {
                outputBuffer = null;
            }
        }

        writer = null;
    }

    /**
     * Checks whether the specified file starts with the OLE signature.
     */
    protected static final boolean isExcelFile(ConnectionInfo conn, BufferConfig config) {
        Handle handle = null;
        try {
            handle = FileAccess.open(conn, 6, 4096, config);

            // Read OLE Header
            byte[] headerBytes = new byte[512];
            int headerBytesLength = handle.readRange(0L, headerBytes, 0, headerBytes.length);
            if (headerBytesLength == 512) {
                // Check OLE Signature
                if (ByteUtils.compareRegion(oleSignature, headerBytes, 0, 8) == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (handle != null) {
                try {
                    handle.close();
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    /**
     * Opens an existing OLE compound document.
     * 
     * @param conn
     * @param stream
     * @param config
     * @exception SQLException if the document is invalid or corrupted.
     */
    protected XlsFile(ConnectionInfo conn, Handle stream, BufferConfig config)
            throws SQLException {
        super(conn, config);

        // Read the header
        this.stream = stream;
        byte[] header = new byte[sectorSize];
        if (this.stream.readRange(0L, header, 0, header.length) != 512) {
            throw SQLState.SQLException("An invalid Excel XLS file", 786689);
        }

        // Read OLE signature and check integrity
        if (ByteUtils.compareRegion(oleSignature, header, 0, 8) != 0) {
            throw SQLState.SQLException("An invalid (or older version) Excel XLS file",
                    786689);
        }

        int sectorShift = IntBytes.readInt(header, 30, 2);
        int miniSectorShift = IntBytes.readInt(header, 32, 2);
        if (sectorShift < 9 || sectorShift > 30 || miniSectorShift < 0
                || miniSectorShift > sectorShift) {
            throw SQLState.SQLException("A corrupted data", 139264);
        }
        this.sectorSize = 1 << sectorShift;
        this.miniSectorSize = 1 << miniSectorShift;

        int FATSectorCount = IntBytes.readInt(header, 44, 4);
        if (FATSectorCount < 0
                || (long) FATSectorCount * sectorSize > Math.min(this.stream.length(),
                        Integer.MAX_VALUE)) {
            throw SQLState.SQLException("A corrupted data", 139264);
        }
        int directoryStartSector = IntBytes.readInt(header, 48, 4);
        this.miniStreamCutoff = IntBytes.readInt(header, 56, 4);
        int SFATStartSector = IntBytes.readInt(header, 60, 4);
        int SFATSectorCount = IntBytes.readInt(header, 64, 4);
        int DIFATStartSector = IntBytes.readInt(header, 68, 4);
        int DIFATSectorCount = IntBytes.readInt(header, 72, 4);
        int headerFATItems = HEADER_FAT_COUNT;

        // Offset 76: DIFAT
        // 109 4-byte sector numbers
        if (FATSectorCount < headerFATItems)
            headerFATItems = FATSectorCount;

        int[] FATSectors = new int[FATSectorCount];
        int headerIndex = 0;
        int headerOffset = 76;
        byte[] intBytes = new byte[4];

        // Starting with the 76th byte of the header, read header FAT entries.
        while (headerIndex < headerFATItems) {
            FATSectors[headerIndex++] = IntBytes.readInt(header, headerOffset, 4);
            headerOffset += 4;
        }

        // Read additional FAT sectors from DIFAT
        int position = 0;
        for (int sector = 0; sector < DIFATSectorCount; sector++) {
            if (headerIndex >= FATSectorCount)
                break;

            // Read max 127 FAT sector numbers from the current DIFAT Sector
            int toRead = sectorSize / 4 - 1;
            if (FATSectorCount - headerIndex < toRead)
                toRead = FATSectorCount - headerIndex;

            // Read 4-byte FAT sector numbers
            checkSectorPosition(this.stream, DIFATStartSector);
            position = sectorOffset(DIFATStartSector);
            for (int i = 0; i < toRead; i++) {
                this.stream.readRange(position, intBytes, 0, 4);
                FATSectors[headerIndex++] = IntBytes.readInt(intBytes, 0, 4);
                position += 4;
            }

            // Read the next DIFAT Sector number at the end
            // of this DIFAT Sector.
            if (headerIndex < FATSectorCount) {
                this.stream.readRange(position, intBytes, 0, 4);
                DIFATStartSector = IntBytes.readInt(intBytes, 0, 4);
            }
        }

        // Read FAT itself
        this.sectorChain = new int[FATSectorCount * sectorSize / 4];
        int sectorId = 0;
        for (int fatEntry = 0; fatEntry < FATSectorCount; fatEntry++) {
            if (FATSectors[fatEntry] >= 0) {
                checkSectorPosition(this.stream, FATSectors[fatEntry]);
                position = sectorOffset(FATSectors[fatEntry]);
                for (int i = 0; i < sectorSize / 4; i++) {
                    this.stream.readRange(position, intBytes, 0, 4);
                    int currentSector = IntBytes.readInt(intBytes, 0, 4);
                    if (currentSector == sectorId)
                        throw SQLState.SQLException("A corrupted data",
                                139264);
                    this.sectorChain[sectorId++] = currentSector;
                    position += 4;
                }
            }
        }

        // Read a chain of SFAT sectors
        // Big sectors, not mini ones!
        IntList minifatChain = new IntList(sectorSize / 4);
        if (SFATStartSector != FREE_SECTOR) {
            int currentMisector = SFATStartSector;
            int visited = 0;
            while (currentMisector != END_OF_CHAIN) {
                checkChainStep(this.stream, sectorChain, currentMisector, ++visited);
                int position2 = sectorOffset(currentMisector);
                for (int i = 0; i < sectorSize / 4; i++) {
                    this.stream.readRange(position2, intBytes, 0, 4);
                    int miniSector = IntBytes.readInt(intBytes, 0, 4);
                    if (miniSector == minifatChain.size())
                        throw SQLState.SQLException("A corrupted data",
                                139264);
                    minifatChain.add(miniSector);
                    position2 += 4;
                }
                currentMisector = sectorChain[currentMisector];
            }
        }

        this.miniSectorChain = minifatChain.toArray();

        // Read the directory stream
        ByteArrayBuffer directoryContainer = readSectorChain(this.stream, directoryStartSector,
                this.sectorChain);
        this.directory = new ObjectArrayList();
        this.rootEntry = null;

        workbookEntry = null;
        for (position = 0; position < directoryContainer.size(); position += DIR_ENTRY_SIZE) {
            DirectoryEntry curDirEntry = new DirectoryEntry(directoryContainer, position);
            if (curDirEntry.name.length() == 0) {
                if (curDirEntry.entryType == 5)
                    curDirEntry.name = "Root Entry";
                else if (curDirEntry.streamSize != 0)
                    throw SQLState.SQLException(
                            "An non-empty directory entry hasn't associated name.",
                            139264);
            }

            this.directory.add(curDirEntry);

            if (rootEntry == null && curDirEntry.entryType == 5
                    || curDirEntry.name.equalsIgnoreCase("Root Entry")) {
                rootEntry = curDirEntry;
            }
        }

        workbookEntry = getEntry(findEntryByName("Workbook"));

        if (workbookEntry == null) {
            workbookEntry = getEntry(findEntryByName("Book"));

            if (workbookEntry == null) {
                StringBuffer log = new StringBuffer();
                for (int i = 0; i < directory.size(); i++) {
                    DirectoryEntry entry = (DirectoryEntry) directory.get(i);
                    if (i > 0)
                        log.append(",");
                    log.append(entry.name);
                }
                throw SQLState.SQLException("Failed to find work book for "
                        + this.stream.toString() + " in " + log, 139264);
            }
            workbookEntry.name = "Workbook";
        }

        if (rootEntry == null) {
            throw SQLState.SQLException("Failed to find work book.", 139264);
        }

        ensureSpecialEntries();

        this.writer = new BiffWorkbook(this);
        this.writer.readWorkbook(this, getEntryData(workbookEntry));
    }

    /**
     * Correcting of the system entries.
     * 
     * @throws SQLException
     */
    private void ensureSpecialEntries() throws SQLException {
        for (int i = 0; i < DirectoryEntry.ENTRY_NAMES.length; ++i) {
            int foundIdx = findEntryByName(DirectoryEntry.ENTRY_NAMES[i]);
            if (foundIdx != i) {
                // Synchronize sibling and child indexes
                for (int j = 0; j < directory.size(); ++j) {
                    DirectoryEntry synched = (DirectoryEntry) directory.get(j);

                    synched.leftSibling = shiftIndex(synched.leftSibling, foundIdx, i);
                    synched.rightSibling = shiftIndex(synched.rightSibling, foundIdx, i);
                    synched.child = shiftIndex(synched.child, foundIdx, i);
                }
                // Take the found entry out, or create a default one
                DirectoryEntry newSys = null;
                if (foundIdx >= 0) {
                    newSys = (DirectoryEntry) directory.removeAt(foundIdx);
                } else {
                    switch (i) {
                    case 0: {
                        newSys = new DirectoryEntry(END_OF_CHAIN, "Root Entry", (byte) 5,
                                (byte) 0);
                        newSys.child = 1;
                        break;
                    }
                    case 1: {
                        newSys = new DirectoryEntry(0, "Workbook", (byte) 2, (byte) 0);
                        newSys.leftSibling = 3;
                        break;
                    }
                    case 2: {
                        newSys = new DirectoryEntry(8, "\u0005SummaryInformation", (byte) 2,
                                (byte) 0);
                        newSys.leftSibling = 1;
                        newSys.rightSibling = 3;
                        break;
                    }
                    case 3: {
                        newSys = new DirectoryEntry(16, "\u0005DocumentSummaryInformation",
                                (byte) 2, (byte) 0);
                        break;
                    }
                    default: {
                        throw SQLState.SQLException("Failed to find entry "
                                + DirectoryEntry.ENTRY_NAMES[i], 139264);
                    }
                    }
                }

                directory.insert(i, newSys);
            }
        }
    }

    private int shiftIndex(int idx, int exIdx, int newIdx) {
        if (idx >= 0) {
            // the moved entry itself, then the entries it passes or that a new entry pushes on
            if (idx == exIdx)
                idx = newIdx;
            else if (idx >= newIdx && (idx < exIdx || exIdx < 0 && idx < directory.size()) && exIdx != newIdx) {
                if (exIdx > newIdx || exIdx < 0)
                    idx += 1;
                else
                    idx -= 1;
            }
        }

        return idx;
    }

    /**
     * Creates a new empty workbook.
     * 
     * @param conn
     * @param mode
     * @param config
     * @throws SQLException
     */
    protected XlsFile(ConnectionInfo conn, int mode, BufferConfig config) throws SQLException {
        super(conn, config);

        this.directory = new ObjectArrayList();
        this.rootEntry = null;
        this.workbookEntry = null;

        ensureSpecialEntries();

        rootEntry = getEntry(findEntryByName("Root Entry"));
        workbookEntry = getEntry(findEntryByName("Workbook"));

        // Create the Biff writer
        this.writer = new BiffWorkbook(this);
        this.writer.initialize(mode);
    }

    /**
     * Returns sector offset in the file.
     */
    private final int sectorOffset(int sectorNumber) {
        return (sectorNumber + 1) * sectorSize;
    }

    /**
     * Ensures that the specified sector lies completely inside of the file.
     */
    private void checkSectorPosition(Handle handle, int sector) throws SQLException {
        if (sector < 0 || ((long) sector + 2) * sectorSize > handle.length()) {
            throw SQLState.SQLException("A corrupted data", 139264);
        }
    }

    /**
     * Ensures that the next step of a big sector chain is inside of the chain and the file.
     */
    private void checkChainStep(Handle handle, int[] chain, int sector, int visited)
            throws SQLException {
        if (sector >= chain.length || visited > chain.length
                || (long) visited * sectorSize > handle.length()) {
            throw SQLState.SQLException("A corrupted data", 139264);
        }
        checkSectorPosition(handle, sector);
    }

    /**
     * Ensures that the next step of a mini sector chain is inside of the chain.
     */
    private void checkMiniChainStep(int sector, int visited) throws SQLException {
        if (sector < 0 || sector >= miniSectorChain.length || visited > miniSectorChain.length) {
            throw SQLState.SQLException("A corrupted data", 139264);
        }
    }

    /**
     * Reads stream from big and mini sector chains using pre-fetched file handle.
     */
    protected ByteArrayBuffer readEntryStream(DirectoryEntry entry, Handle handle)
            throws SQLException {
        if (entry == rootEntry || entry.streamSize >= miniStreamCutoff) {
            return readSectorChain(handle, entry.startSector, sectorChain);
        } else {
            return readMiniSectorChain(handle, entry.startSector);
        }
    }

    /**
     * Reads big sector chain into memory.
     */
    private final ByteArrayBuffer readSectorChain(Handle handle, int sector, int[] sectorChain)
            throws SQLException {
        ByteArrayBuffer buf = new ByteArrayBuffer(sectorSize);
        byte[] bytes = new byte[sectorSize];

        int secId = sector;
        int visited = 0;
        while (secId != END_OF_CHAIN) {
            checkChainStep(handle, sectorChain, secId, ++visited);
            int bytesRead = handle.readRange(sectorOffset(secId), bytes, 0, bytes.length);
            if (bytesRead != sectorSize) {
                throw SQLState.SQLException("A corrupted data", 139264);
            }
            buf.write(bytes);
            secId = sectorChain[secId];
        }

        return buf;
    }

    /**
     * Reads a small sector chain into memory.
     */
    private ByteArrayBuffer readMiniSectorChain(Handle handle, int minisectorStart)
            throws SQLException {
        // Read small sectors root
        ByteArrayBuffer smallsectorRoot = readSectorChain(handle, rootEntry.startSector,
                this.sectorChain);

        // Create the new minisector storage
        ByteArrayBuffer buf = new ByteArrayBuffer(sectorSize);

        // Read the minisector chain
        int chainId = minisectorStart;
        int visited = 0;
        while (chainId != END_OF_CHAIN) {
            checkMiniChainStep(chainId, ++visited);
            buf.appendFrom(smallsectorRoot, chainId * this.miniSectorSize, this.miniSectorSize);
            chainId = this.miniSectorChain[chainId];
        }

        return buf;
    }

    /**
     * Fills map from the specified big sector chain.
     */
    private final void loadSectorChain(ByteRangeMap map, Handle stream, int start, int[] chain)
            throws SQLException {
        int sector = start;
        int visited = 0;
        while (sector != END_OF_CHAIN) {
            checkChainStep(stream, chain, sector, ++visited);
            long offset = sectorOffset(sector);
            if (stream.length() < (offset + sectorSize)) {
                throw SQLState.SQLException("A corrupted data", 139264);
            }

            map.addRange(offset, sectorSize);
            sector = chain[sector];
        }
    }

    /**
     * Fills map from the specified small sector chain.
     */
    private void loadMiniSectorChain(ByteRangeMap map, int start) throws SQLException {
        ByteRangeMap rootMap = getEntryData(rootEntry);

        int sector = start;
        int visited = 0;
        while (sector != END_OF_CHAIN) {
            checkMiniChainStep(sector, ++visited);
            map.copyRangesFrom(rootMap, sector * miniSectorSize, miniSectorSize);
            sector = miniSectorChain[sector];
        }
    }

    /**
     * Returns count of sectors required to store specified number of bytes.
     */
    private int sectorCount(int bytes) {
        int count = bytes / sectorSize;
        if ((bytes % sectorSize) > 0)
            count++;

        return count;
    }

    /**
     * Returns count of mini sectors required to store specified number of bytes.
     */
    private int miniSectorCount(int bytes) {
        int count = bytes / miniSectorSize;
        if ((bytes % miniSectorSize) > 0)
            count++;

        return count;
    }

    /**
     * Marks this xls file as modified.
     */
    protected final void markModified() {
        this.modified = true;
    }

    /**
     * Flushes all cached data to disk.
     * 
     * @param conn target file
     * @exception SQLException if a database access error occurs
     */
    protected void attach(ConnectionInfo conn) throws SQLException {
        Handle tempHandle = null;
        ConnectionInfo temp = null;

        // No open file, or another target: write the whole document there
        if (stream == null || !connection.equals(conn)) {

            tempHandle = FileAccess.open(conn, 0, 4096, new BufferConfig(0, null, null, null));
            try {
                this.writeDocument(tempHandle);
            } finally {
                tempHandle.close();
                tempHandle = null;
            }
        }

        // Do we have any changes in the file?
        else if (this.modified) {
            this.modified = false;

            // First of all, create a new temporary file to dump
            // the workbook content
            // in order not to ruin the original file

            if (conn instanceof FtpFile) {
                ByteArrayBuffer buf = new ByteArrayBuffer(32 * 1024);
                FileImpl tempBuff = new FileImpl(conn.getFullPath(), null, new BufferAdapter(buf), 0);

                try {
                    this.writeDocument(tempBuff);
                    stream.setLock(1);

                    stream.seekTo(0L);
                    stream.writeRange(0L, buf.toByteArray(), 0, buf.size());
                    stream.setLength(buf.size());

                    stream.flushHeader(3);
                } finally {
                    tempBuff.close();
                    tempBuff = null;
                }
            } else {
                temp = conn.createTempFile("TMPP", conn.getSuffix());

                tempHandle = FileAccess.open(temp, 0, 4096, new BufferConfig(0, null, null, null));

                try {
                    this.writeDocument(tempHandle);
                } finally {
                    tempHandle.close();
                    tempHandle = null;
                }

                ConnectionInfo bak = conn.withExtension("bak");
                if (bak.exists()) {
                    bak.delete();
                }

                // Close the current stream
                stream.close();
                stream = null;

                // Substitute the original file with the temporary one
                conn.renameTo(bak);
                temp.renameTo(conn);

                temp = null;
            }
        }
    }

    /**
     * Dumps current file stream into specified file.
     * 
     * @param handle
     * @throws SQLException
     */
    private void writeDocument(Handle handle) throws SQLException {
        // First of all, render the workbook stream into a buffer of initially 16K
        outputBuffer = new ByteArrayBuffer(2 * 8192);
        try {
            this.writer.writeWorkbook(outputBuffer);
        } catch (SQLException e) {
            throw e;
        } catch (Throwable th) {
            throw SQLState.SQLException("Failed to output excel file", th,
                    393216);
        }

        // If the workbook does not reach the mini stream cutoff,
        // increase it so that it is stored in big sectors
        if (outputBuffer.size() < miniStreamCutoff) {
            outputBuffer.setSize(miniStreamCutoff);
        }

        // Set the output buffer as a work book stream content
        workbookEntry.stream = new ByteRangeMap();
        workbookEntry.stream.addRange(0L, outputBuffer.size());
        workbookEntry.streamSize = outputBuffer.size();

        // Count the sectors needed by big and mini streams
        int minifatEntrySectorCount = 0;
        int minifatEntryCount = 0;
        for (int i = 0; i < this.directory.size(); i++) {
            DirectoryEntry entry = (DirectoryEntry) this.directory.get(i);
            if (entry == rootEntry)
                continue;

            // Is the current entry stream stored in big sectors?
            if (entry.streamSize >= miniStreamCutoff) {
                // Yes
                minifatEntrySectorCount += sectorCount(entry.streamSize);
            } else {
                // No, in mini sectors
                minifatEntryCount += miniSectorCount(entry.streamSize);
            }
        }

        // Count all the sectors
        int minifatDataSectorCount = sectorCount(minifatEntryCount * miniSectorSize);
        int minifatSectorCount = sectorCount(minifatEntryCount * 4);
        int directorySectorCount = sectorCount(directory.size() * DIR_ENTRY_SIZE);

        // Calculate the total sector count
        int allSectorCount = minifatEntrySectorCount + minifatDataSectorCount + minifatSectorCount
                + directorySectorCount;

        // Based on the previous value : calculate the FAT sectors count
        int FATSectorCount = (int) Math
                .ceil((double) (allSectorCount + ((int) Math.ceil((double) (allSectorCount + 1)
                        / (sectorSize / 4)))) / (sectorSize / 4));
        int totalSectorCount = allSectorCount + FATSectorCount;

        int FATSectorNumber = HEADER_FAT_COUNT;

        // The header holds only 109 FAT sector numbers;
        // more FAT sectors need DIFAT sectors

        int DIFATSectorNumber = END_OF_CHAIN;
        int DIFATSectorCount = 0;

        if (FATSectorCount > FATSectorNumber - 1) {
            // Determine the count of DIFSECT sectors
            DIFATSectorNumber = 0;
            DIFATSectorCount = (int) Math.ceil((double) (FATSectorCount - FATSectorNumber + 1)
                    / (sectorSize / 4 - 1));

            // Recalculate the FAT sector count
            FATSectorCount = (int) Math.ceil((double) (allSectorCount + DIFATSectorCount
                    + FATSectorCount) / (sectorSize / 4));
            totalSectorCount = allSectorCount + DIFATSectorCount + FATSectorCount;
        }

        // Determine start indexes of all the chains in the file
        int globalIdx = 0;
        int minifatDataStart = END_OF_CHAIN;
        int minifatStart = END_OF_CHAIN;
        int FATStart = END_OF_CHAIN;
        int directoryStart = END_OF_CHAIN;

        if (minifatDataSectorCount != 0) {
            minifatDataStart = DIFATSectorCount + minifatEntrySectorCount;
            minifatStart = minifatDataStart + minifatDataSectorCount;
            FATStart = minifatStart + minifatSectorCount;
            directoryStart = FATStart + FATSectorCount;
        } else {
            FATStart = DIFATSectorCount + minifatEntrySectorCount;
            directoryStart = FATStart + FATSectorCount;
        }

        // Now we have started to dump the new workbook into the specified handle
        // as an Excel 8 file
        byte[] header = new byte[sectorSize];

        ByteUtils.copyInto(oleSignature, header, 0);

        header[24] = 0x3e;
        header[26] = 0x3;

        // Byte order mark 0xfffe
        header[28] = (byte) 0xfe;
        header[29] = (byte) 0xff;

        // Write sector sizes as powers of two
        IntBytes.putInt((short) (Math.log(sectorSize) / Math.log(2)), header, 30, 2);
        IntBytes.putInt((short) (Math.log(miniSectorSize) / Math.log(2)), header, 32, 2);

        // Common constants
        IntBytes.putInt(FATSectorCount, header, 44, 4);
        IntBytes.putInt(directoryStart, header, 48, 4);
        IntBytes.putInt(miniStreamCutoff, header, 56, 4);
        IntBytes.putInt(minifatStart, header, 60, 4);
        IntBytes.putInt(minifatSectorCount, header, 64, 4);
        IntBytes.putInt(DIFATSectorNumber, header, 68, 4);
        IntBytes.putInt(DIFATSectorCount, header, 72, 4);

        int headerFATItems = HEADER_FAT_COUNT;
        if (FATSectorCount < headerFATItems)
            headerFATItems = FATSectorCount;

        int headerOffset = 76;
        while (globalIdx < headerFATItems) {
            IntBytes.putInt(FATStart + globalIdx, header, headerOffset, 4);
            globalIdx++;
            headerOffset += 4;
        }

        // Fill the rest of header with 0xff
        for (int i = headerOffset; i < sectorSize; i++) {
            header[i] = (byte) 0xff;
        }

        handle.seekTo(0L);
        long position = handle.writeAt(0L, header);

        // Not enough place for all FAT entries get DIFAT sectors
        if (DIFATSectorCount > 0) {
            int DIFAT_index = 0;
            byte[] inDIFATBuffer = new byte[sectorSize * DIFATSectorCount];

            for (int sector = 0; sector < DIFATSectorCount; ++sector) {

                // Write max 127 FAT sector numbers into the current DIFAT Sector
                int toRead = sectorSize / 4 - 1;
                if (FATSectorCount - globalIdx < toRead)
                    toRead = FATSectorCount - globalIdx;

                for (int i = 0; i < toRead; i++) {
                    IntBytes.putInt(FATStart + globalIdx, inDIFATBuffer, DIFAT_index, 4);
                    globalIdx++;
                    DIFAT_index += 4;
                }
                IntBytes.putInt((globalIdx == FATSectorCount) ? END_OF_CHAIN : sector + 1,
                        inDIFATBuffer, DIFAT_index, 4);
                DIFAT_index += 4;
            }

            for (int i = DIFAT_index; i < inDIFATBuffer.length; ++i) {
                inDIFATBuffer[i] = (byte) 0xFF;
            }

            position = handle.writeAt(position, inDIFATBuffer);
        }

        // Writing all the entries that follow to the big sector rule
        for (int i = 0; i < this.directory.size(); i++) {

            DirectoryEntry curEntry = (DirectoryEntry) this.directory.get(i);
            if (curEntry == rootEntry)
                continue;

            if (curEntry.streamSize >= miniStreamCutoff) {
                position += writeEntryData(curEntry, handle, position);
            }
        }

        // Dump the mini stream
        if (minifatDataSectorCount > 0) {
            // Dump Entries that follow the minisector rule
            for (int i = 0; i < this.directory.size(); i++) {
                DirectoryEntry entry = (DirectoryEntry) this.directory.get(i);

                if (entry == rootEntry)
                    continue;

                if (entry.streamSize < miniStreamCutoff && entry.streamSize > 0) {
                    position += writeEntryData(entry, handle, position);
                }
            }

            position += minifatDataSectorCount * sectorSize - minifatEntryCount * miniSectorSize;
        }

        // Write the MINIFAT list
        if (minifatSectorCount > 0) {
            byte[] minifatBuffer = new byte[minifatSectorCount * sectorSize];
            int counter = 1;
            int index = 0;

            for (int i = 0; i < this.directory.size(); i++) {
                DirectoryEntry entry = (DirectoryEntry) this.directory.get(i);

                if (entry == rootEntry)
                    continue;

                if (entry.streamSize < miniStreamCutoff && entry.streamSize > 0) {
                    int minifatCount = miniSectorCount(entry.streamSize);

                    for (int j = 0; j < minifatCount - 1; j++) {
                        IntBytes.putInt(counter, minifatBuffer, index, 4);
                        index += 4;
                        counter++;
                    }

                    IntBytes.putInt(END_OF_CHAIN, minifatBuffer, index, 4);
                    index += 4;
                    counter++;
                }
            }

            position = handle.writeAt(position, minifatBuffer);
        }

        // Save all the chains
        ByteArrayBuffer sectors = new ByteArrayBuffer(sectorSize);

        for (int i = 0; i < DIFATSectorCount; i++)
            sectors.writeInt(FAT_SECTOR); // Mark each DIFAT sector

        if (minifatEntrySectorCount > 0) {
            int currentSector = DIFATSectorCount;

            for (int i = 0; i < this.directory.size(); i++) {
                DirectoryEntry entry = (DirectoryEntry) this.directory.get(i);
                if (entry == rootEntry)
                    continue;

                if (entry.streamSize >= miniStreamCutoff) {
                    int dataSectorCount = sectorCount(entry.streamSize);

                    writeChain(sectors, currentSector, dataSectorCount);
                    currentSector += dataSectorCount;
                }
            }
        }

        if (minifatStart != END_OF_CHAIN) {
            writeChain(sectors, minifatDataStart, minifatDataSectorCount);
            writeChain(sectors, minifatStart, minifatSectorCount);
        }

        // Mark the FAT sectors themselves
        for (int i = 0; i < FATSectorCount; i++) {
            sectors.writeInt(UNUSED_SECTOR);
        }

        writeChain(sectors, directoryStart, directorySectorCount);

        // The padding will be set to 0xFF
        if ((sectors.size() % sectorSize) != 0) {
            for (int i = (sectors.size() % sectorSize); i < sectorSize; i++) {
                sectors.writeByte((byte) 0xFF);
            }
        }

        handle.writeRange(position, sectors.toByteArray(), 0, sectors.size());

        position += sectors.size();

        // Write directory tree data
        ByteArrayBuffer directoryContainer = new ByteArrayBuffer(sectorSize * directorySectorCount);
        int streamTotalSize = 0;

        for (int i = 0; i < this.directory.size(); i++) {
            DirectoryEntry curEntry = (DirectoryEntry) this.directory.get(i);
            if (curEntry == rootEntry)
                continue;

            if (curEntry.streamSize >= miniStreamCutoff)
                streamTotalSize += sectorCount(curEntry.streamSize) * sectorSize;
            else
                streamTotalSize += miniSectorCount(curEntry.streamSize) * miniSectorSize;
        }

        // Create root entry copy for updating start sector and stream size
        DirectoryEntry entry = null;
        if (this.directory.size() >= DirectoryEntry.ENTRY_NAMES.length) {
            entry = new DirectoryEntry((DirectoryEntry) getEntry(0));
            entry.startSector = minifatStart;
        } else {
            entry = new DirectoryEntry(minifatStart, "Root Entry", (byte) 5, (byte) 0);
            entry.child = 1;
        }

        entry.startSector = minifatDataStart;
        entry.streamSize = minifatEntryCount * miniSectorSize;
        directoryContainer.write(entry.toBytes(writer));

        // Get directory entries
        int nextBigStream = DIFATSectorCount;
        int nextSmallStream = 0;

        for (int i = 0; i < this.directory.size(); i++) {
            DirectoryEntry curEntry = (DirectoryEntry) this.directory.get(i);
            if (curEntry == rootEntry)
                continue;

            // Set start sector for entry
            entry = new DirectoryEntry(curEntry);
            entry.startSector = (curEntry.streamSize >= miniStreamCutoff) ? nextBigStream
                    : nextSmallStream;

            directoryContainer.write(entry.toBytes(writer));

            // Count big and small stream sizes
            if (curEntry.streamSize >= miniStreamCutoff)
                nextBigStream += sectorCount(curEntry.streamSize);
            else
                nextSmallStream += miniSectorCount(curEntry.streamSize);
        }

        // the last directory sector is filled up with empty entries
        directoryContainer.setSize(sectorSize * directorySectorCount);
        handle.writeRange(position, directoryContainer.toByteArray(), 0, directoryContainer.size());

        position += directoryContainer.size();
        outputBuffer = null;
        workbookEntry.stream = null;
    }

    /**
     * Writes data from entry stream to outer handle.
     * 
     * @param entry
     * @param handle
     * @param offset
     * @return written byte length
     * @throws SQLException
     */
    private int writeEntryData(DirectoryEntry entry, Handle handle, long offset)
            throws SQLException {
        int written = 0;
        ByteRangeMap data = getEntryData(entry);

        if (data != null) {
            byte[] buf = new byte[sectorSize * 8];

            while (written < data.size()) {
                int bufferLength = readEntryBytes(written, buf, 0, buf.length, data);
                handle.writeRange(offset + written, buf, 0, bufferLength);
                written += bufferLength;
            }
        }

        // Pad extra zeros to align stream to big or small sector border
        int sectorSize = written >= miniStreamCutoff ? this.sectorSize : miniSectorSize;
        int padLen = (written + sectorSize - 1) / sectorSize * sectorSize - written;
        if (padLen > 0) {
            byte[] padding = new byte[padLen];
            handle.writeAt(offset + written, padding);
            written += padding.length;
        }

        return written;
    }

    /**
     * Writes specified sector chain to data with start as start sector id and length as sector
     * count.
     * 
     * @param data
     * @param start
     * @param length
     */
    private void writeChain(ByteArrayBuffer data, int start, int length) {
        int sectorIdx = start + 1;

        for (int rest = length - 1; rest > 0;) {
            int portion = (sectorSize - data.size() % sectorSize) / 4;
            if (portion > rest) {
                portion = rest;
            }

            for (int i = 0; i < portion; ++i, ++sectorIdx) {
                data.writeInt(sectorIdx);
            }

            rest -= portion;
        }

        data.writeInt(END_OF_CHAIN);
    }

    /**
     * @param name how to find sheet
     * @param charsetName
     */
    protected ExcelSheetBase openSheet(String name, String charsetName) throws SQLException {
        return writer.findSheet(name, charsetName);
    }

    protected String[] listNames(String charsetName) {
        return writer.getSheetNames(charsetName);
    }

    protected ExcelSheetBase openSheetByIndex(int sheetIndex, String sheetName)
            throws SQLException {

        return writer.openSheetByIndex(sheetIndex, sheetName);
    }

    protected void releaseSheet(ExcelSheetBase sheet) throws SQLException {
        writer.removeSheet(sheet);
    }

    protected void renameSheet(ExcelSheetBase sheet, String name) throws SQLException {
        ((SheetWriter) sheet).setName(name);
    }
}
