/*
 * Help screen whose spinner chooses which help text the TextView shows, mapping positions 0 to 5
 * to help_windows, help_cc, help_xbox, help_ps3, help_xbmc and help_other.
 */
package amo.castie.roku;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class Help extends Activity {
	
	private TextView helpText;
	private Spinner spinner;
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        helpText = (TextView)findViewById(R.id.lTxt);
        
        spinner = (Spinner) findViewById(R.id.dd1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner entries must follow this order; a position past 5 matches no case
				// and leaves the current text unchanged.
				switch (position) {
				case 0:
					helpText.setText(R.string.help_windows);
					break;
				case 1:
					helpText.setText(R.string.help_cc);
					break;	
				case 2:
					helpText.setText(R.string.help_xbox);
					break;	
				case 3:
					helpText.setText(R.string.help_ps3);
					break;
				case 4:
					helpText.setText(R.string.help_xbmc);
					break;
				case 5:
					helpText.setText(R.string.help_other);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        	
        });
	}
}
