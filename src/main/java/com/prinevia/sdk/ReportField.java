/*
 * Gives each reported device and app field a short two-letter code, read through getCode; all
 * fourteen codes are distinct.
 */
package com.prinevia.sdk;

public enum ReportField {
	AppId("ai"),
	DeviceId("di"), 
	MacAddress("mc"),
	IMEI("ii"), 
	OSVersion("os"),
	Network("nw"),
	ScreenSize("ss"),
	PixelScale("ps"), 
	DeviceBand("db"), 
	TimeZone("tz"),
	ClientTime("ct"),
	DeviceModel("mo"), 
	Operations("op"),
	OPerateType("tp");


	private ReportField(String code){
		this.code = code;
	}

	private String code;

	public String getCode() {
		return code;
	}
}
