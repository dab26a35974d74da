/*
 * Writes a record as a 2-byte type, a 2-byte length and the bytes from serialize, splitting long
 * bodies. Example with a limit of 100 and 250 bytes: 100 bytes go under the record's own type,
 * then 100 and 50 go under type 60. A body of exactly 100 bytes stays one record, since the test
 * is strictly greater.
 */
package com.valsalia.sql.excel;

/**
 * 可分段写出的记录基类：数据超过 segmentLimit 时，余下部分以 CONTINUE（60）记录写出。
 * 子类只需实现 {@link #serialize}。
 */
abstract class ContinuableRecord extends BaseRecord {
	protected abstract byte[] serialize(BiffWorkbook workbook);

	protected ContinuableRecord(int type) {
		super(type);
	}

	protected final void writeRecord(com.valsalia.global.ByteArrayBuffer out, BiffWorkbook workbook) {
		byte[] bytes = serialize(workbook);
		out.writeShort(recordType);
		if (bytes.length > workbook.segmentLimit) {
			out.writeShort(workbook.segmentLimit);
			int offset = 0;
			int len = workbook.segmentLimit;
			out.write(bytes, offset, len);
			offset += len;
			while (offset < bytes.length) {
				len = workbook.segmentLimit;
				if (len + offset > bytes.length) {
					len = bytes.length - offset;
				}
				out.writeShort(60);
				out.writeShort(len);
				out.write(bytes, offset, len);
				offset += len;
			}
		} else {
			out.writeShort(bytes.length);
			out.write(bytes);
		}
	}
}
