/*
 * Holds one player's profile and game totals, where -1 totals mean not yet known. Its static
 * helpers cut a JID at the first '@' or at the first '/'.
 */
package com.sellevo.seafight;

public class PlayerInfoItem {
    public String name;
    public String jid;
    public String registered;
    public int auto_accept;
    public int total_games;
    public int total_wins;
    public int total_defeats;
    public PlayerInfoItem() {
        name = "";
        jid = "";
    	registered = "";
        auto_accept = 0;
        total_games = -1;
        total_wins = -1;
        total_defeats = -1;
    }
    public String login() {
    	return jidName( jid );
    }
    /**
     * For example, "bob@host/r" gives "bob"; a JID without '@' is returned whole.
     */
    public static String jidName( String jid ) {
		int loc = jid.indexOf( '@' );
		if ( loc != -1 ) {
			return jid.substring( 0, loc );
		}
		return jid;    	
    }
    /**
     * For example, "bob@host/r" gives "bob@host".
     */
    public static String jidNoRes( String jid ) {
		int loc = jid.indexOf( '/' );
		if ( loc != -1 ) {
			return jid.substring( 0, loc );
		}
		return jid;    	
    }
}
