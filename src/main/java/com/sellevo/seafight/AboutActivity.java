/*
 * Shows the about screen without a title bar. It fills the version label by putting the app's
 * version into a localized format string. It also wires a button that sends an ACTION_VIEW intent
 * with a market search URI, to list the publisher's other apps.
 */
package com.sellevo.seafight;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_view);
		
		TextView version = (TextView)findViewById(R.id.version);
		// The resource string must hold exactly one format placeholder, which receives the version
		// value.
		version.setText(String.format(Messages.get(R.string.version_string), SeaFight.getInstance().version()));
		
		android.widget.Button btnOtherApps = (android.widget.Button)findViewById(R.id.button_other_apps);
		btnOtherApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://search?q=pub:\"Example Studio\"");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// A phone without an app store has nothing to open it with.
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
