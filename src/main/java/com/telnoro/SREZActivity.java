/*
 * Hosts one SREZVIEW as the whole screen once Settings.localDir points at the app's external files
 * folder. It passes pause, resume and destroy on to the view, destroying the view before the
 * Activity itself.
 */
package com.telnoro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SREZActivity extends Activity {

	SREZVIEW srezView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pics/, configs/ and loaded.txt live in the app's folder on external storage
		Settings.localDir = getExternalFilesDir(null).getAbsolutePath();
		srezView = new SREZVIEW(this);
		setContentView(srezView);
		Log.d("SREZ_JAVA", "SREZ_ACTIVITY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		srezView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		srezView.onResume();
	}

	@Override
	protected void onDestroy() {
		srezView.onDestroy();
		super.onDestroy();
	}
}
