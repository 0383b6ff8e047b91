/*
 * Static helpers that return the horizontal and vertical span of a scale gesture. Before
 * Honeycomb, where per-axis spans are not available, both fall back to the combined span. The
 * private constructor prevents instances.
 */
package com.torravik.cubiiobleremote;

import android.annotation.TargetApi;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorCompat {

	private ScaleGestureDetectorCompat() {}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public static float getCurrentSpanX(ScaleGestureDetector detector) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			return detector.getCurrentSpanX();
		}
		// On older platforms, X and Y both return this same combined value, so callers cannot tell
		// the two axes apart.
		return detector.getCurrentSpan();
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public static float getCurrentSpanY(ScaleGestureDetector detector) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			return detector.getCurrentSpanY();
		}
		return detector.getCurrentSpan();
	}
}
