/*
 * Holds the relative paths of the backend API endpoints as public static Strings, which any code
 * can read or reassign while the app runs.
 */
package com.pelrozo.android.backend;

public class Configs {
	

	/**
	 * Each path starts with a slash and has no scheme or host.
	 */
	public static String companyUrl = "/api/company";
	public static String loginURL = "/api/users";
	public static String tableURL = "/api/table";
	public static String fixedTableURL = "/api/fixedTables";
	public static String busyTableURL = "/api/fixedTablesBusy";
	public static String openTableURL ="/api/openTables";
	public static String deleteTableURL = "/api/deleteTable";
	public static String artikiURL = "/api/artikliFull";
	public static String groupURL = "/api/grupets";
	public static String sendTableURL = "/api/sendtable";
	public static String spremiStolURL = "/api/cont";
	public static String apkURL = "/api/apk";
	
}
