/*
 * Edits game options passed in by the caller and returns them when Back is pressed. onCreate
 * copies the intent extras into checkboxes and seek bars. The reset button opens a yes/no dialog
 * whose Yes sets a flag. The Back key collects every widget value plus that flag into a result
 * intent with RESULT_OK. Volume keys are swallowed on both press and release.
 */
package com.sellevo.seafight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

public class OptionsActivity extends Activity {


	private final static int INFO_DIALOG = 1;
	/**
	 * Once set by the dialog's Yes button it is never cleared, so a later No does not undo it.
	 */
	private boolean resetHelpers = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		//Requires to be called before each setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.options_view);
		setVolumeControlStream( AudioManager.STREAM_VOICE_CALL );
		Bundle extras = getIntent().getExtras();
		// Missing keys read as false or 0. The reset button gets its listener only when extras are
		// present.
		if ( extras != null ) {
			((CheckBox)findViewById( R.id.vibrate_on_hit )).setChecked( extras.getBoolean( "vibrate_on_hit" ) );
			((CheckBox)findViewById( R.id.schematic_ships )).setChecked( extras.getBoolean( "schematic_ships" ) );
			((CheckBox)findViewById( R.id.show_messages )).setChecked( extras.getBoolean( "show_turn_messages" ) );
			((CheckBox)findViewById( R.id.double_tap_selection )).setChecked( extras.getBoolean( "double_tap_selection" ) );
			((CheckBox)findViewById( R.id.show_cells_markers )).setChecked( extras.getBoolean( "show_cells_markers" ) );
			((CheckBox)findViewById( R.id.mark_impossible_cells )).setChecked( extras.getBoolean( "mark_impossible_cells" ) );
			((SeekBar)findViewById( R.id.sound_fx_volume )).setProgress( extras.getInt( "sounds_volume" ) );
			((SeekBar)findViewById( R.id.sound_fx_waiting_volume )).setProgress( extras.getInt( "sounds_waiting_volume" ) );
			((Button)findViewById(R.id.button_reset_helpers)).setOnClickListener( new OnClickListener() { 
				public void onClick( View v ) {
					showDialog( INFO_DIALOG );
				}
			} );
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		if ( id == INFO_DIALOG ) { 
			return createInfoDialog();
		}
		return null;
	}

	private Dialog createInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// The Yes handler only records the choice; the caller acts on the reset_helpers extra
		// after this activity finishes.
		builder.setMessage( R.string.reset_helpers_q )
			.setCancelable( true )
			.setIcon( android.R.drawable.ic_dialog_alert )
			.setTitle( Messages.get( R.string.app_name ) )
			.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
						resetHelpers = true;
						dialog.dismiss();
					}
				} )
				.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				} );
		AlertDialog alert = builder.create();
		return alert;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The extra keys match those read in onCreate, including show_turn_messages for the
			// show_messages checkbox, so the caller can pass results straight back in next time.
			final Intent res = new Intent();
			res.putExtra( "vibrate_on_hit", ((CheckBox)findViewById(R.id.vibrate_on_hit)).isChecked() );
			res.putExtra( "schematic_ships", ((CheckBox)findViewById(R.id.schematic_ships)).isChecked() );
			res.putExtra( "sounds_volume", ((SeekBar)findViewById(R.id.sound_fx_volume)).getProgress() );
			res.putExtra( "sounds_waiting_volume", ((SeekBar)findViewById(R.id.sound_fx_waiting_volume)).getProgress() );
			res.putExtra( "show_turn_messages", ((CheckBox)findViewById(R.id.show_messages)).isChecked() );
			res.putExtra( "double_tap_selection", ((CheckBox)findViewById(R.id.double_tap_selection)).isChecked() );
			res.putExtra( "show_cells_markers", ((CheckBox)findViewById(R.id.show_cells_markers)).isChecked() );
			res.putExtra( "mark_impossible_cells", ((CheckBox)findViewById(R.id.mark_impossible_cells)).isChecked() );
			res.putExtra( "reset_helpers", resetHelpers );
			setResult( Activity.RESULT_OK, res );
			finish();
			return false;
		} 
		// Consumed so the system does not react to volume keys while this screen is shown.
		if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}    

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
			return true;
		} 
		return super.onKeyUp( keyCode, event );
	}
}
