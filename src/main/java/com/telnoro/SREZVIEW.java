/*
 * Hosts the native renderer in a GLSurfaceView and records touch input into shared Settings fields
 * that the renderer reads each frame: pointer positions indexed by pointer id, the pointer count,
 * the single-finger drag distance and, on release, a vertical velocity.
 */
package com.telnoro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

class SREZVIEW extends GLSurfaceView {

	SREZRenderer srezRenderer;

	public SREZVIEW(Context context) {
		super(context);

		// Allocated before setRenderer starts the GL thread, so onDrawFrame finds them already in
		// place.
		Settings.eventX = new float[10];
		Settings.eventY = new float[10];
		
		Settings.eventX[0] = 0;
		Settings.eventY[0] = 0;

		Settings.eventX[1] = 0;
		Settings.eventY[1] = 0;

		srezRenderer = new SREZRenderer();
		setRenderer(srezRenderer);
		requestFocus();
		setFocusableInTouchMode(true);

		Log.d("SREZ_JAVA", "SREZ_VIEW");
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		Settings.count = event.getPointerCount();		

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: 
		case MotionEvent.ACTION_POINTER_DOWN:
			// A new touch starts from zero distance, at its own position.
			Settings.distX = 0;
			Settings.distY = 0;	
			Settings.eventX[id] = event.getX(index);
			Settings.eventY[id] = event.getY(index);
			// fall through to the move handling
		case MotionEvent.ACTION_MOVE: 
			// With one finger, distance is the stored position minus the new one, e.g. stored y
			// 400 and finger at 300 give distY 100; on DOWN it stays 0 because the position was
			// just stored.
			if ( Settings.count == 1 ) {
				Settings.distX = Settings.eventX[id] - event.getX(index); 
				Settings.distY = Settings.eventY[id] - event.getY(index);
				Settings.setTimeStart(1);
			}
			// One ACTION_MOVE carries every pointer, each stored under its id.
			for (int p = 0; p < Settings.count; p++) {
				Settings.eventX[event.getPointerId(p)] = event.getX(p);
				Settings.eventY[event.getPointerId(p)] = event.getY(p);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if ( Settings.count == 1 ) {
				// Measured from the last position stored by ACTION_MOVE, then divided by
				// getTimeSpent(1) to give veloY for the next frame.
				Settings.distX = Settings.eventX[id] - event.getX(index);
				Settings.distY = Settings.eventY[id] - event.getY(index);
				float timeSpent = Settings.getTimeSpent(1);
				Settings.veloY = Settings.distY/timeSpent;
				Log.d("SREZ_JAVA", "\n === Y SPEED:"+Settings.veloY + "=== X SPEED:"+(Settings.distX/timeSpent));
			}
			// Zeroes the lifted pointer's slot.
			Settings.eventX[id] = 0;
			Settings.eventY[id] = 0;	
		    break;
		case MotionEvent.ACTION_CANCEL:
			// Only slots 0 and 1 are cleared, the two passed to renderAll.
			Settings.eventX[0] = 0;
			Settings.eventY[0] = 0;
			
			Settings.eventX[1] = 0;
			Settings.eventY[1] = 0;

			break;
		}
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Only logs, on the GL thread through queueEvent; returning true consumes the key.
			queueEvent(new Runnable() {
				@Override
				public void run() {
					Log.d("SREZ_JAVA", "DPAD_CENTER PRESSED");
				}
			});
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onDestroy() {

	}
}
