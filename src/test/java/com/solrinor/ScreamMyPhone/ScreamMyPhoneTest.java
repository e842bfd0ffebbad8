/*
 * Robolectric tests drive the settings screen, SMS and scream broadcasts, and the lock screen,
 * then check the results in shared preferences, started activities, the shadow SMS manager, audio
 * state and the receiver's static media player. setUp runs before each test. It registers the
 * siren resource with the shadow media player and clears the last sent SMS. Tests that send a
 * broadcast or click a button idle the main looper before asserting, so queued receivers and
 * callbacks have run. The lock flag is read as the string "1" or "0" under ScreamerIsLocked in the
 * "ScreamMyPhone" preference file.
 */
package com.solrinor.ScreamMyPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreamMyPhoneTest {
	/**
	 * The test application, used to send broadcasts and to find the activities the receivers
	 * start.
	 */
	private Application app;
	/**
	 * Preference file shared by the receivers and both activities; the tests read the app's state
	 * from it and also seed it.
	 */
	private SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The name must match the file the app writes, or every read here would come back null.
		settings = app.getSharedPreferences("ScreamMyPhone", Context.MODE_PRIVATE);
		// ShadowMediaPlayer cannot prepare a data source it has no media info for; MediaInfo(1000,
		// 0) gives the siren a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				Uri.parse("android.resource://com.solrinor.ScreamMyPhone/" + R.raw.siren)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Clearing this lets the null check in smsNotStartingWithActivationWordDoesNothing mean
		// that no reply was sent during that test.
		smsManager().clearLastSentTextMessageParams();
	}

	@Test
	public void settingsScreenAsksForAccessAndShowsDefaults() {
		Activity main = Robolectric.setupActivity(ScreamMyPhoneMain.class);
		// Only the first and last requested permissions are checked, so permissions can be added
		// in between without breaking this test.
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_SMS, asked[0]);
		assertEquals(Manifest.permission.MODIFY_AUDIO_SETTINGS, asked[asked.length - 1]);
		// The notification policy access screen is the first activity started; tests that expect a
		// later activity must take this one off the queue first.
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals("This phone is locked!", text(main, R.id.txtCustomMessage));
		assertEquals("SCREAM", text(main, R.id.txtCustomActivation));
		assertEquals("123", text(main, R.id.txtCustomUnlock));
		Spinner spinColor1 = main.findViewById(R.id.spinColor1);
		// Nine colours with YELLOW at index 8; the defaults are WHITE for the first bar and BLACK
		// for the second.
		assertEquals(9, spinColor1.getCount());
		assertEquals("YELLOW", spinColor1.getItemAtPosition(8).toString());
		assertEquals("WHITE", spinColor1.getSelectedItem().toString());
		assertEquals("BLACK", ((Spinner) main.findViewById(R.id.spinColor2)).getSelectedItem().toString());
		// "Ad" is the text AdView.loadAd sets, so this shows the banner was loaded during setup.
		assertEquals("Ad", text(main, R.id.adView));
	}

	// With the saved colours chosen again when the screen reopens
	@Test
	public void savedSettingsComeBackOnReopen() {
		// Positions 7 and 8 are RED and YELLOW, as the reopen checks below confirm.
		Activity main = Robolectric.setupActivity(ScreamMyPhoneMain.class);
		((EditText) main.findViewById(R.id.txtCustomMessage)).setText("Give it back");
		((EditText) main.findViewById(R.id.txtCustomActivation)).setText("HOWL");
		((EditText) main.findViewById(R.id.txtCustomUnlock)).setText("9876");
		((Spinner) main.findViewById(R.id.spinColor1)).setSelection(7);
		((Spinner) main.findViewById(R.id.spinColor2)).setSelection(8);
		main.findViewById(R.id.btnSave).performClick();
		assertEquals("New Settings has been saved!", ShadowToast.getTextOfLatestToast());
		// Colours are stored by name, so position 7 is saved as "RED" rather than as an index.
		assertEquals("RED", settings.getString("CustomColor1", null));

		// A new instance can only get these values back through the preferences written on save.
		Activity reopened = Robolectric.setupActivity(ScreamMyPhoneMain.class);
		assertEquals("Give it back", text(reopened, R.id.txtCustomMessage));
		assertEquals("HOWL", text(reopened, R.id.txtCustomActivation));
		assertEquals("9876", text(reopened, R.id.txtCustomUnlock));
		assertEquals("RED", ((Spinner) reopened.findViewById(R.id.spinColor1)).getSelectedItem().toString());
		assertEquals("YELLOW", ((Spinner) reopened.findViewById(R.id.spinColor2)).getSelectedItem().toString());
	}

	@Test
	public void testSettingsScreamsAndOpensLockScreen() {
		Activity main = Robolectric.setupActivity(ScreamMyPhoneMain.class);
		// Discards the notification settings intent, so the next call returns the activity started
		// by the test button.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.btnTestSettings).performClick();
		// Work queued by the click must run before the lock flag is written and the lock screen is
		// started.
		ShadowLooper.idleMainLooper();
		assertEquals("1", settings.getString("ScreamerIsLocked", null));
		assertEquals(ScreamLocked.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void activationSmsScreamsLocksAndAnswers() {
		// The body starts with the default activation word SCREAM, and the trailing words do not
		// stop a match.
		app.sendBroadcast(sms("+15551234567", "SCREAM now"));
		ShadowLooper.idleMainLooper();
		assertEquals("1", settings.getString("ScreamerIsLocked", null));
		// The activity is started from the application context, so it is read from the
		// application's shadow and not from an activity.
		assertEquals(ScreamLocked.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		ShadowSmsManager.TextSmsParams reply = smsManager().getLastSentTextMessageParams();
		assertEquals("+15551234567", reply.getDestinationAddress());
		// The reply goes back to the sender's number with this fixed text.
		assertEquals("Command executed! -Scream My Phone-", reply.getText());
	}

	@Test
	public void smsNotStartingWithActivationWordDoesNothing() {
		// The activation word appears, but not at the start of the message.
		app.sendBroadcast(sms("+15551234567", "please SCREAM"));
		ShadowLooper.idleMainLooper();
		// Null, not "0": nothing writes the flag on this path.
		assertNull(settings.getString("ScreamerIsLocked", null));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(smsManager().getLastSentTextMessageParams());
	}

	// From a silent ringer
	@Test
	public void screamRestoresRingerMaxesVolumesAndLoopsSiren() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// Volume 1 on both streams makes it visible when the scream raises them to the maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
		scream();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals("1", settings.getString("ScreamerIsLocked", null));
		assertTrue(siren().isPlaying());
		assertTrue(siren().isLooping());
	}

	@Test
	public void lockScreenShowsMessageFlashesBarsAndSwallowsKeys() {
		// commit() writes synchronously, so the lock screen reads these values as it is created.
		settings.edit().putString("CustomMessage", "Return me").putString("CustomColor1", "RED").putString("CustomColor2", "BLUE").commit();
		Activity locked = Robolectric.setupActivity(ScreamLocked.class);
		assertEquals("Device Locked!!!\nReturn me", text(locked, R.id.tvLockedTitle));
		assertEquals(Color.RED, background(locked, R.id.tvLockedTopBar));
		assertEquals(Color.BLUE, background(locked, R.id.tvLockedBottomBar));
		// After 500 ms the two bar colours have swapped places.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(Color.BLUE, background(locked, R.id.tvLockedTopBar));
		assertEquals(Color.RED, background(locked, R.id.tvLockedBottomBar));
		locked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		locked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key press does not close the lock screen.
		assertFalse(locked.isFinishing());
	}

	// After the scream was started twice
	@Test
	public void unlockCodeStopsScreamAndClosesLockScreen() {
		scream();
		// siren() reads the receiver's static field after each scream, so first and second hold
		// whichever player was current at that moment; unlocking must leave neither of them
		// started.
		MediaPlayer first = siren();
		scream();
		MediaPlayer second = siren();
		Activity locked = Robolectric.setupActivity(ScreamLocked.class);
		// "123" is the default unlock code shown on the settings screen.
		enterCode(locked, "123");
		ShadowLooper.idleMainLooper();
		assertTrue(locked.isFinishing());
		// Unlocking writes "0" instead of removing the key.
		assertEquals("0", settings.getString("ScreamerIsLocked", null));
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
	}

	@Test
	public void wrongUnlockCodeStaysLocked() {
		scream();
		Activity locked = Robolectric.setupActivity(ScreamLocked.class);
		// One digit away from the default code "123".
		enterCode(locked, "124");
		ShadowLooper.idleMainLooper();
		assertEquals("Invalid Unlock Key!", ShadowToast.getTextOfLatestToast());
		assertFalse(locked.isFinishing());
		assertEquals("1", settings.getString("ScreamerIsLocked", null));
	}

	@Test
	public void bootCompletedReachesReceiver() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// Only the first log entry under this tag is checked.
		assertEquals("Hey, I just finied Booting and I'm called!", ShadowLog.getLogsForTag("ScreamerOnReceive").get(0).msg);
	}

	/**
	 * Sends the app's start-scream action directly, without any SMS parsing, and idles so the
	 * receiver has finished before the caller asserts.
	 */
	private void scream() {
		app.sendBroadcast(new Intent(ScreamMyPhoneMain.INTENT_START_SCREAM));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A single ENTER key-down is enough for the lock screen to check the code; no key-up is sent.
	 */
	private static void enterCode(Activity locked, String code) {
		EditText txtPassword = locked.findViewById(R.id.txtPassword);
		txtPassword.setText(code);
		txtPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int background(Activity activity, int id) {
		// Throws ClassCastException if the view's background is not a plain ColorDrawable.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	private static ShadowSmsManager smsManager() {
		// Shadow of the default SmsManager, which records the reply the receiver sends.
		return shadowOf(SmsManager.getDefault());
	}

	/**
	 * Reads the private static field through reflection; it returns null before the first scream,
	 * and a renamed field becomes an AssertionError.
	 */
	private static MediaPlayer siren() {
		try {
			Field mediaPlayer = ScreamReceiver.class.getDeclaredField("mediaPlayer");
			mediaPlayer.setAccessible(true);
			return (MediaPlayer) mediaPlayer.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// An SMS_RECEIVED broadcast holding one GSM SMS-DELIVER PDU, as the phone's radio hands it on
	private static Intent sms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes, so the plus sign is dropped: "+15551234567"
		// gives 11.
		pdu.write(from.replace("+", "").length());
		// The returned bytes hold the type-of-address byte followed by the BCD-packed digits,
		// which is the layout the PDU expects after the length.
		byte[] address = PhoneNumberUtils.networkPortionToCalledPartyBCD(from);
		pdu.write(address, 0, address.length);
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit alphabet
		// Fixed seven-byte service centre timestamp; no assertion reads it.
		byte[] timestamp = {0x62, 0x21, 0x71, 0x32, 0x14, 0x00, 0x00};
		pdu.write(timestamp, 0, timestamp.length);
		try {
			// The packed result starts with the septet count, which acts as the user data length
			// field; text that cannot be encoded in 7 bits throws and fails the test.
			byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
			pdu.write(userData, 0, userData.length);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// "pdus" holds one byte array per message part, and the "3gpp" format makes the platform
		// decode the PDU as GSM.
		return new Intent(ScreamReceiver.INTENT_SMS_RECEIVED)
				.putExtra("pdus", new Object[] {pdu.toByteArray()})
				.putExtra("format", "3gpp");
	}
}
