/*
 * Shared string constants: the tips-service endpoints for the Bulgarian and English advice JSON
 * and for saving the user language, plus ETag and language key names.
 */
package com.evridex.sopharmahealth.utils;

public class Consts {

	private static final String API = "http://tips-service.example";
	public static final String API_BG = API + "/advices_bg.json";
	public static final String API_EN = API + "/advices_en.json";
	public static final String API_LANG = API + "/save_user_lang";

	public static final String ETAG_BG = "etag_bg";
	public static final String ETAG_EN = "etag_en";

	public static final String LANGUAGE = "language";

}
