/*
 * Gives activities one way to end a failed setup: a long toast with the setup_failed text, then
 * the screen closes.
 */
package base;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.raltetix.android.subwooferbass.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * The app cannot work without its permissions: says so and closes the screen.
     */
    protected void handleSetupFailure() {
        Toast.makeText(getApplicationContext(), getString(R.string.setup_failed), Toast.LENGTH_LONG).show();
        // The toast is made on the application context, so it stays on screen after this activity
        // has finished.
        finish();
    }
}
