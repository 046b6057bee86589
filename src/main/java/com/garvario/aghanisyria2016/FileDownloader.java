/*
 * Downloads run one at a time on the IntentService worker thread, while CANCEL is seen on the main
 * thread in onStartCommand. The synchronized currentUri and cancelRequested pair is the only state
 * the two threads share. onHandleIntent checks each request and marks it current, and download
 * does the network and file work, ending each attempt with DOWNLOADED, CANCELLED or ERROR. The
 * mark is cleared in a finally block, so a CANCEL that arrives between downloads matches nothing.
 */
package com.garvario.aghanisyria2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Started service that downloads FROM_URI to TO_PATH, one request at a time on its worker thread,
 * and answers with FileDownloader broadcasts: DOWNLOADING (FROM_URI, TO_PATH), DOWNLOADED
 * (FROM_URI, TO_PATH, AUTOPLAY), CANCELLED (FROM_URI) and ERROR (FROM_URI, ERROR_MESSAGE).
 * ACCEPT_HEADER is sent as the Accept header, and a response whose content type is listed in
 * UNACCEPTABLE_MIME_TYPES is an error. The file is written as TO_PATH + ".part" and renamed when
 * complete; a cancelled or failed download deletes it. Without OVERWRITE an existing TO_PATH is
 * kept and reported as downloaded. The CANCEL action (FROM_URI) is taken in onStartCommand, so
 * it reaches the running download at once instead of waiting behind it.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.garvario.aghanisyria2016.FileDownloader.action.CANCEL";
	/**
	 * The prefix of every result action; newBroadcast appends DOWNLOADING, DOWNLOADED, CANCELLED
	 * or ERROR.
	 */
	private static final String BROADCAST = "com.garvario.aghanisyria2016.FileDownloader.broadcast.";

	/** Uri of the running download, or null; guarded by this. */
	private String currentUri;
	/** Set by CANCEL for the running download, read between buffer reads; guarded by this. */
	private boolean cancelRequested;

	public FileDownloader() {
		// The name given here becomes the name of the worker thread.
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancel(intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI"));
		}
		// CANCEL is queued as well, so the started-service bookkeeping of IntentService stays
		// in order; onHandleIntent passes over it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A cancel only hits the download that is running now. For example, a CANCEL for B while A
	 * downloads does nothing, and B still runs later.
	 */
	private synchronized void cancel(String uri) {
		if(uri != null && uri.equals(this.currentUri)) {
			this.cancelRequested = true;
		}
	}

	/**
	 * Read on the worker thread while onStartCommand may write on the main thread; the lock makes
	 * that write visible here.
	 */
	private synchronized boolean isCancelRequested() {
		return this.cancelRequested;
	}

	/**
	 * Starting a download also clears any cancel flag left over from the previous one, so a stale
	 * cancel cannot stop it.
	 */
	private synchronized void setCurrent(String uri) {
		this.currentUri = uri;
		this.cancelRequested = false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromURI = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.garvario.aghanisyria2016.extra.TO_PATH");
		String accept = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra("com.garvario.aghanisyria2016.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garvario.aghanisyria2016.extra.UNACCEPTABLE_MIME_TYPES");

		// Without a uri there is nothing to fetch and nobody to answer.
		if(fromURI == null || fromURI.length() == 0) {
			return;
		}
		if(toPath == null || toPath.length() == 0) {
			// A uri without a path is still answered, with ERROR, so the requester hears back.
			broadcastError(fromURI, "No target path for " + fromURI);
			return;
		}

		File target = new File(toPath);
		// An existing file without OVERWRITE is answered with DOWNLOADED at once, without using
		// the network, and AUTOPLAY is passed through.
		if(target.exists() && !overwrite) {
			broadcastDownloaded(fromURI, toPath, autoplay);
			return;
		}

		// A request is marked current only after these checks, so a cancel for a request already
		// answered above has nothing to hit.
		setCurrent(fromURI);
		try {
			download(fromURI, target, accept, unacceptable, autoplay);
		}
		finally {
			// The mark is cleared even if download throws past its catch, as an Error would.
			setCurrent(null);
		}
	}

	private void download(String fromURI, File target, String accept, ArrayList<String> unacceptable, boolean autoplay) {
		String toPath = target.getPath();
		// The part file sits beside the target: toPath "/x/song.mp3" is written as
		// "/x/song.mp3.part".
		File partFile = new File(toPath + ".part");
		URLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// openConnection does not connect yet, so the request properties and timeouts below
			// still take effect.
			connection = new URL(fromURI).openConnection();
			if(accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			// Timeouts are in milliseconds: 15 s to connect and 30 s between reads. Hitting one
			// throws SocketTimeoutException, an IOException, and the attempt ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);

			// Schemes other than HTTP, such as file:, skip the status check.
			if(connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection)connection;
				int code = http.getResponseCode();
				// Any code but 200, for example 404 or 206, is reported as ERROR before any file
				// is touched.
				if(code != HttpURLConnection.HTTP_OK) {
					broadcastError(fromURI, "HTTP " + code + " for " + fromURI);
					return;
				}
			}

			String contentType = connection.getContentType();
			if(contentType != null && unacceptable != null) {
				// Parameters and case are dropped before matching, so "Audio/MPEG; charset=x"
				// compares as "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for(String refused : unacceptable) {
					if(refused != null && mimeType.equals(refused.trim().toLowerCase(Locale.US))) {
						broadcastError(fromURI, "Unacceptable content type " + mimeType + " for " + fromURI);
						return;
					}
				}
			}

			// getAbsoluteFile gives a relative path a parent; if the folder cannot be made,
			// opening the part file throws and the attempt ends as ERROR.
			File folder = target.getAbsoluteFile().getParentFile();
			if(folder != null) {
				folder.mkdirs();
			}

			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			// DOWNLOADING goes out only once the response has been accepted and the part file is
			// open.
			broadcastDownloading(fromURI, toPath);

			// The cancel flag is checked once per read of up to 8192 bytes, so a cancel takes
			// effect after the read in progress, and that chunk is not written.
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				if(isCancelRequested()) {
					break;
				}
				out.write(buffer, 0, count);
			}
			// Closed before the rename so every byte is written out, and set to null so finally
			// does not close it again.
			out.close();
			out = null;

			// Checked again after the loop, so a cancel that lands after the last read still
			// throws the data away.
			if(isCancelRequested()) {
				partFile.delete();
				sendBroadcast(newBroadcast("CANCELLED", fromURI));
				return;
			}

			// An old target is deleted first, since renameTo does not replace an existing file on
			// every platform.
			if(target.exists() && !target.delete()) {
				throw new IOException("Unable to replace " + toPath);
			}
			// A failure here throws into the catch below, which deletes the part file and reports
			// ERROR.
			if(!partFile.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcastDownloaded(fromURI, toPath, autoplay);
		}
		catch(IOException | RuntimeException e) {
			// RuntimeException: e.g. a malformed request property or an unusable connection
			closeQuietly(out);
			out = null;
			partFile.delete();
			String message = e.getMessage();
			// The message names the exception class: a timeout with message m becomes
			// "SocketTimeoutException: m", and without a message only the class name is sent.
			broadcastError(fromURI, e.getClass().getSimpleName() + (message != null ? ": " + message : ""));
		}
		finally {
			closeQuietly(out);
			closeQuietly(in);
			// The connection is released after both streams are closed.
			if(connection instanceof HttpURLConnection) {
				((HttpURLConnection)connection).disconnect();
			}
		}
	}

	private static void closeQuietly(Closeable stream) {
		if(stream != null) {
			try {
				stream.close();
			}
			catch(IOException e) {
				// nothing more to do with it
			}
		}
	}

	/**
	 * Every result is limited to this app's package, carries CATEGORY_DEFAULT and names FROM_URI,
	 * so receivers can match it to their request.
	 */
	private Intent newBroadcast(String result, String fromURI) {
		Intent broadcastIntent = new Intent(BROADCAST + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", fromURI);
		return broadcastIntent;
	}

	private void broadcastDownloading(String fromURI, String toPath) {
		Intent broadcastIntent = newBroadcast("DOWNLOADING", fromURI);
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(String fromURI, String toPath, boolean autoplay) {
		Intent broadcastIntent = newBroadcast("DOWNLOADED", fromURI);
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromURI, String message) {
		Intent broadcastIntent = newBroadcast("ERROR", fromURI);
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcastIntent);
	}
}
