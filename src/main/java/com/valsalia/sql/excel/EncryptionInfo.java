/*
 * Parses a workbook's encryption header and accepts only the RC4 form with version 1.1, keeping
 * its 16-byte salt, encrypted verifier and verifier hash. Every other type or version makes the
 * constructor throw an SQLException. serialize writes the same fields back in the order they were
 * read, with the leading type word only for BIFF8 workbooks.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.SQLState;
import com.valsalia.global.ByteArrayBuffer;

import java.sql.SQLException;

class EncryptionInfo extends ContinuableRecord
{
  private int encryptionType;
  private static final int ENCRYPTION_XOR = 0;
  private static final int ENCRYPTION_RC4 = 1;
  private int majorVersion;
  private static final int MAJOR_VERSION_1 = 1;
  private static final int MAJOR_VERSION_2 = 2;
  private static final int MAJOR_VERSION_3 = 3;
  private int minorVersion;
  private byte[] salt;
  private byte[] encryptedVerifier;
  private byte[] encryptedVerifierHash;
  
  protected EncryptionInfo(int type, ByteArrayBuffer stream, BiffWorkbook workbook)
    throws SQLException
  {
    super(type);
    // cursor walks the body in 2-byte steps for the header words and 16-byte steps for the three
    // arrays.
    int cursor = 0;
    // Only BIFF8 streams carry the type word; otherwise encryptionType keeps its default of 0 and
    // the XOR branch below throws.
    if (workbook.isBiff8()) {
      encryptionType = stream.getInt(cursor, 2);
      cursor += 2;
    }
    switch (encryptionType) {
    case ENCRYPTION_XOR: 
      throw SQLState.SQLException("Workbook does not currently support XOR obfuscation.", 40960);
    
    case ENCRYPTION_RC4: 
      majorVersion = stream.getInt(cursor, 2);
      cursor += 2;
      // Only major version 1 gets through: versions 2 and 3 are rejected with their own message,
      // and any other value as unknown.
      switch (majorVersion) {
      case MAJOR_VERSION_2: 
      case MAJOR_VERSION_3: 
        throw SQLState.SQLException("Workbook does not currently support CryptoAPI encryption.", 40960);
      
      case MAJOR_VERSION_1: 
        minorVersion = stream.getInt(cursor, 2);
        cursor += 2;
        // Version 1 must pair with minor version 1; for BIFF8 the parsed body then ends at byte 2
        // + 2 + 2 + 48 = 54.
        if (minorVersion != 1) {
          throw SQLState.SQLException("Workbook has Unexpected VersionInfo number for RC4Header " + minorVersion, 40960);
        }
        this.salt = stream.getBytes(cursor, 16);
        cursor += 16;
        this.encryptedVerifier = stream.getBytes(cursor, 16);
        cursor += 16;
        this.encryptedVerifierHash = stream.getBytes(cursor, 16);
        cursor += 16;
        break;
      
      default: 
        throw SQLState.SQLException("Workbook has unknown encryption info " + majorVersion, 40960);
      }
      
      break;
    
    default: 
      throw SQLState.SQLException("Workbook has unknown encryption type " + encryptionType, 40960);
    }
  }
  
  protected byte[] serialize(BiffWorkbook workbook) {
    ByteArrayBuffer out = new ByteArrayBuffer();
    if (workbook.isBiff8()) {
      out.writeShort(encryptionType);
    }
    out.writeShort(majorVersion);
    out.writeShort(minorVersion);
    // The three arrays follow the version words in the order they were read.
    if (salt != null) {
      out.write(salt);
      out.write(encryptedVerifier);
      out.write(encryptedVerifierHash);
    }
    return out.toByteArray();
  }
}
