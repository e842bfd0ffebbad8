/*
 * Full-screen lock shown while the siren plays. onCreate reads the unlock key, message and two
 * color names from the "ScreamMyPhone" preferences, then starts a timer that swaps the two colors
 * between the top and bottom bars on every 500 ms tick. Typing the matching key and pressing Enter
 * broadcasts the stop action and finishes the activity, and onDestroy cancels the timer. Hardware
 * keys are consumed so they have no effect.
 */
package com.solrinor.ScreamMyPhone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ScreamLocked extends Activity {
	String Password;
	TextView tvLockedTopBar;
	TextView tvLockedBottomBar;
	EditText txtPassword;
	String selectedColor1;
	String selectedColor2;
	myGuiTimerUpdater cdt;
	public static final String INTENT_STOP_SCREAM = "com.solrinor.ScreamMyPhone.STOP_SCREAMING";
	public static final String INTENT_START_SCREAM = "com.solrinor.ScreamMyPhone.START_SCREAMING";

	// Swallow all hardware keys while locked
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_locked);

		SharedPreferences settings = getSharedPreferences("ScreamMyPhone", MODE_PRIVATE);
		// The default "123" matches the one the settings screen shows, so a device that never
		// saved settings still unlocks with 123.
		Password = settings.getString("CustomUnlock", "123");		
		TextView tvLockedTitle = (TextView)findViewById(R.id.tvLockedTitle);
		tvLockedTitle.setText("Device Locked!!!\n" + settings.getString("CustomMessage", "This phone is locked!"));

	    selectedColor1 = settings.getString("CustomColor1", "WHITE");
	    selectedColor2 = settings.getString("CustomColor2", "BLACK");		
		
		tvLockedTopBar = (TextView)findViewById(R.id.tvLockedTopBar);
		tvLockedBottomBar = (TextView)findViewById(R.id.tvLockedBottomBar);
		// One hour at 500 ms per tick gives about 7200 swaps; after that onFinish does nothing and
		// the bars keep their last colors.
		cdt = new myGuiTimerUpdater(3600000, 500);
		cdt.start();	
		
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		txtPassword.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the key is the "enter" button
		        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
		          // Act once per press: the key up only gets swallowed
		          if (event.getAction() != KeyEvent.ACTION_DOWN)
		        	  return true;
		          String txPassword = txtPassword.getText().toString();
		          // Exact, case-sensitive comparison with the saved key.
		          if (txPassword.equals(Password)) {
		        	  Log.d("ScreamMyPhoneMain", "SENDING SIGNAL TO STOP!!!!");
		        	  Intent intentScreamer = new Intent();
		        	  intentScreamer.setAction(INTENT_STOP_SCREAM);
		        	  sendBroadcast(intentScreamer);
		        	  // The broadcast goes out before finish, so the receiver stops the siren even
		        	  // though this activity is then gone.
		        	  finish();
		          }
		          else {
		        	  Toast toast = Toast.makeText(ScreamLocked.this, "Invalid Unlock Key!", Toast.LENGTH_LONG);
		        	  toast.show();
		          }
		          return true;
		        }
		        return false;
		    }
		});		

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the ticks from touching the views of a destroyed activity.
		cdt.cancel();
		super.onDestroy();
	}

/**
 * Holds 0 or 1 and decides which saved color goes on top at the next tick.
 */
int curColor = 0;		
	public class myGuiTimerUpdater extends CountDownTimer  {			 
		public myGuiTimerUpdater(long powerOnTime, long timeInterval) {
			super(powerOnTime, timeInterval);
		}
       public void onFinish() {          
       }
       @Override
       public void onTick(long milisUntilFinished) {           
    	   if (curColor == 0) {
    	       // Color.parseColor accepts color names such as those the settings spinner saves; a
    	       // name it does not know throws IllegalArgumentException.
    	       tvLockedTopBar.setBackgroundColor(Color.parseColor(selectedColor1));
    	       tvLockedBottomBar.setBackgroundColor(Color.parseColor(selectedColor2));
    	       curColor = 1;          	   
    	   } else {
    	       tvLockedTopBar.setBackgroundColor(Color.parseColor(selectedColor2));
    	       tvLockedBottomBar.setBackgroundColor(Color.parseColor(selectedColor1));
    	       curColor = 0;
    	   }
       }
	}	
}
