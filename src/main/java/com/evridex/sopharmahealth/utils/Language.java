/*
 * Maps integer language codes to the AppLang enum, and ties each language to the database name
 * string held by the DB enum.
 */
package com.evridex.sopharmahealth.utils;

public class Language {

	public enum AppLang {

		EN,
		BG;
		
		/**
		 * Returns null for any code other than LANG_BG (0) or LANG_EN (1), so callers must handle
		 * an unknown code.
		 */
		public static final AppLang getAppLang (int lang) {
			AppLang appLang = null;
			
			switch (lang) {
			case LANG_BG:
				appLang = BG;
				break;
				
			case LANG_EN:
				appLang = EN;
				break;
			}
			
			return appLang;
		}
	}

	public final static int LANG_BG = 0;
	public final static int LANG_EN = 1;

	public enum DB {

		BG (DB_BG),
		EN (DB_EN);

		private String mDB;
		DB (String db) {
			mDB = db;
		}

		public String getDBName () {
			return mDB;
		}

	}

	private static final String DB_BG = "advices_bg";
	private static final String DB_EN = "advices_en";

}
