/*
 * Drives a native OpenGL renderer from the library telnoro and feeds it pictures downloaded on
 * demand. On surface creation it fills a ten-slot URL table, which configs/links.txt can replace
 * line by line, and resets each slot's status in Settings. Each frame passes slot states to
 * renderAll and acts on the result: -1 starts quitting, -2 deletes downloaded pictures, and a
 * positive value is a bitmask of slots to fetch. A slot's status goes from 0 to 1 when its
 * download starts, to 2 when the file exists or AsyncFileLoader finishes, and to 3 once its name
 * reaches the renderer.
 */
package com.telnoro;

import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class SREZRenderer implements GLSurfaceView.Renderer {
	private final String TAG = "SREZRenderer";

	public native int renderAll(float eventX0, float eventY0, float eventX1,
			float eventY1, int tex_mask, int tex_id, String tex_name, float veloY );

	public native int initGL(String dir);

	public native void resizeGL(int w, int h); // info from java

	static {
		System.loadLibrary("telnoro");
	}

	static int vibrated = 0;

	public long time = 0;
	public short framerate = 0;
	public float fpsTime = 0;
	public long frameTime = 0;
	public float avgFPS = 0;
	
	private AsyncFileLoader fileLoader;

	private final int MAX = 7;
	
    /**
     * Indexed by slot 0 to 9; without links.txt only slots 0 to 5 get a URL, and FILE_NAME entries
     * are filled by loadImageFile.
     */
    private String[] FILE_URL = new String[10];
    private String[] FILE_NAME = new String[10];

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig c) {

		FILE_URL[0] = "http://gallery.example/img_lb/Settecento/.IT/per_sito/ambienti/01.jpg";
		FILE_URL[1] = "http://gallery.example/img_lb/Settecento/.IT/per_sito/ambienti/02.jpg";
		FILE_URL[2] = "http://gallery.example/img_lb/Settecento/.IT/per_sito/ambienti/03.jpg";
		
		// Slots 3 to 5 repeat the URLs of slots 0 to 2, so they map to the same local file names,
		// such as 01.jpg.
		FILE_URL[3] = "http://gallery.example/img_lb/Settecento/.IT/per_sito/ambienti/01.jpg";
		FILE_URL[4] = "http://gallery.example/img_lb/Settecento/.IT/per_sito/ambienti/02.jpg";
		FILE_URL[5] = "http://gallery.example/img_lb/Settecento/.IT/per_sito/ambienti/03.jpg";
		
		// links.txt, if present, overrides the default urls line by line
		FileReader links = null;
		try {
			 links = new FileReader(Settings.localDir+"/configs/links.txt");
		}catch(Exception e) {}
		Boolean read = false;
		BufferedReader br = null;
		if(links != null) {
			try {
				br = new BufferedReader(links);
				read = true;
			}catch(Exception e) {
				read = false;
			}
		}
		
		// Reads at most ten lines, one per slot; after the first end of file the remaining slots
		// keep their defaults, while every status is still reset to 0.
		for(int ii=0;ii<10;ii++) {
			Settings.status[ii]=0;
			if(true==read) {
				try {
					String line = br.readLine();
					if(line == null) { 
						read = false; 
					}else {
						FILE_URL[ii]=line;
					}
				} catch(Exception e) {
					
				}
			}
		}
		
		if (br != null) try {
			br.close();
		} catch (Exception e) {}
		
		Log.d("SREZ_JAVA", "onSurfaceCreated");
		Log.d("SREZ_JAVA", "DIR:" + Settings.localDir );
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.d("SREZ_JAVA",
				"\n" + "onSurfaceChanged" + " w:" + Integer.toString(w)
						+ " h:" + Integer.toString(h) + "\n");

		resizeGL(w, h);
		Settings.width = w;
		Settings.height = h;
		initGL(Settings.localDir);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Set after renderAll returned -1 on an earlier frame, so quitting sends SIGNAL_QUIT on
		// one frame and kills the process on the next.
		if(1==Settings.Exit) {
			Log.d("SREZ_JAVA", "SIGNAL_KILL");
			android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		//FPS telemetry
		time = SystemClock.uptimeMillis();
		// Elapsed time since the previous frame in milliseconds divided by 3000, e.g. 16 ms gives
		// about 0.0053.
		fpsTime = (float)(time - frameTime)/3000;
		frameTime = time;

		int stat_load = 0;
		int stat_texture = 0;
		String texName = "";
		
		// Bit ii of stat_load marks slot ii as downloading; at most one finished slot per frame is
		// handed over, as stat_texture = slot + 1 so that 0 means none. E.g. statuses 1,2,0,2 give
		// stat_load 1 and stat_texture 2 and move slot 1 to 3, leaving slot 3 for a later frame.
		for(int ii=0;ii<10;ii++) {
			if ( 1 == Settings.status[ii] ) {
				stat_load = stat_load | (1<<ii);
			}else {
				if ( 0 == stat_texture && 2 == Settings.status[ii] ) {
					Log.d("SREZ_JAVA", "PIC #"+ii+" is DOWNLOADED ..");
					Settings.status[ii]=3;
					stat_texture = ii+1;
					texName = FILE_NAME[ii];
				}
			}
		}

		int result = renderAll(Settings.eventX[0], Settings.eventY[0],
				Settings.eventX[1], Settings.eventY[1], stat_load, stat_texture,texName,Settings.veloY);
		
		// Cleared after each call so one fling's velocity reaches native code only once.
		Settings.veloY = 0;
		
		if ( result == -1 ) {
			// request quit
			Log.d("SREZ_JAVA","SIGNAL_QUIT");
			android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_QUIT);
			Settings.Exit = 1;
			System.gc();  
			Log.d("SREZ_JAVA", "GC_INVOKED");
		}else{
			if ( result == -2 ) {
				// clear the downloaded pictures
				File ff = new File(Settings.localDir+"/loaded.txt");
				if ( ff.exists()==true ) {
					ff.delete();
					Log.d("SREZ_JAVA", "FILE:" + Settings.localDir + "/loaded.txt DELETED");
				}else {
					Log.d("SREZ_JAVA", "FILE:" + Settings.localDir + "/loaded.txt DOES NOT EXIST");
				}
				File directory = new File(Settings.localDir + "/pics");
				if ( directory.exists() == true ) {
					if ( directory.isDirectory() == true ) {
						for( File nf : directory.listFiles() ) {
							nf.delete();
						}
					}
					directory.delete();
					Log.d("SREZ_JAVA", "DELETING:" + Settings.localDir + "/pics");
				}
			}else{
				// not all available textures downloaded yet ..
				if ( result > 0 ) {
					for ( int ii=0; ii<10; ii++ ) {
						// E.g. result 5 (binary 101) selects slots 0 and 2, but only those with
						// status below 1 start, so a slot already loading or loaded is not
						// requested twice.
						if ( ((1<<ii) & result) > 0 && Settings.status[ii] < 1 ) {
							// not all available textures downloaded yet ..
							Settings.status[ii] = 1; 
							
							Log.d(TAG, "#"+ii+" "+ "Downloading started .." + "\n");
							
							loadImageFile(ii); // internet must be accesible
						} 
					}	
				}
			}
		}

	}
	
	/**
	 * Runs on the worker thread from loadImageFile; AsyncTask runs onPreExecute, and so the
	 * connection, on the thread that calls execute.
	 */
	private void initFileLoader(int id,String filename,String url) {
		if (filename == null) {
			Log.d(TAG, " MISSING FILE_NAME");
			return;
		}
	    File sdCard = Environment.getExternalStorageDirectory();
		if(sdCard == null) {
			Log.d(TAG, " MISSING EXTERNAL STORAGE");
			return;
		}
		File directory = new File(Settings.localDir+"/pics");
		if(!directory.exists()) directory.mkdir();
		File outputFile = new File(directory, filename);
		fileLoader = new AsyncFileLoader(id, url, outputFile);		
		// run download file
		fileLoader.execute();
	}
	
	/**
	 * The local name is the URL's text after its last slash, e.g. .../ambienti/02.jpg gives
	 * 02.jpg; an existing file of that name in pics marks the slot 2 and skips the download.
	 */
	private void loadImageFile(int id) {
			
		if (id < 0 || id >= 10 ) {
			Settings.status[id] = 2; /* prohibit second load thread call */ 
			Log.d(TAG, "\n" + "WRONG ID:" + id + "\n");
			return;
		}
		
		String url = FILE_URL[id];
		
		if(url == null) {
			Settings.status[id] = 2; /* prohibit second load thread call */ 
			Log.d(TAG, "\n" + "WRONG URL FOR ID:" + id + "\n");
			return;
		}
		
		int slash = url.lastIndexOf('/');
		if ( -1 != slash ) {
			FILE_NAME[id] = url.substring(slash+1);
		}else {
			FILE_NAME[id] = url;
		}
		
		File f = new File(Settings.localDir + "/pics/" + FILE_NAME[id]);
		if( f.exists() ) {
			Settings.status[id] = 2;
			Log.d(TAG, "\n" + "FILE_EXISTS:" + Settings.localDir+"/pics/"+FILE_NAME[id] + "\n");
			return;
		}
		
		Thread theThread = new Thread() {
			@Override
			public void run() {

				// Gives this new thread a Looper before the AsyncTask is created and executed on
				// it.
				Looper.prepare();
				try {
					Log.d(TAG, "\n" + "FILE_LOADING:" + Settings.localDir+" = "+FILE_NAME[id]+" = "+url+" = "+id + " =" + "\n");
					initFileLoader(id, FILE_NAME[id],url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		theThread.start();
	}
	
}
