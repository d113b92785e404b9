/*
 * Keeps the last waveform array given to updateVisualizer and redraws it on each onDraw. The line
 * is drawn as joined segments, one per pair of neighbouring samples, scaled to the view's current
 * width and height.
 */
package com.raltetix.android.subwooferbass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the visualizer's waveform bytes as a line across the view.
 */
public class VisualizerView extends View {

    private final Paint paint = new Paint();
    private byte[] waveform;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.BLACK);
    }

    public void updateVisualizer(byte[] bytes) {
        // The array is kept by reference, not copied. invalidate schedules onDraw on the UI
        // thread.
        waveform = bytes;
        invalidate();
    }

    /**
     * Waveform bytes are unsigned 8-bit samples with 128 as silence; silence lies on the middle
     * line and full scale reaches the top or bottom edge.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single sample makes no segment.
        if (waveform == null || waveform.length < 2) {
            return;
        }
        // n samples give n-1 segments of four floats each: x0, y0, x1, y1.
        float[] lines = new float[(waveform.length - 1) * 4];
        float middle = getHeight() / 2f;
        for (int i = 0; i < waveform.length - 1; i++) {
            lines[i * 4] = getWidth() * i / (float) (waveform.length - 1);
            // Example on a view 200 pixels high, so middle is 100. Byte 0xFF reads as 255, and
            // 255-128=127 gives y = 100 - 127*100/128 ≈ 0.8. Byte 0x00 gives y = 200, and 128
            // gives 100.
            lines[i * 4 + 1] = middle - ((waveform[i] & 0xff) - 128) * middle / 128f;
            lines[i * 4 + 2] = getWidth() * (i + 1) / (float) (waveform.length - 1);
            lines[i * 4 + 3] = middle - ((waveform[i + 1] & 0xff) - 128) * middle / 128f;
        }
        canvas.drawLines(lines, paint);
    }
}
