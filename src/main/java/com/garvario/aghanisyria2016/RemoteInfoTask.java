/*
 * Background TrackInfoTask that turns a stream uri into a StreamInfo. doInBackground builds the
 * status page URL from the uri's scheme, host and port, reads a bounded amount of text in the
 * page's charset, strips tags and HTML escapes and parses the rest. onPostExecute passes the
 * result on, replacing null with the empty instance.
 */
package com.garvario.aghanisyria2016;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Reads a live stream's status page (<scheme>://<host>:<port>/7.html) in the background and
 * hands the parsed {@link StreamInfo} to its callback on the UI thread, or
 * {@link StreamInfo#empty()} when the page could not be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {
	private static final String TAG = "RemoteInfoTask";
	/** Such servers send the status page only to browsers. */
	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Used for both connecting and reading, so a silent server ends the task after about five
	 * seconds per phase instead of blocking it.
	 */
	private static final int TIMEOUT_MILLIS = 5000;
	/** The page is one short line; more than this is not a status page. */
	private static final int MAX_CHARS = 8192;

	private final StreamInfoCallback2 callback;

	RemoteInfoTask(StreamInfoCallback2 callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		// Only the first uri is used; a missing one returns the empty result without touching the
		// network.
		if (uris == null || uris.length == 0 || uris[0] == null) {
			return StreamInfo.empty();
		}
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			// Port -1 keeps the scheme's default port.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamInfo.empty();
			}
			String body = read(connection.getInputStream(), charsetOf(connection.getContentType()));
			if (isCancelled()) {
				return StreamInfo.empty();
			}
			// For example, "<body>12,1,40,100,9,128,A &amp; B</body>" becomes "12,1,40,100,9,128,A
			// & B". Tags are stripped before unescaping, so an escaped "&lt;b&gt;" survives as
			// text.
			return StreamInfo.parse(unescape(body.replaceAll("<[^>]*>", "")));
		} catch (IOException e) {
			Log.w(TAG, "Unable to read the status page of " + uris[0], e);
			return StreamInfo.empty();
		} catch (RuntimeException e) {
			// A malformed uri or a non-HTTP scheme.
			Log.w(TAG, "Unable to read the status page of " + uris[0], e);
			return StreamInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		callback.onStreamInfo(info != null ? info : StreamInfo.empty());
	}

	private static String read(InputStream in, String charset) throws IOException {
		Reader reader = new InputStreamReader(in, charset);
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];
			int n;
			// The limit is checked before each read, so up to 1023 characters beyond MAX_CHARS may
			// be kept; for example, 8191 characters plus a full buffer gives 9215.
			while (sb.length() < MAX_CHARS && (n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	/** The charset named by a Content-Type header, else UTF-8. */
	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				// For example, "text/html; Charset=\"ISO-8859-1\"" yields ISO-8859-1, because the
				// prefix matches in any case and the quotes are removed.
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					String charset = part.substring(8).replace("\"", "").trim();
					try {
						if (Charset.isSupported(charset)) {
							return charset;
						}
					} catch (IllegalArgumentException e) {
						// Not a charset name; fall through to the default.
					}
				}
			}
		}
		return "UTF-8";
	}

	/** Undoes the HTML escapes a song title may carry. */
	private static String unescape(String text) {
		// &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
