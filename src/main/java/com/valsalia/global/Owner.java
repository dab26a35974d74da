package com.valsalia.global;

/**
 * What owns pooled buffers and spilled lists; a list hands it to the store it spills to.
 */
public interface Owner {
}
