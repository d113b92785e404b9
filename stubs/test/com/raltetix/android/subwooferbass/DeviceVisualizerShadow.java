/*
 * Stand-in for the device's audio capture limits, which Visualizer reads through native calls
 * that Robolectric leaves unanswered: the capture size range and maximum capture rate (in mHz)
 * of a common device. Everything else stays with Robolectric's own ShadowVisualizer.
 */
package com.raltetix.android.subwooferbass;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class DeviceVisualizerShadow extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        // A fixed 20000 mHz, which is 20 captures per second.
        return 20000;
    }
}
