/*
 * Fills each row of the wait-for-opponent list from the activity's playersList. It shows the
 * login, how long the player has waited, and game counts that are requested lazily from the
 * activity the first time a row is drawn without them.
 */
package com.sellevo.seafight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WaitNetworkListAdapter extends ArrayAdapter<PlayerInfoItem> {

    private WaitNetworkActivity mContext;

    public WaitNetworkListAdapter(WaitNetworkActivity context, int textViewResourceId, ArrayList<PlayerInfoItem> items) 
    {
            super(context, textViewResourceId, items);
            this.mContext = context;
    }

    @Override
    public View getView(int  position, View convertView, ViewGroup parent) 
    {
            View v = convertView;
            if (v == null) 
            {
                // A recycled row is reused as is. Every field below is therefore set on each call,
                // so no value from a previous player is left behind.
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.levellistrow, null);
            }
            PlayerInfoItem i = mContext.playersList.get(position);
            if (i != null) 
            {
            	boolean isAutoAccept = i.auto_accept != 0;
        		LinearLayout ll = (LinearLayout)v.findViewById(R.id.LinearLayout03);
        		// A green background marks auto-accept players. A color of 0 is fully transparent
        		// and clears the mark on reused rows.
        		ll.setBackgroundColor(isAutoAccept ? 0xFF00AA00 : 0);

            	TextView tt = (TextView) v.findViewById(R.id.username);
                tt.setText(i.login());                            
                // registered holds a waiting time in seconds and must be numeric, or parseInt
                // throws. A negative value means a bot.
                int wt = Integer.parseInt(i.registered);
                if(wt >= 0)
                {
	                // For example, 125 seconds gives minutes 2 and seconds 5, which formats as
	                // "2:05".
	                int minutes = wt / 60;
	                int seconds = wt - minutes * 60;
                	int resID = (isAutoAccept ? R.string.wait_aa_time_format : R.string.wait_time_format); 
                    tt = (TextView) v.findViewById(R.id.waiting);
        			tt.setText(
        					String.format(
        		                   Messages.get(resID),
        		                   String.format("%d:%02d", minutes, seconds)));               
                }
                else
                {
                    tt = (TextView) v.findViewById(R.id.waiting);
        			tt.setText(Messages.get(R.string.waiting_is_a_bot));               
                }
                // A negative total_games means the stats are not loaded yet, so the activity is
                // asked to fetch them for this position.
                if(i.total_games < 0)
                	mContext.queryInfoFor(position);
                // This is a separate test rather than an else. If queryInfoFor has already filled
                // total_games, the counts are shown on this same pass.
                if(i.total_games >= 0)
                {
                	tt = (TextView) v.findViewById(R.id.total_games);
        		    tt.setText(String.format(
     	                   Messages.get(R.string.total_games_fmt),
     	                   i.total_games));               
                	tt = (TextView) v.findViewById(R.id.typed_games);
        		    tt.setText(String.format(
        	                   Messages.get(R.string.typed_games_fmt),
        	                   i.total_defeats));               
                }
                else
                {
                    // Blanks the stat fields while loading, so a reused row does not show another
                    // player's counts.
                    tt = (TextView) v.findViewById(R.id.total_games);
                    tt.setText("");
                    tt = (TextView) v.findViewById(R.id.typed_games);
                    tt.setText("");
                }
            }
            return v;
    }

}
