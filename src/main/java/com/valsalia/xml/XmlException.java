/*
 * Carries a severity and a code beside the message and optional cause; the three-argument
 * constructor passes a null cause to the four-argument one, which stores both fields.
 */
package com.valsalia.xml;

import java.sql.SQLException;

/**
 * An error reading or writing an XML part. The parser gives a severity and a code ("1" for an
 * ignorable error, "3" for an error of the document or its source); as an SQLException it passes
 * through the driver's SQL calls.
 */
public class XmlException extends SQLException {
	protected int severity;
	protected String code;

	public XmlException(int severity, String code, String message) {
		this(severity, code, message, null);
	}

	public XmlException(int severity, String code, String message, Throwable cause) {
		super(message, cause);
		this.severity = severity;
		this.code = code;
	}
}
