package com.calvodex.appmanager.rum.server.util;

/**
 * One row of conf/CountryCode.csv: an IPv4 range, as the numbers RUMDataServlet makes of an
 * address, and its country code.
 */
public class IPBean {

	private long startRange;
	private long endRange;
	private String countryCode;

	public long getStartRange() {
		return startRange;
	}

	public void setStartRange(String startRange) {
		this.startRange = Long.parseLong(startRange.trim());
	}

	public long getEndRange() {
		return endRange;
	}

	public void setEndRange(String endRange) {
		this.endRange = Long.parseLong(endRange.trim());
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode.trim();
	}
}
