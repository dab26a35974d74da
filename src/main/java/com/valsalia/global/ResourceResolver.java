package com.valsalia.global;

/**
 * What an XmlHelper is given to run background parsing on; the workbook's thread pool is one.
 * Parts are parsed in the calling thread, so nothing is called on it yet.
 */
public interface ResourceResolver {
}
