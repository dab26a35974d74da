package com.valsalia.xml;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.concurrent.Handle;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayDeque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One XML part of a workbook: its declaration and its element tree. A part is read with the JDK's
 * StAX reader, without namespaces (names stay as written), DTDs or external entities, and written
 * back by save once it is marked modified.
 */
public class XmlPart {

	/**
	 * The XML declaration: the encoding and the standalone flag (null when not given).
	 */
	public static class Declaration {
		public String encoding;
		public Boolean standalone;
	}

	public XmlElement root;
	public final Declaration format = new Declaration();
	protected ConnectionInfo source;
	protected Handle handle;
	protected BufferConfig config;
	private boolean modified;

	public XmlPart(ConnectionInfo source, Handle handle, BufferConfig config, String encoding) {
		this.source = source;
		this.handle = handle;
		this.config = config;
		format.encoding = encoding;
	}

	public void markModified() {
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Closes the handle the part was read from, if it was given one; the tree stays, to be
	 * changed and saved.
	 */
	public void release() throws XmlException {
		try {
			if (handle != null) {
				handle.close();
			}
		} catch (SQLException e) {
			throw new XmlException(2, "3", "Failed to release " + source + ": " + e.getMessage(), e);
		} finally {
			handle = null;
		}
	}

	/**
	 * Writes a modified part to the target through a handle that holds it afterwards, and returns
	 * that handle; returns null when the part is unchanged.
	 */
	public Handle save(ConnectionInfo target) throws SQLException {
		if (!modified) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(bytes);
		} catch (IOException e) {
			throw new XmlException(2, "3", "Failed to write " + target + ": " + e, e);
		}
		Handle out = FileAccess.open(target, 0, 4096, config);
		out.writeRange(0, bytes.toByteArray(), 0, bytes.size());
		modified = false;
		return out;
	}

	/**
	 * Reads the declaration and the tree from the handle, else from the source. Text of a leaf
	 * element is kept as it is; text between child elements is kept unless it is only whitespace.
	 */
	void read() throws XmlException {
		byte[] bytes;
		try {
			Handle in = handle != null ? handle : FileAccess.open(source, 6, 4096, config);
			bytes = new byte[(int) in.length()];
			in.readRange(0, bytes, 0, bytes.length);
			if (in != handle) {
				in.close();
			}
		} catch (SQLException e) {
			throw new XmlException(2, "3", "Failed to read " + source + ": " + e.getMessage(), e);
		}
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		ArrayDeque<XmlElement> open = new ArrayDeque<>();
		StringBuilder text = new StringBuilder();
		try {
			XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(bytes));
			format.encoding = reader.getCharacterEncodingScheme();
			format.standalone = reader.standaloneSet() ? Boolean.valueOf(reader.isStandalone()) : null;
			while (reader.hasNext()) {
				switch (reader.next()) {
				case XMLStreamConstants.DTD:
					throw new XmlException(2, "3", "A part may not have a DOCTYPE");
				case XMLStreamConstants.START_ELEMENT:
					// the reader splits attribute names at the colon even without namespaces
					XmlElement element = new XmlElement(reader.getLocalName());
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						String prefix = reader.getAttributePrefix(i);
						String name = reader.getAttributeLocalName(i);
						element.setAttribute(prefix == null || prefix.isEmpty() ? name : prefix + ":" + name,
								reader.getAttributeValue(i));
					}
					if (open.isEmpty()) {
						root = element;
					} else {
						addText(open.peek(), text);
						open.peek().addChild(element);
					}
					open.push(element);
					break;
				case XMLStreamConstants.END_ELEMENT:
					XmlElement done = open.pop();
					if (done.value == null && text.length() > 0) {
						done.value = text.toString();
						text.setLength(0);
					}
					addText(done, text);
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.CDATA:
				case XMLStreamConstants.SPACE:
					text.append(reader.getText());
					break;
				}
			}
			reader.close();
		} catch (XMLStreamException e) {
			throw new XmlException(2, "3", e.getMessage(), e);
		}
	}

	private static void addText(XmlElement element, StringBuilder text) {
		if (!text.toString().isBlank()) {
			element.addChild(text.toString());
		}
		text.setLength(0);
	}

	/**
	 * Writes the declaration and the tree.
	 */
	void write(OutputStream out) throws IOException {
		String encoding = format.encoding != null ? format.encoding : "UTF-8";
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, encoding));
		writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"");
		if (format.standalone != null) {
			writer.write(format.standalone.booleanValue() ? " standalone=\"yes\"" : " standalone=\"no\"");
		}
		writer.write("?>\r\n");
		if (root != null) {
			write(writer, root);
		}
		writer.flush();
	}

	private static void write(Writer writer, Object node) throws IOException {
		if (!(node instanceof XmlElement)) {
			escape(writer, node.toString(), false);
			return;
		}
		XmlElement element = (XmlElement) node;
		writer.write('<');
		writer.write(element.name);
		for (int i = 0; i < element.attributes.length; i += 2) {
			if (element.attributes[i + 1] == null) {
				// an attribute set to null is left out
				continue;
			}
			writer.write(' ');
			writer.write(element.attributes[i]);
			writer.write("=\"");
			escape(writer, element.attributes[i + 1], true);
			writer.write('"');
		}
		if (element.value == null) {
			writer.write("/>");
			return;
		}
		writer.write('>');
		Object child;
		for (int i = 0; (child = element.getChildAt(i)) != null; i++) {
			write(writer, child);
		}
		writer.write("</");
		writer.write(element.name);
		writer.write('>');
	}

	private static void escape(Writer writer, String text, boolean attribute) throws IOException {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				writer.write("&amp;");
			} else if (c == '<') {
				writer.write("&lt;");
			} else if (c == '>') {
				writer.write("&gt;");
			} else if (c == '"' && attribute) {
				writer.write("&quot;");
			} else if (c == '\r' || attribute && (c == '\n' || c == '\t')) {
				// a reader would turn these into spaces or drop them
				writer.write("&#" + (int) c + ";");
			} else {
				writer.write(c);
			}
		}
	}
}
