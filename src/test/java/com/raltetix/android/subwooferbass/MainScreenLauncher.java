/*
 * Runs one normal start and prints the title, bass type, percent and whether the audio service is
 * bound; it asserts nothing, so the output is for a person to read.
 */
package com.raltetix.android.subwooferbass;

import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app in its host here, Robolectric, and prints what the main screen shows. Not a test
 * that `mvn test` runs by itself; the README gives its command.
 */
public class MainScreenLauncher extends AppRun {

    @Test
    public void startAndShow() {
        start();
        System.out.println("Main screen:");
        System.out.println("  title:     " + ((TextView) activity.findViewById(R.id.text_view_title)).getText());
        System.out.println("  bass type: " + ((TextView) activity.findViewById(R.id.text_view_bass_type)).getText());
        System.out.println("  percent:   " + ((TextView) activity.findViewById(R.id.text_view_percent)).getText());
        System.out.println("  audio service connected: " + activity.isServiceBound());
    }
}
