/*
 * StartupHook.report calls exactly one of these for each answer.
 */
package setup;

/**
 * Told how the start-up permission request ended.
 */
public interface SetupCallback {

    void onSetupComplete();

    void onSetupFailed(SetupError error);

    void onSetupCancelled();
}
