/*
 * Holds a response status code and a category string; the constructor sets both, so the
 * STATUS_ERROR default on the field is always overwritten.
 */
package com.fenlefen.statistics;

public class ResponseStatusRecord {

	public static final int STATUS_ERROR = 1;
	public static final int STATUS_PASS = 2;
	public static final int STATUS_FAIL = 3;
	static final String STR_CATEGORY_UNKNOWN = "UNKNOWN"; //$NON-NLS-1$
	
	private int responseStatus = STATUS_ERROR;
	private String category;
	
	public ResponseStatusRecord(int status, String cat) {
		responseStatus = status;
		category = cat;
	}
	
	public String getCategory() {
		return category;
	}

	public int getResponseStatus() {
		return responseStatus;
	}
}
