/*
 * Runs the app once as a single JUnit test, so a links file can be tried from the command line
 * with the app's log on standard output. It asserts nothing, so it passes unless startup or the
 * copy throws.
 */
package com.telnoro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start under Robolectric, where no GL thread runs: this driver plays the GL thread's part. It
 * starts the real Activity, copies -Dlinks=FILE (if given) to configs/links.txt as a push to a device
 * would, then calls the renderer's surface callbacks and draws frames, letting the main looper run
 * between them, until every picture is handed over or 10 seconds have passed. The app's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SREZStart {

	@Test
	public void run() throws Exception {
		// The stream is set before the Activity is built so that lines logged in onCreate are
		// printed too.
		ShadowLog.stream = System.out;
		SREZActivity activity = Robolectric.buildActivity(SREZActivity.class).setup().get();
		String links = System.getProperty("links");
		if (links != null) {
			File configs = new File(Settings.localDir, "configs");
			configs.mkdirs();
			// REPLACE_EXISTING overwrites a links.txt that is already there instead of making the
			// copy fail.
			Files.copy(new File(links).toPath(), new File(configs, "links.txt").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		SREZRenderer renderer = activity.srezView.srezRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		// 200 frames with a 50 ms sleep after each give the 10 second limit, plus the time the
		// frames themselves take.
		for (int frame = 0; frame < 200 && !allHandedOver(); frame++) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * Returns true only when all ten status entries are 3.
	 */
	private static boolean allHandedOver() {
		for (int s : Settings.status)
			if (s != 3)
				return false;
		return true;
	}
}
