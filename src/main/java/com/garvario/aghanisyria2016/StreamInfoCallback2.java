package com.garvario.aghanisyria2016;

/**
 * Receives, on the UI thread, the live stream status read by RemoteInfoTask.
 */
interface StreamInfoCallback2 {

	/**
	 * @param info the stream status, or {@link StreamInfo#empty()} when none could be read
	 */
	void onStreamInfo(StreamInfo info);
}
