/*
 * Stand-in for the licence service's product list, which is not part of this source.
 */
package com.seltario.enterprise.license;

/**
 * The products a licence can cover.
 */
public enum Product {
	CHARTEX, MERGE_DOCX, OLE
}
