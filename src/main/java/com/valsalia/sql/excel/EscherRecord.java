/*
 * Models a record tree in which each record has an 8-byte header (a 2-byte word packing instance
 * and version, a 2-byte type and a 4-byte body length) followed either by raw bytes or, for a
 * container, by nested records. The stream constructor parses a record at an offset and recurses
 * into containers, while the static factories build records in memory. getLength and writeTo
 * derive sizes from the current children or data, so the stored dataLength is only refreshed when
 * a record is written. Parsing throws an SQLException for an unknown type or for a buffer shorter
 * than that type's minimum body.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteUtils;
import com.valsalia.global.IntBytes;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ByteArrayBuffer;

import java.sql.SQLException;

class EscherRecord
{
  /**
   * Each value equals the hex digits in its name, e.g. 61440 is 0xF000.
   */
  protected static final int RECORD_TYPE_NONE = 0;
  protected static final int RECORD_TYPE_F000 = 61440;
  protected static final int RECORD_TYPE_F001 = 61441;
  protected static final int RECORD_TYPE_F002 = 61442;
  protected static final int RECORD_TYPE_F003 = 61443;
  protected static final int RECORD_TYPE_F004 = 61444;
  protected static final int RECORD_TYPE_F006 = 61446;
  protected static final int RECORD_TYPE_F007 = 61447;
  protected static final int RECORD_TYPE_F008 = 61448;
  protected static final int RECORD_TYPE_F009 = 61449;
  protected static final int RECORD_TYPE_F00A = 61450;
  protected static final int RECORD_TYPE_F00B = 61451;
  protected static final int RECORD_TYPE_F010 = 61456;
  protected static final int RECORD_TYPE_F011 = 61457;
  protected static final int RECORD_TYPE_F00D = 61453;
  protected static final int RECORD_TYPE_F11E = 61726;
  protected static final int RECORD_TYPE_F016 = 61462;
  protected static final int RECORD_TYPE_F11A = 61722;
  protected static final int RECORD_TYPE_F118 = 61720;
  protected static final int RECORD_TYPE_F120 = 61728;
  protected static final int RECORD_TYPE_F00C = 61452;
  protected static final int RECORD_TYPE_F00E = 61454;
  protected static final int RECORD_TYPE_F00F = 61455;
  protected static final int RECORD_TYPE_F11F = 61727;
  protected static final int RECORD_TYPE_F005 = 61445;
  protected static final int RECORD_TYPE_F012 = 61458;
  protected static final int RECORD_TYPE_F013 = 61459;
  protected static final int RECORD_TYPE_F014 = 61460;
  protected static final int RECORD_TYPE_F015 = 61461;
  protected static final int RECORD_TYPE_F017 = 61463;
  protected static final int RECORD_TYPE_F019 = 61465;
  protected static final int RECORD_TYPE_F122 = 61730;
  // upper 12 bits: instance, lower 4 bits: version (15 marks a container)
  private int header;
  
  /**
   * Bits 4-15 of the header, e.g. header 0x0123 gives instance 0x12 = 18.
   */
  private int getRecordInstance()
  {
    return (header & 0xFFF0) >> 4;
  }
  
  protected void setRecordInstance(int instance) {
    // Keeps the current version bits, e.g. instance 3 with version 15 gives header 0x3F = 63.
    header = (instance << 4 | getRecordVersion());
  }
  
  private int getRecordVersion()
  {
    return header & 0xF;
  }
  
  protected void setRecordVersion(int version)
  {
    // The version is masked to 4 bits so it cannot spill into the instance bits.
    header = (getRecordInstance() << 4 | version & 0xF);
  }
  
  protected boolean isContainer() {
    return getRecordVersion() == 15;
  }
  
  protected void setContainer(boolean container)
  {
    // Setting forces version 15, and clearing zeroes the four version bits while keeping the
    // instance, since 65520 is 0xFFF0.
    if (container) {
      header |= 15;
    }
    else {
      header &= 65520;
    }
  }
  
  protected void addChild(EscherRecord er)
  {
    // The child list is only created on the first add.
    if (children == null) {
      children = new ObjectArrayList();
    }
    children.add(er);
  }
  
  int recordType;
  /**
   * Body length as read from the header; for records built in memory it is set only by writeTo.
   */
  int dataLength;
  byte[] data;
  private ObjectArrayList children;
  int bodyStart;
  
  protected int getLength()
  {
    // Header plus body, computed recursively: a container holding two leaves with 8 data bytes
    // each gives 8 + 16 + 16 = 40.
    int result = 8;
    if (data != null) {
      result += data.length;
    }
    else if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        result += ((EscherRecord)children.get(i)).getLength();
      }
    }
    return result;
  }
  
  protected EscherRecord(int recordType) {
    this.recordType = recordType;
  }
  
  protected EscherRecord(ByteArrayBuffer in, int offset) throws SQLException {
    bodyStart = (4 + offset);
    header = in.getInt(offset, 2);
    recordType = in.getInt(offset + 2, 2);
    dataLength = in.getInt(offset + 4, 4);
    // The least number of body bytes that must remain after the header for this type; containers
    // need none, leaves need a fixed amount, and two leaf types need their full declared length.
    int minUnusedLength = 0;
    
    if (isContainer()) {
      switch (recordType) {
      case 61441: 
      case 61442: 
      case 61443: 
      case 61444: 
      case 61445: 
        minUnusedLength = 0;
        break;
      default: 
        throw SQLState.SQLException("A unknown object type " + recordType + ".", 40960);
      }
    } else {
      switch (recordType) {
      case 61441: 
      case 61442: 
      case 61444: 
      case 61448: 
      case 61450: 
      case 61463: 
        minUnusedLength = 8;
        break;
      case 61443: 
        minUnusedLength = 48;
        break;
      case 61449: 
      case 61455: 
      case 61726: 
        minUnusedLength = 16;
        break;
      case 61451: 
      case 61730: 
        minUnusedLength = dataLength;
        break;
      case 61453: 
      case 61457: 
        minUnusedLength = 0;
        break;
      case 61456: 
        minUnusedLength = 18;
        break;
      case 61720: 
        minUnusedLength = 4;
        break;
      default: 
        throw SQLState.SQLException("A unknown object type " + recordType + ".", 40960);
      }
    }
    // offset now points at the body, just past the fixed 8-byte header.
    offset += 8;
    // Checked against the whole buffer, not against any parent container's declared length.
    if (offset + minUnusedLength > in.size()) {
      throw SQLState.SQLException("A sheet can't have more than 256 columns.", 139264);
    }
    if (isContainer()) {
      // A container whose body reaches exactly to the end of the buffer is kept without children.
      if (dataLength < in.size() - offset) {
        children = new ObjectArrayList();
        int bytesRead = 0;
        // Each child is parsed at the running offset and moves it by its own total length; the
        // loop ends once the summed lengths reach dataLength.
        while (bytesRead < dataLength) {
          EscherRecord er = new EscherRecord(in, offset);
          children.add(er);
          bytesRead += er.getLength();
          offset += er.getLength();
        }
      }
    } else if (dataLength > 0) {
      // A leaf with a zero length keeps data null, so getLength reports just the 8 header bytes.
      data = ByteUtils.subArray(in.getBuffer(), offset, dataLength);
    }
  }
  
  protected void writeTo(ByteArrayBuffer out) {
    out.writeShort(header);
    out.writeShort(recordType);
    // A container's length is recomputed from its children; a container with no children writes
    // the dataLength it already had, which is 0 for one built in memory.
    if (isContainer()) {
      if (children != null) {
        dataLength = 0;
        for (int i = 0; i < children.size(); i++) {
          EscherRecord child = (EscherRecord)children.get(i);
          dataLength += child.getLength();
        }
      }
    } else {
      dataLength = (data == null ? 0 : data.length);
    }
    out.writeInt(dataLength);
    // Children are written in preference to data when both are present.
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        EscherRecord item = (EscherRecord)children.get(i);
        item.writeTo(out);
      }
    } else if (data != null) {
      out.write(data);
    }
  }
  
  protected static EscherRecord createContainer(int type) {
    EscherRecord result = new EscherRecord(type);
    result.setContainer(true);
    return result;
  }
  
  protected static EscherRecord createDefaultRecord() {
    // A leaf with no data, so it writes only its 8-byte header.
    EscherRecord result = new EscherRecord(61453);
    result.setContainer(false);
    return result;
  }
  
  protected static EscherRecord createBlipRef(int index) {
    // Both 4-byte values come from index: index 0 gives 1 and 1026, and index 3 gives 4 and 1029.
    int namelen = index + 1;
    int namoff = 1024 + namelen + 1;
    byte[] bytes = new byte[8];
    IntBytes.putInt(namelen, bytes, 0, 4);
    IntBytes.putInt(namoff, bytes, 4, 4);
    EscherRecord result = new EscherRecord(61448);
    result.setContainer(false);
    result.setRecordInstance(1);
    result.data = bytes;
    return result;
  }
  
  protected Object[] extra;
  
  protected static EscherRecord createEmptyBlob() {
    // Sixteen zero bytes, with version set to 1.
    byte[] bytes = new byte[16];
    EscherRecord result = new EscherRecord(61449);
    result.setContainer(false);
    result.setRecordVersion(1);
    result.data = bytes;
    return result;
  }
  
  protected static EscherRecord createBStoreContainer(int count)
  {
    EscherRecord result = new EscherRecord(61441);
    result.setContainer(true);
    // The instance carries count, e.g. count 2 gives header 0x2F.
    result.setRecordInstance(count);
    return result;
  }
  
  protected static EscherRecord createBlipFileRef(int length, int blipIndex, int number) {
    // The body is blipIndex followed by number, 4 bytes each; the version is 2 and the instance
    // holds length.
    byte[] bytes = new byte[8];
    IntBytes.putInt(blipIndex, bytes, 0, 4);
    IntBytes.putInt(number, bytes, 4, 4);
    EscherRecord result = new EscherRecord(61450);
    result.setContainer(false);
    result.setRecordVersion(2);
    result.setRecordInstance(length);
    result.data = bytes;
    return result;
  }
}
