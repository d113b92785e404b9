/*
 * Holds the permission name; StartupHook builds it for the first refusal it finds.
 */
package setup;

/**
 * Why setup failed: the permission that was refused.
 */
public class SetupError {

    public final String refusedPermission;

    public SetupError(String refusedPermission) {
        this.refusedPermission = refusedPermission;
    }
}
