/*
 * Holds namespace, content-type and relationship-type strings for Open XML package parts, and
 * static helpers that turn entries of a part map into part names. getPartName, getFirstPartName
 * and getPartList look up entries keyed by an extension string. They pass each NamedElement to
 * resolvePartName, which falls back to a supplied default name and strips one leading slash.
 * getImageContentType separately maps a file extension to a content type using the extension and
 * content-type constants declared here.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectMap;

/** Open XML content types, relationship types and part name helpers. */
class OpenXmlConstants {

	// Members.
	protected static final String mainNamespace = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

	protected static final String relationshipsNamespace = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	protected static final String[] workbookContentTypes = { //
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", //
			"application/vnd.ms-excel.sheet.macroEnabled.main+xml", //
			"application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml", //
			"application/vnd.ms-excel.template.macroEnabled.main+xml", //
			"application/vnd.ms-excel.addin.macroEnabled.main+xml", };

	/**
	 * Both arrays have five entries; the first relationship type ends in "/workbook" and the other
	 * four are the same "/officeDocument" string.
	 */
	protected static final String[] workbookRelTypes = { //
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/workbook", //
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", //
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", //
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", //
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", };

	protected static final String worksheetContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";

	/**
	 * Built by appending a path segment to relationshipsNamespace, so it equals that namespace
	 * followed by "/worksheet"; the other relationship types below are built the same way.
	 */
	protected static final String worksheetRelType = relationshipsNamespace + "/worksheet";

	protected static final String sharedStringsContentType = //
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";

	protected static final String sharedStringsRelType = relationshipsNamespace + "/sharedStrings";

	protected static final String stylesContentType = //
			"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";

	protected static final String stylesRelType = relationshipsNamespace + "/styles";

	protected static final String themeContentType = "application/vnd.openxmlformats-officedocument.theme+xml";

	protected static final String themeRelType = relationshipsNamespace + "/theme";

	protected static final String commentsContentType = //
			"application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml";

	protected static final String commentsRelType = relationshipsNamespace + "/comments";

	protected static final String calcChainContentType = //
			"application/vnd.openxmlformats-officedocument.spreadsheetml.calcChain+xml";

	protected static final String calcChainRelType = relationshipsNamespace + "/calcChain";

	protected static final String corePropertiesContentType = "application/vnd.openxmlformats-package.core-properties+xml";

	protected static final String digitalSignatureCertType = "application/vnd.openxmlformats-package.digital-signature-certificate";

	protected static final String digitalSignatureOriginType = "application/vnd.openxmlformats-package.digital-signature-origin";

	protected static final String digitalSignatureXmlSigType = "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml";

	protected static final String packageRelationshipsType = "application/vnd.openxmlformats-package.relationships+xml";

	protected static final String customXmlPropertiesType = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";

	protected static final String xmlContentType = "application/xml";

	protected static final String jpegContentType = "image/jpeg";

	protected static final String jpgExtension = "jpg";

	protected static final String jpegExtension = "jpeg";

	protected static final String pngContentType = "image/png";

	protected static final String pngExtension = "png";

	protected static final String gifContentType = "image/gif";

	protected static final String gifExtension = "gif";

	protected static final String tiffContentType = "image/tiff";

	protected static final String pictExtension = "pict";

	protected static final String pictContentType = "image/pict";

	protected static final String tiffExtension = "tiff";

	protected static final String xmlTextContentType = "text/xml";

	protected static final String xmlExtension = "xml";

	
	/**
	 * Returns the name of the part, or the queryName if there is no part, with
	 * a leading slash removed.
	 */
	protected static String resolvePartName(NamedElement part, String queryName) {
		// A null part falls back to queryName, and a null result is returned unchanged.
		String value = (part != null) ? part.getName() : queryName;
		// Only one leading slash is removed, so "/xl/workbook.xml" becomes "xl/workbook.xml" and
		// "//a" becomes "/a".
		if (value != null && value.charAt(0) == '/') {
			value = value.substring(1);
		}
		return (value);
	} // resolvePartName
	

	/**
	 * Returns the current part queryName with the leading '/' removed, if there
	 * is one.
	 */
	protected final static String getPartName(ObjectMap parts, String extension,
			String defaultName) {
		// Expects the entry for this key to be a single NamedElement or absent; a list entry,
		// which getPartList accepts, would fail this cast.
		NamedElement content = (NamedElement) parts.get(extension);
		return (resolvePartName(content, defaultName));
	} // getPartName
	

	/**
	 * Returns the first part queryName in the list with the leading '/' removed,if
	 * there is one.
	 */
	protected final static String getFirstPartName(ObjectMap parts,
			String[] extensions, String defaultName) {
		Object obj = null;
		// Keys are tried in array order and the loop stops at the first non-null entry; if none is
		// found, obj stays null and the default name is used.
		for (int i = 0; i < extensions.length; i++) {
			obj = parts.get(extensions[i]);
			if (obj != null) {
				break;
			}
		}
		return (resolvePartName((NamedElement) obj, defaultName));
	} // getFirstPartName

	
	/**
	 * Gets a list of the part names, without leading slashes.
	 * 
	 * @param extension
	 *            The part extension.
	 * 
	 * @return A list of the part names, or null if there is no part.
	 */
	protected final static ObjectArrayList getPartList(ObjectMap parts, String extension) {
		// Stays null when the map has no entry, so callers get null rather than an empty list.
		ObjectArrayList list = null;
		Object obj = parts.get(extension);
		if (obj != null) {
			// An entry may hold either a list of parts or one part; both cases produce a list of
			// names.
			if (obj instanceof ObjectArrayList) {
				ObjectArrayList names = (ObjectArrayList) parts.get(extension);
				list = new ObjectArrayList(names.size());
				for (int i = 0; i < names.size(); i++) {
					// Passing null as the default means a null element in the list yields a null
					// name.
					list.add((Object) resolvePartName(
							(NamedElement) names.get(i), null));
				}
			} else {
				// A single part still gives a one-element list, so callers handle both cases the
				// same way.
				list = new ObjectArrayList(1);
				list.add((Object) resolvePartName((NamedElement) obj, null));
			}
		}
		return (list);
	} // getPartList

	
	/**
	 * Gets the content type from the extension.
	 * 
	 * @param name
	 *            The queryName of the image.
	 * 
	 * @return The content type from the extension.
	 */
	protected static String getImageContentType(String name) {
		String contentType = null;
		// Takes the text after the last dot; with no dot, lastIndexOf returns -1 and the whole
		// name is used. Lower-casing lets "PHOTO.JPG" match "jpg".
		String extension = name.substring(name.lastIndexOf(".") + 1)
				.toLowerCase();
		// Both "jpg" and "jpeg" map to image/jpeg.
		if (extension.equals(jpgExtension)
				|| extension.equals(jpegExtension)) {
			contentType = jpegContentType;
		} else if (extension.equals(gifExtension)) {
			contentType = gifContentType;
		} else if (extension.equals(pictExtension)) {
			contentType = pictContentType;
		} else if (extension.equals(pngExtension)) {
			contentType = pngContentType;
		} else if (extension.equals(tiffExtension)) {
			contentType = tiffContentType;
		} else if (extension.equals(xmlExtension)) {
			// The "xml" extension maps to text/xml, not to xmlContentType.
			contentType = xmlTextContentType;
		}
		// Null for any extension not listed, for example "bmp".
		return (contentType);
	} // getImageContentType

} // OpenXmlConstants
