package com.telnoro;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one URL into a local file. The connection is opened in onPreExecute, so it happens on
 * whichever thread calls execute().
 */
class AsyncFileLoader extends AsyncTask<Void, Void, Boolean> {

	private final String TAG = "ASYNC_LOADER_JAVA";
	
	private URL _url = null;
	private URLConnection _urlConnection = null;
	private InputStream _inputStream = null;
	private BufferedInputStream _bufferedInputStream = null;
	private final int TIMEOUT_READ = 5000;
	private final int TIMEOUT_CONNECT = 30000;

	private File _outputFile = null;
	private File _partFile = null;
	private FileOutputStream _fileOutputStream = null;
	private byte buff[] = new byte[5 * 1024];
	
	private String _urlStr = null;
	private int _totalByte = 0;
	private int _currentByte = 0;
	private int _id;

	public AsyncFileLoader(int id, String urlStr, File localFile) {

		_id = id;
		_urlStr = urlStr;
		_outputFile = localFile;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		if (!isCancelled()) {
			// if not cancelled then save image

			try {
				while (true) {
					int byteRead = _bufferedInputStream.read(buff);

					if (byteRead == -1) // if can't read means end of files
						break;

					// if have data then write it to the file
					_fileOutputStream.write(buff, 0, byteRead);
					_currentByte += byteRead;
					// Checked after each chunk of up to 5 KB, so a cancel stops within one buffer
					// and the bytes already written stay in the file.
					if (this.isCancelled()) // stop loading
						break;
				}

			} catch (IOException e) {
				Log.d(TAG, "ERROR ON read file:" + e.toString());
				// A partial file would later pass for a complete picture, so it is removed.
				try {
					_fileOutputStream.close();
					_bufferedInputStream.close();
				} catch (IOException ce) {}
				_partFile.delete();
				return false;
			}
		} else
			return false;

		return true;
	}

	@Override
	protected void onPreExecute() {

		try {
			connect(); // run method with connections to url source file
		} catch (IOException e) {
			Log.d(TAG, "ERROR ON preExecute:" + e.toString());
			// The output file may fail to open after the network stream did.
			if (_inputStream != null) try {
				_inputStream.close();
			} catch (IOException ce) {}
			// Cancelling here makes doInBackground return false before it reads from streams that
			// were never opened.
			cancel(true);
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (true == result) {
			try {
				close();
				// Status 2 marks the file as complete for the renderer, which only has slots for
				// ids 0 to 9.
				if (_id > -1 && _id < 10) Settings.status[_id] = 2;
				Log.d(TAG, "RESULT OK: close");
			} catch (IOException e) {
				Log.d(TAG, "ERROR ON postExecute:" + e.toString());
			}
		} else {
			Log.d(TAG, "RESULT: LOAD ERROR");
		}
	}

	// function for connect to url source of downloadable file
	private void connect() throws IOException {
		_url = new URL(_urlStr);
		_urlConnection = _url.openConnection();
		// set connection timeout and read timeout value
		_urlConnection.setReadTimeout(TIMEOUT_READ);
		_urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
		_inputStream = _urlConnection.getInputStream();
		_totalByte = _urlConnection.getContentLength(); // get total data length
		_bufferedInputStream = new BufferedInputStream(_inputStream, 5 * 1024);
		Log.d(TAG, "_outputFile:" + _outputFile);
		// Each download writes a file of its own beside the picture and renames it to the picture once
		// complete, so two downloads of one name never write one file at once.
		_partFile = File.createTempFile("part", null, _outputFile.getParentFile());
		_fileOutputStream = new FileOutputStream(_partFile);
		_currentByte = 0;
	}

	// function for close file writing buffers
	private void close() throws IOException {
		_fileOutputStream.flush(); // clear buffer
		_fileOutputStream.close(); // close file
		_partFile.renameTo(_outputFile);
		_bufferedInputStream.close();
	}

	// return current progress of file downloading
	public int getLoadedBytePercent() {

		// getContentLength gives -1 when the length is unknown, and that is reported as 0 percent.
		if (_totalByte <= 0)
			return 0;

		// Example: 2560 of 10240 bytes gives 25.
		return (int) ((_currentByte * 100L) / _totalByte);
	}

}
