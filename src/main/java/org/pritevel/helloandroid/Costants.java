/*
 * Holds shared constants (activity codes, log tag, preference keys, an intent action) and static
 * helpers. The helpers format elapsed seconds and distances as display or spoken Italian text,
 * parse a MySQL-style date-time string, and round coordinates to five decimals.
 */
package org.pritevel.helloandroid;

import java.util.Date;

public final class Costants {

	// Activities codes
	public static final int ACTIVITY_MAIN        =  1;
	public static final int ACTIVITY_PREFERENCES =  2;
		
	// Log name
	public static final String APP_LOG_NAME = "walking";
	
	// Preferences keys
	public static final String PREFS_LOOPTIMEOUT      = "W_LoopTimeout";
	public static final String PREFS_SERVERADDR       = "W_ServerAddr";
	public static final String PREFS_SEARCHDIST       = "W_SearchDistance";

	// Intents
	public static final String INTENT_FRIENDS_UPDATE = "org.pritevel.helloandroid.WA_FRIENDS_UPDATE";
	
	/**
	 * Splits seconds by repeated division by 60, so 3725 gives 62 whole minutes and 5 seconds,
	 * then 1 hour and 2 minutes: "1h 2m 5s".
	 */
	public static final String writeTimeElapsed(int sec) {
		long ss = Math.round(Math.floor(sec/60.0));
		long secondi = sec - ss*60;
		long mm = Math.round(Math.floor(ss/60.0));
		long minuti = ss - mm*60;
		String out = mm+"h "+ minuti +"m "+ secondi+"s";
		return out;
	}
	
	/**
	 * Splits whole metres into kilometres and remaining metres and omits zero parts, so 2350.4
	 * gives "2km 350m", 1000 gives "1km", and less than half a metre gives an empty string.
	 */
	public static final String writeDistance(float met) {
		String uscita = "";
		long km = Math.round(Math.floor(Math.round(met)/1000.0));
		long mt = Math.round( met - (km*1000));
		if (km>0) uscita+= km+"km";
		if (km>0 && mt>0) uscita+=" ";
		if (mt>0) uscita+=mt+"m";
		return uscita;
	}
	
	/**
	 * Uses the same split as writeDistance, worded for speech and joined with "e".
	 */
	public static final String speakDistance(float met) {
		String uscita = "";
		long km = Math.round(Math.floor(Math.round(met)/1000.0));
		long mt = Math.round( met - (km*1000));
		if (km>0) uscita+= km+" chilometri";
		if (km>0 && mt>0) uscita+=" e ";
		if (mt>0) uscita+=mt+" metri";
		return uscita;
	}
	
	
	/**
	 * Expects "year-month-day hour:minute:second" with one space between date and time. A missing
	 * part throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
	 * The month is stored zero-based and the year as an offset from 1900, as java.util.Date
	 * requires.
	 */
	public static final Date parseMysqlDate(String dt) {
		Date uscita = new Date(); 
		String[] s = dt.split(" ");
		String[] d = s[0].split("-");
		String[] t = s[1].split(":");
		uscita.setSeconds(Integer.parseInt(t[2]));
		uscita.setMinutes(Integer.parseInt(t[1]));
		uscita.setHours(Integer.parseInt(t[0]));
		uscita.setDate(Integer.parseInt(d[2]));
		uscita.setMonth(Integer.parseInt(d[1])-1);
		uscita.setYear(Integer.parseInt(d[0])-1900);
		return uscita;
	}
	
	/**
	 * Scales by 100000, rounds, then scales back, so 12.3456789 becomes "12.34568".
	 */
	public static String round6( float d ){
		return Float.toString( (float) ( Math.round( d * 100000.0 ) / 100000.0 ) );
	} 
	/**
	 * The result is still narrowed to float before it is turned into text.
	 */
	public static String round6( double d ){
		return Float.toString( (float) ( Math.round( d * 100000 ) / 100000.0 ) );
	} 
}
