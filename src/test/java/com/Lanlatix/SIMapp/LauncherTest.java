/*
 * Finds the launcher activity by asking the package manager which activities match a MAIN/LAUNCHER
 * intent in the app's own package. It then starts that activity under Robolectric and checks that
 * the login fields and buttons are present and visible.
 */
package com.Lanlatix.SIMapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts in its host from the manifest's launcher entry and shows the login form. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherActivityShowsLoginForm() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher entry must match. With zero or several entries the test fails here,
		// before the class is looked up by name.
		assertEquals(1, found.size());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

		// setup() takes the activity through create, start and resume, so its views exist when
		// they are looked up.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

		for (int id : new int[] {R.id.email, R.id.password, R.id.buttonLogin, R.id.new_account}) {
			assertNotNull(activity.findViewById(id));
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}
}
