/*
 * Ties an audio permission request to an activity's lifecycle. attach registers a result launcher
 * and a one-time lifecycle observer. On ON_CREATE the observer checks RECORD_AUDIO and
 * MODIFY_AUDIO_SETTINGS, and if either is missing it launches the request for both. The answer map
 * goes to report, which turns it into exactly one SetupCallback call.
 */
package startup.init;

import android.Manifest;
import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;

import permission.PermissionHelper;
import setup.SetupCallback;
import setup.SetupError;

public class StartupHook {

    private static final String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * Registers the start-up permission request for an activity that is a SetupCallback; it must
     * run before the activity's onCreate. Once the activity is created, the request is shown when
     * one of the audio permissions is missing, and its answer goes to the callback.
     */
    public static void attach(Activity activity) {
        // Any other activity is left alone, because the launcher needs a ComponentActivity and the
        // answer needs a callback.
        if (!(activity instanceof ComponentActivity) || !(activity instanceof SetupCallback)) {
            return;
        }
        final SetupCallback callback = (SetupCallback) activity;
        // The launcher is registered now but launched only from the observer below, once the
        // activity has been created.
        final ActivityResultLauncher<String[]> launcher = ((ComponentActivity) activity).registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> report(callback, result));

        ((ComponentActivity) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event != Lifecycle.Event.ON_CREATE) {
                    return;
                }
                // The observer removes itself after it runs, so it does nothing for the rest of
                // the activity's life.
                source.getLifecycle().removeObserver(this);
                for (String permission : AUDIO_PERMISSIONS) {
                    if (!PermissionHelper.hasPermission(activity, permission)) {
                        // Both permissions are requested even if one is already granted. When both
                        // are held, no request runs and no callback fires.
                        launcher.launch(AUDIO_PERMISSIONS);
                        return;
                    }
                }
            }
        });
    }

    /**
     * An empty answer means the request was cancelled; one refusal fails the setup.
     */
    private static void report(SetupCallback callback, Map<String, Boolean> result) {
        if (result.isEmpty()) {
            callback.onSetupCancelled();
            return;
        }
        // Example: {RECORD_AUDIO=true, MODIFY_AUDIO_SETTINGS=false} fails with
        // MODIFY_AUDIO_SETTINGS. Only the first refusal in the map's iteration order is reported.
        for (Map.Entry<String, Boolean> answer : result.entrySet()) {
            if (!answer.getValue()) {
                callback.onSetupFailed(new SetupError(answer.getKey()));
                return;
            }
        }
        callback.onSetupComplete();
    }
}
