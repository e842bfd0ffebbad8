/*
 * Settings screen for the siren. On creation it requests the missing SMS, boot, network and audio
 * permissions in one batch and, on Android 6.0 and later, opens the Do Not Disturb access settings
 * when that access is lacking. It then fills the form from the "ScreamMyPhone" preferences and
 * loads an ad. The Save button writes the message, activation word, unlock key and two color names
 * back to the same preferences, which ScreamReceiver and ScreamLocked read later. The test button
 * broadcasts the start action and opens ScreamLocked, so the siren and the lock screen can be
 * tried without an SMS. The preference keys and defaults must stay the same in all three classes.
 */
package com.solrinor.ScreamMyPhone;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class ScreamMyPhoneMain extends Activity {
	/**
	 * Must equal the action string that ScreamReceiver compares against, or the test button will
	 * not start the siren.
	 */
	public static final String INTENT_START_SCREAM = "com.solrinor.ScreamMyPhone.START_SCREAMING";
     @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // -----------------------------------------
        // Ask for all missing permissions at once: a request made while another is pending is dropped
        List<String> missingPermissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)  != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.READ_SMS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)  != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.SEND_SMS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)  != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.RECEIVE_SMS);
        }
        // RECEIVE_BOOT_COMPLETED, INTERNET, ACCESS_NETWORK_STATE and MODIFY_AUDIO_SETTINGS are
        // normal permissions, granted at install when they are declared in the manifest, so
        // usually only the SMS entries reach the dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED)  != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)  != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)  != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)  != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (!missingPermissions.isEmpty())
        {
            // toArray(new String[0]) builds an array sized to the list, holding only the
            // permissions still missing.
            ActivityCompat.requestPermissions(this,missingPermissions.toArray(new String[0]),0);
        }
        
		
		
		// Ask for Do Not Disturb access
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Check if the notification policy access has been granted for the app.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			// isNotificationPolicyAccessGranted exists only from API 23, hence the version guard;
			// ScreamReceiver's switch out of silent mode may need this access on newer releases.
			if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
			   Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			   // Opens the system access screen on every launch until the user grants access there
			   // by hand.
			   startActivity(intent);
			}
		}
		
		
		
		// Check if started with the screaming flag
		Bundle extraData = getIntent().getExtras();
		if(extraData != null)
		{
		    // getBoolean returns false when the key is absent, so the log line appears only for an
		    // intent that carries true.
		    Boolean amIScreaming= extraData.getBoolean("com.solrinor.ScreamMyPhone.isScreaming");
		    if(amIScreaming) {
		    	Log.d("AmIScreaming", "YES.. START SCREAMING!!!!");		    	
		    }		    
		}
        
		// Creates a dropdown box
		Spinner spinColor1 = (Spinner) findViewById(R.id.spinColor1);
		Spinner spinColor2 = (Spinner) findViewById(R.id.spinColor2);
		// Both spinners share one adapter over R.array.color_array; the restore code below assumes
		// that array runs WHITE, BLACK, BLUE, CYAN, GRAY, GREEN, MAGENTA, RED, YELLOW.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.color_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinColor1.setAdapter(adapter);
		spinColor2.setAdapter(adapter);

		
		// Save the custom settings
		Button btnSaveCustomMessage = (Button)findViewById(R.id.btnSave);
		btnSaveCustomMessage.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Spinner spinColor1 = (Spinner) findViewById(R.id.spinColor1);
					Spinner spinColor2 = (Spinner) findViewById(R.id.spinColor2);					
					EditText txtCustomMessage = (EditText)findViewById(R.id.txtCustomMessage);
					EditText txtCustomActivation = (EditText)findViewById(R.id.txtCustomActivation);
					EditText txtCustomUnlock = (EditText)findViewById(R.id.txtCustomUnlock);
					SharedPreferences settings = getSharedPreferences("ScreamMyPhone", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
		            editor.putString("CustomMessage", txtCustomMessage.getText().toString());
		            editor.putString("CustomActivation", txtCustomActivation.getText().toString());
		            editor.putString("CustomUnlock", txtCustomUnlock.getText().toString());
		            // The item text is stored as it is and later goes to Color.parseColor in
		            // ScreamLocked, so every array entry must be a name parseColor accepts.
		            editor.putString("CustomColor1", spinColor1.getSelectedItem().toString());
		            editor.putString("CustomColor2", spinColor2.getSelectedItem().toString());
		            // commit writes synchronously, so the new values are on disk before the toast
		            // appears and before any later SMS is checked.
		            editor.commit();                			
                	CharSequence text = "New Settings has been saved!";
                	int duration = Toast.LENGTH_LONG;
                	Toast t = Toast.makeText(getApplicationContext(), text, duration);
                	t.show();
				}
			}
		 );		
		
		// Before screaming user may test the new settings, they would have to see lock screen
		Button btnTestSettings = (Button)findViewById(R.id.btnTestSettings);
		btnTestSettings.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                Context context = getApplicationContext();
                Intent intentScreamer = new Intent();
                intentScreamer.setAction(INTENT_START_SCREAM);
                // Starts the siren through the same receiver path that an activation SMS takes.
                context.sendBroadcast(intentScreamer);

                // Started from an activity context, so this intent needs no NEW_TASK flag, unlike
                // the one in the receiver.
                Intent intentStartGUI = new Intent(context, ScreamLocked.class);
                startActivity(intentStartGUI);				
				}
			}
		 );
		
		EditText txtCustomMessage = (EditText)findViewById(R.id.txtCustomMessage);
		EditText txtCustomActivation = (EditText)findViewById(R.id.txtCustomActivation);
		EditText txtCustomUnlock = (EditText)findViewById(R.id.txtCustomUnlock);
		SharedPreferences settings = getSharedPreferences("ScreamMyPhone", MODE_PRIVATE);
		txtCustomMessage.setText(settings.getString("CustomMessage", "This phone is locked!"));
		txtCustomActivation.setText(settings.getString("CustomActivation", "SCREAM"));
		// These defaults match the ones ScreamReceiver and ScreamLocked fall back to, so the form
		// shows what is actually in effect.
		txtCustomUnlock.setText(settings.getString("CustomUnlock", "123"));

	    String selectedColor1 = settings.getString("CustomColor1", "WHITE");
	    String selectedColor2 = settings.getString("CustomColor2", "BLACK");		
		
	    // Maps each saved name to its spinner position; a name outside these nine, such as "PINK",
	    // leaves the spinner on its first entry.
	    if (selectedColor1.equals("WHITE")) {
	    	spinColor1.setSelection(0);
	    } else if (selectedColor1.equals("BLACK")) {
	    	spinColor1.setSelection(1);
    	} else if (selectedColor1.equals("BLUE")) {
	    	spinColor1.setSelection(2);	    	
    	} else if (selectedColor1.equals("CYAN")) {
	    	spinColor1.setSelection(3);	    	
    	} else if (selectedColor1.equals("GRAY")) {
	    	spinColor1.setSelection(4);	    	
    	} else if (selectedColor1.equals("GREEN")) {
	    	spinColor1.setSelection(5);	    	
    	} else if (selectedColor1.equals("MAGENTA")) {
	    	spinColor1.setSelection(6);	    	
    	} else if (selectedColor1.equals("RED")) {
	    	spinColor1.setSelection(7);	    	
    	} else if (selectedColor1.equals("YELLOW")) {
	    	spinColor1.setSelection(8);	    	
    	} 


	    if (selectedColor2.equals("WHITE")) {
	    	spinColor2.setSelection(0);
	    } else if (selectedColor2.equals("BLACK")) {
	    	spinColor2.setSelection(1);
    	} else if (selectedColor2.equals("BLUE")) {
	    	spinColor2.setSelection(2);	    	
    	} else if (selectedColor2.equals("CYAN")) {
	    	spinColor2.setSelection(3);	    	
    	} else if (selectedColor2.equals("GRAY")) {
	    	spinColor2.setSelection(4);	    	
    	} else if (selectedColor2.equals("GREEN")) {
	    	spinColor2.setSelection(5);	    	
    	} else if (selectedColor2.equals("MAGENTA")) {
	    	spinColor2.setSelection(6);	    	
    	} else if (selectedColor2.equals("RED")) {
    		spinColor2.setSelection(7);
    	} else if (selectedColor2.equals("YELLOW")) {
	    	spinColor2.setSelection(8);	    	
    	} 	    
	    
 	    
        // CODE TO ENABLE ADS
        MobileAds.initialize(this,"ca-app-pub-0000000000000000/0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads the banner asynchronously over the network; the rest of the screen does not wait
        // for it.
        mAdView.loadAd(adRequest); 	    
	    
    }
}
