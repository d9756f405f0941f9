/*
 * Extracts the resultStatus and result values from a raw payment string. A null string or an
 * absent key leaves the field empty.
 */
package com.galnelia.util;

/**
 * Reads a payment result of the form resultStatus={..};result={..};memo={..}.
 */
public class PayResult {
	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		if (rawResult != null) {
			resultStatus = valueOf(rawResult, "resultStatus");
			result = valueOf(rawResult, "result");
		}
	}

	private static String valueOf(String content, String key) {
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		// The value ends at the first "};" after it. If there is none, it runs to the last "}".
		// For example, "memo={};result={ok}" gives result "ok".
		int end = content.indexOf("};", start);
		if (end < 0) {
			end = content.lastIndexOf("}");
		}
		// If no "}" follows the value, end falls before start and the value is empty instead of
		// substring throwing.
		return end < start ? "" : content.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
