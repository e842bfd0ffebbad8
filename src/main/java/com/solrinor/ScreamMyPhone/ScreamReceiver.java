/*
 * Handles four broadcasts in one onReceive. Boot completion is only logged. An incoming SMS whose
 * body starts with the saved activation word broadcasts the start action, opens ScreamLocked and
 * texts a confirmation back to the sender. The start action leaves silent mode, raises music and
 * ring volume to their maximums, sets "ScreamerIsLocked" to "1" and loops the siren. The stop
 * action sets that flag to "0" and releases the player. The player sits in a static field, so a
 * stop broadcast handled by a new receiver instance still reaches the player that a start created.
 */
package com.solrinor.ScreamMyPhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class ScreamReceiver extends BroadcastReceiver {

	public static final String INTENT_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String INTENT_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String INTENT_START_SCREAM = "com.solrinor.ScreamMyPhone.START_SCREAMING";
	public static final String INTENT_STOP_SCREAM = "com.solrinor.ScreamMyPhone.STOP_SCREAMING";
	/**
	 * Static fields last only as long as the process, so if the process has been restarted this is
	 * null again.
	 */
	private static MediaPlayer mediaPlayer;	
	private static AudioManager audioManager;
	String bestProvider; 

    @Override
    public void onReceive(Context context, Intent intent) {
    	// These are separate if blocks; each action string matches at most one of them.
    	if (intent.getAction().equals(INTENT_BOOT_COMPLETED)) {
    		Log.d("ScreamerOnReceive", "Hey, I just finied Booting and I'm called!");
    	}
    	
    	if (intent.getAction().equals(INTENT_SMS_RECEIVED)) {
    		Log.d("ScreamerOnReceive", "Hey, I got new SMS lets check it out!");
    		Bundle bundle = intent.getExtras();
    		SmsMessage[] msg = null;
    		String smsText = "";
    		if (bundle != null) {
    			// "pdus" holds one raw PDU per message part, and each part is decoded and checked
    			// on its own below.
    			Object[] pdus = (Object[]) bundle.get("pdus");
    			msg = new SmsMessage[pdus.length];
    			for (int i = 0; i < msg.length; i++) {
    			    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
    	                // On API 23 and later the "format" extra (3gpp or 3gpp2) tells
    	                // createFromPdu how to decode the bytes.
    	                String format = bundle.getString("format");
    	                msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i],format);
    	                
    			    } else {
    	                msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
    			    }
    	                
    				// smsText keeps growing across the parts and is used only for logging.
    				smsText += "Sms from " + msg[i].getOriginatingAddress();
    				smsText += " :";
    				smsText += msg[i].getMessageBody().toString();
    				smsText += "\n";
    				Log.d("ScreamerOnReceive_SMSCONTENT", smsText);
    				
    		    	SharedPreferences settings = context.getSharedPreferences("ScreamMyPhone", Context.MODE_PRIVATE);
    		        String activationKey = settings.getString("CustomActivation", "SCREAM");
    		        // Case-sensitive prefix match: with the default "SCREAM", "SCREAM now"
    		        // triggers the siren and "scream now" does not.
    		        if (msg[i].getMessageBody().startsWith(activationKey)) {
    		        	Log.d("ScreamerOnReceive", "SENDING SIGNAL TO SCREAMMMM!!!");
    		        	Intent intentScreamer = new Intent();
    		        	intentScreamer.setAction(INTENT_START_SCREAM);
    		        	context.sendBroadcast(intentScreamer);

    		            Intent intentStartGUI = new Intent(context, ScreamLocked.class);
    		            // A receiver's context is not an activity, so starting one from here needs
    		            // FLAG_ACTIVITY_NEW_TASK.
    		            intentStartGUI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		            context.startActivity(intentStartGUI);   
    		            
    		            String strPhone=msg[i].getOriginatingAddress();
    		            String strMessage="Command executed! -Scream My Phone-";
    		            SmsManager sms = SmsManager.getDefault();
    		            // The confirmation goes back to the address the trigger came from, with no
    		            // sent or delivery callbacks.
    		            sms.sendTextMessage(strPhone, null, strMessage, null, null);     		            
    		        }    				
    				
    			}
    		}
    	}
     	
    	if (intent.getAction().equals(INTENT_START_SCREAM)) {
    		Log.d("ScreamerOnReceive", "Hey, Someone ask me to start screaming!");
    		// Check to see if we are in silent mode    		
    		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	    Log.d("mode", "mode = " + audioManager.getRingerMode());
    	    // Only silent mode is raised to normal; vibrate mode is left as it is.
    	    if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT)
    	    	audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);    	    
    	    
    	    // Changing volumes
    	    Log.d("ScreamerOnReceive_Volume", "Current Music (Before) = " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));    	    
    	    Log.d("ScreamerOnReceive_Volume", "Current Ringer (Before) = " + audioManager.getStreamVolume(AudioManager.STREAM_RING));
    	    Log.d("ScreamerOnReceive_Volume", "Max Music = " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    	    Log.d("ScreamerOnReceive_Volume", "Max Ringer = " + audioManager.getStreamVolume(AudioManager.STREAM_RING));

    	    // Flag 0 changes the volume without showing the volume panel or playing a feedback
    	    // sound.
    	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    	    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

    	    Log.d("ScreamerOnReceive_Volume", "Current Music (After) = " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));    	    
    	    Log.d("ScreamerOnReceive_Volume", "Current Ringer (After) = " + audioManager.getStreamVolume(AudioManager.STREAM_RING));
    	    // Changing volumes Code Ends 
    		
    		
    		// Lock the screaming.. so it is not interrupted
	        SharedPreferences settings = context.getSharedPreferences("ScreamMyPhone", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
            editor.putString("ScreamerIsLocked", "1");
            editor.commit();
    		    		
            // Release the siren of an earlier start, so that no player is left looping
            if (mediaPlayer != null)
                mediaPlayer.release();
            // Releasing the earlier player before replacing it frees its resources.
            // MediaPlayer.create returns a player that is already prepared, so the prepare call
            // below throws IllegalStateException, which the empty catch swallows.
            mediaPlayer = MediaPlayer.create(context, R.raw.siren);
            
            try {
                mediaPlayer.prepare();
                }
                catch(Exception e){};
            
            
            // Looping keeps the siren going until a stop broadcast arrives.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();    		
    	}
    	
    	if (intent.getAction().equals(INTENT_STOP_SCREAM)) {
    		Log.d("ScreamerOnReceive", "Hey, I'm tired... Lets stop it here!");
    		
    		// Unlock the screaming
	        SharedPreferences settings = context.getSharedPreferences("ScreamMyPhone", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
            // The flag is stored as the strings "1" and "0"; this class only writes it.
            editor.putString("ScreamerIsLocked", "0");
            editor.commit();
            
            // The null check covers a stop that arrives with no siren playing; setting the field
            // to null lets the next start create a fresh player.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
    	}
    	     	     	
    }
}
