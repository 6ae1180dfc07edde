/*
 * Shows a dialog where the user sets the call bitrate with a seek bar. The label follows the bar
 * while it is dragged. OK converts the bar position to bits per second, stores it as the
 * "pref_bitrate" preference, reloads preferences and closes the dialog. Default only moves the
 * bar, and nothing is saved until OK is pressed.
 */
package com.pelvara.awaaz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class BitrateSelector extends Dialog implements
		android.view.View.OnClickListener {

	private Context context;
	private SeekBar seekbar;
	private TextView txtBitrate;

	public BitrateSelector(Context context) {
		super(context);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Bandwidth Usage");
		setContentView(R.layout.dialog_bitrate);

		seekbar = (SeekBar) findViewById(R.id.seekBarBitrate);
		txtBitrate = (TextView) findViewById(R.id.textview_bitrate);

		// Utils.prefBitrate is in bits per second, so it is divided by 1000 for the label. Integer
		// division drops any remainder below 1 Kbit/s.
		txtBitrate.setText(Utils.prefBitrate / 1000 + " Kbits/s");
		
		Log.d("Zip Phone", "Current bitrate: " + Utils.prefBitrate);

		// Seekbar steps are 1 Kbit/s, starting at 3 Kbits/s
		seekbar.setMax(61);
		// Progress counts whole Kbit/s above the minimum. With setMax(61) the range is 0 to 61,
		// which the label shows as 3 to 64 Kbits/s.
		seekbar.setProgress((Utils.prefBitrate - Utils.MINIMUM_BITRATE) / 1000);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label is progress plus 3. For example, progress 29 shows "32 Kbits/s".
				txtBitrate
						.setText(Integer.toString(progress + 3) + " Kbits/s");
			}

		});
		
		Button okButton = (Button) findViewById(R.id.buttonBitrateOk);
		okButton.setOnClickListener(this);
		Button defaultButton = (Button) findViewById(R.id.buttonBitrateDefault);
		defaultButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBitrateOk:

			// This inverts the mapping used at setProgress. For example, progress 10 gives 10000
			// plus Utils.MINIMUM_BITRATE.
			int selectedBitRate = (seekbar.getProgress() * 1000) + Utils.MINIMUM_BITRATE;
			Log.d("Zip Phone", "Setting bitrate: " + selectedBitRate);

			Utils.setPreference(context, "pref_bitrate",
					Integer.toString(selectedBitRate));
			Utils.loadPreferences(context);
			dismiss();
			break;
		case R.id.buttonBitrateDefault:
			// setProgress fires onProgressChanged, so the label updates to "32 Kbits/s" right
			// away. The value is stored only when OK is pressed.
			seekbar.setProgress(29);
			break;
		}
	}
}
