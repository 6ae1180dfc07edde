/*
 * Starts the app as a launcher would, to look at rather than to check anything: it resolves the
 * package's launcher activity, builds it from that same intent, runs about three seconds of looper
 * and wall time so startup work can finish, then draws the window into a bitmap and writes it out
 * as a PNG.
 */
package com.pelvara.awaaz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (start.sh), kept out of the default test run: brings up the stub server,
 * launches the manifest's MAIN/LAUNCHER activity from the launcher's intent, runs its looper a
 * few seconds and saves its screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// Brought up first so the app's startup requests have a server to reach.
		StubServer.ensureStarted();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Loaded by name from the resolved info and narrowed to Activity, so whichever activity
		// the manifest marks as launcher is the one built.
		Activity activity = Robolectric
				.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		// 30 rounds, each advancing the looper's clock 100 ms and sleeping 100 ms so background
		// threads can post their results.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		// setup() has laid out the decor view, so its size sets the bitmap's; a zero width or
		// height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String out = "target/screen.png";
		new java.io.File("target").mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Started " + info.activityInfo.name + "; screen saved to " + out);
	}
}
