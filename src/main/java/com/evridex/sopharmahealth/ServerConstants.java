/*
 * Collects server endpoints, each built by appending a path to one base address, plus key names
 * and a success code. Endpoints ending in a slash or "?id=" are prefixes that need a value
 * appended; ServerUtilities.register appends the device registration id to GCM_PUSH_URL.
 */
package com.evridex.sopharmahealth;

public class ServerConstants {
	public static final String BASE_URL = "http://wellness-app.example";
	public static final String GCM_PUSH_URL = BASE_URL + "/devices/";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String ZDRAVE_ADVICE_SHARE_URL = BASE_URL + "/share?id=";
	public static final String ZDRAVE_ADVICE_SHARE_EN_URL = BASE_URL + "/shareen?id=";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String ZDRAVE_URL = BASE_URL + "/api";
	public static final int SERVER_SUCCESS_CODE = 1;
	public static final String ZDRAVE_SETTINGS_URL = ZDRAVE_URL + "/settings/";
	public static final String ZDRAVE_CAUSES_URL_BG = ZDRAVE_URL + "/causes";
	public static final String ZDRAVE_CAUSES_URL_EN = ZDRAVE_URL + "/causes_en";
	public static final String ZDRAVE_DONATE_URL = ZDRAVE_URL + "/donate_points";

}
