/*
 * Runs start-up work the first time any activity of a process calls in: it clears the restart
 * flag, initialises Firebase and starts the premium check. Later calls from the same process
 * return at once, judged by the Application object.
 */
package hooks.process;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;

import util.AppHelper;

public class ProcessHook {

    /**
     * A process has one Application, so the start step has run in this process when it ran for
     * this Application.
     */
    private static Application processApplication;

    /**
     * The once-per-process start step. A restart asked for through restart_checkbox has happened
     * by now, so the flag is cleared with commit. Firebase is initialised before the first
     * FirebaseCrashlytics.getInstance(), and the premium check starts.
     */
    public static void process(Activity activity) {
        // The comparison is by identity. A new process brings a new Application, so the step runs
        // again there.
        if (activity.getApplication() == processApplication) {
            return;
        }
        processApplication = activity.getApplication();

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putBoolean("restart_checkbox", false);
        // commit writes synchronously, so the cleared flag is stored before this method goes on.
        edit.commit();

        FirebaseApp.initializeApp(activity);
        AppHelper.checkPremium(activity);
    }
}
