/*
 * Mutable set of three outcome flags: wrong data version, blocked IP and malformed JSON. Each flag
 * starts false and changes only through its setter, so an untouched instance records none of these
 * conditions.
 */
package com.dorvatix.services.filtering.beans;

public class ProcessorResults {
	private boolean hasWrongDataVersion = false;
	private boolean fromBlockedIp = false;
	private boolean malformedJson = false;

	public boolean isHasWrongDataVersion() {
		return hasWrongDataVersion;
	}

	public void setHasWrongDataVersion(boolean hasWrongDataVersion) {
		this.hasWrongDataVersion = hasWrongDataVersion;
	}

	public boolean isFromBlockedIp() {
		return fromBlockedIp;
	}

	public void setFromBlockedIp(boolean fromBlockedIp) {
		this.fromBlockedIp = fromBlockedIp;
	}

	public boolean isMalformedJson() {
		return malformedJson;
	}

	public void setMalformedJson(boolean malformedJson) {
		this.malformedJson = malformedJson;
	}

}
