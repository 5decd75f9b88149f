/*
 * Builds main under Robolectric and prints a text picture of its first screen: the search box, the
 * button label, each category and, if one is showing, the latest dialog's title and message. It
 * starts no server, so DealServer must already be listening on its port. It asserts nothing, so it
 * passes whenever main can start.
 */
package com.velnovex.cn360;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here: runs the launcher activity main under Robolectric, its host, against the
 * stub server already running on this machine, and prints what its screen shows.
 * Not part of the test run; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void main() {
		main a = Robolectric.buildActivity(main.class).setup().get();
		StringBuilder screen = new StringBuilder("\n== main ==\n");
		screen.append("[search box: \"").append(((EditText) a.findViewById(R.id.searchtext)).getText()).append("\"] ");
		screen.append("[").append(((Button) a.findViewById(R.id.searchBtn)).getText()).append("]\n");
		ListView categories = (ListView) ((ViewFlipper) a.findViewById(R.id.menu)).getChildAt(0);
		for (int i = 0; i < categories.getCount(); i++)
			screen.append("  ").append(categories.getItemAtPosition(i)).append('\n');
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when main raised no dialog; isShowing leaves out one already dismissed.
		if (dialog != null && dialog.isShowing())
			screen.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage()).append('\n');
		System.out.println(screen);
	}
}
