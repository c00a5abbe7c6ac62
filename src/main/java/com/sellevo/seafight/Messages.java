/*
 * Looks up a string resource by id, returning "!id!" when the lookup throws.
 */
package com.sellevo.seafight;

public class Messages {
	private Messages() {
	}
	
	public static String get( int key ) {
		String result;
		try {
			result = SeaFight.getInstance().getString( key );
		} catch ( Exception e ) {
			result = "!" + key + "!";
		}
		return result;
	}
}
