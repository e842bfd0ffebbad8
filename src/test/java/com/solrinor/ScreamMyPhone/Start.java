/*
 * Finds the launcher activity through the package manager instead of naming a class, so it follows
 * the manifest. It then runs that activity through its lifecycle and walks the content view
 * depth-first. For each view it prints the resource entry name with a spinner's selection or a
 * text view's text.
 */
package com.solrinor.ScreamMyPhone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app on its host: the manifest's launcher activity under Robolectric, then prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName fails if the class is missing, and asSubclass throws if the launcher
		// component is not an Activity.
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		System.out.println("== " + screen.getSimpleName() + " ==");
		print((ViewGroup) activity.findViewById(android.R.id.content));
	}

	private static void print(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			// Views without an id print with an empty name instead of failing the resource lookup.
			String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			// Spinner is tested first because it is a ViewGroup, so the selected item is printed
			// instead of walking its children; buttons, edit fields and the ad banner are
			// TextViews and go to the next branch.
			if (view instanceof Spinner) {
				System.out.println(name + ": " + ((Spinner) view).getSelectedItem());
			} else if (view instanceof TextView) {
				System.out.println(name + ": " + ((TextView) view).getText());
			} else if (view instanceof ViewGroup) {
				print((ViewGroup) view);
			}
		}
	}
}
