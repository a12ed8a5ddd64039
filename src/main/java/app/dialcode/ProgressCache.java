/*
 * Keeps playback positions in milliseconds and one progress listener for each source, in static
 * Hashtables shared across threads.
 */
package app.dialcode;

import java.util.Hashtable;

public class ProgressCache {

	private static Hashtable<String, ProgressListener> callbacks;
	private static Hashtable<String, Integer> positions;

	static {
		callbacks = new Hashtable<String, ProgressListener>();
		positions = new Hashtable<String, Integer>();
	}

	public static ProgressListener getCallback(String source) {
		return callbacks.get(source);
	}

	public static int getPosition(String source) {
		if (positions.containsKey(source)) {
			// Unknown sources read as 0.
			return positions.get(source);
		}

		return 0;
	}

	public static void putCallback(String source, ProgressListener callback) {
		// A null listener is ignored, so an existing one cannot be cleared this way.
		if (callback != null) {
			callbacks.put(source, callback);
		}
	}

	public static void putPosition(String source, int position) {
		// Hashtable rejects null keys, so a null source is skipped here instead of throwing.
		if (source != null) {
			positions.put(source, position);
		}
	}

	public interface ProgressListener {
		/**
		 * isStop is true on the last call, once playback has ended.
		 */
		public void onProgress(int position, boolean isStop);
	}

}
