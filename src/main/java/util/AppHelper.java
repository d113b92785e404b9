/*
 * Static helpers shared by the app's screens, built around one process-wide premium flag.
 * checkPremium starts a PremiumCheck, which connects billing, queries owned purchases, sets the
 * flag and refreshes the options menu; until it answers, isPremium is false. The flag decides what
 * users without premium see: the menu dialog on return to the main screen, and the web page on
 * back. Other helpers share the app, open the upgrade screen and move the volume bar back after a
 * settings change.
 */
package util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raltetix.android.subwooferbass.AmazonAssociatesActivity;
import com.raltetix.android.subwooferbass.InAppBillingActivity;
import com.raltetix.android.subwooferbass.MainActivity;
import com.raltetix.android.subwooferbass.R;
import com.raltetix.android.subwooferbass.billing.BillingHelper;

import java.util.List;
import java.util.Locale;

public class AppHelper {

    /**
     * Found by the purchase check that each process start runs; false until it answers.
     */
    private static boolean premium = false;

    public static boolean isPremium() {
        return premium;
    }

    /**
     * Starts the process's purchase check (see PremiumCheck).
     */
    public static void checkPremium(Activity activity) {
        // Each call starts another check, and the last one to answer sets the flag.
        new PremiumCheck(activity);
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        // The chooser lets the user pick the target app each time, titled with menu_share.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.menu_share)));
    }

    public static void openUpgrade(Activity activity, String origin) {
        // The origin goes into the Crashlytics log. Firebase must already be initialised, which
        // ProcessHook does.
        FirebaseCrashlytics.getInstance().log("openUpgrade:" + origin);
        activity.startActivity(new Intent(activity, InAppBillingActivity.class));
    }

    public static void showMenuDialog(FragmentManager fragmentManager) {
        new MenuDialog().show(fragmentManager, "menu_dialog");
    }

    /**
     * About closed, or Settings closed unchanged: users without premium see the menu dialog.
     */
    public static void onReturnToMain(Activity activity) {
        if (!premium) {
            // The cast assumes a FragmentActivity, whose support fragment manager hosts the
            // dialog.
            showMenuDialog(((FragmentActivity) activity).getSupportFragmentManager());
        }
    }

    /**
     * Back on the main screen: users without premium get the web page as the exit page first.
     */
    public static boolean shouldAllowBack(Activity activity) {
        if (!premium) {
            openWebPage(activity, true);
        }
        // Always returns true: for users without premium the web page opens as well as leaving,
        // not instead of it.
        return true;
    }

    /**
     * The settings result raised the bar by one so that onProgressChanged pushed the new bass
     * type. After delayMillis, when the service has been bound again, the bar goes back by that
     * step, which pushes the user's level to the reconnected service.
     */
    public static void afterSettingsChanged(MainActivity activity, int delayMillis) {
        final SeekBar volumeBar = activity.findViewById(R.id.seekbar);
        // Example: the result raised the bar from 40 to 41, and after delayMillis it is set back
        // to 40. The Runnable reads the progress only when it runs, so a move the user makes in
        // between is also lowered by one.
        new Handler(Looper.getMainLooper()).postDelayed(() -> volumeBar.setProgress(volumeBar.getProgress() - 1), delayMillis);
    }

    /**
     * The locale is the country code in lower case, with "uk" for GB, as
     * MainActivity.buildAnalyticsQuery maps it. With exit true, closing the page closes the app.
     */
    private static void openWebPage(Activity activity, boolean exit) {
        String country = Locale.getDefault().getCountry();
        Intent page = new Intent(activity, AmazonAssociatesActivity.class);
        // Example: country GB gives "uk" and DE gives "de"; an empty country gives an empty
        // locale.
        page.putExtra("com.raltetix.android.subwooferbass.locale", country.equals("GB") ? "uk" : country.toLowerCase());
        page.putExtra("com.raltetix.android.subwooferbass.exit", exit);
        activity.startActivity(page);
    }

    /**
     * Offers the web page of recommended gear, in the style of MainActivity's dialogs.
     */
    public static class MenuDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            // The orange icon needs a MainActivity that reports the orange theme; any other host
            // gets the normal icon.
            boolean orange = activity instanceof MainActivity && ((MainActivity) activity).isOrangeEnabled();
            // The only button opens the page with exit false, so closing the page returns to the
            // app.
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_title)
                    .setIcon(orange ? R.mipmap.dialog_icon_orange : R.mipmap.dialog_icon)
                    .setMessage(R.string.menu_dialog_message)
                    .setNegativeButton(R.string.menu_dialog_button, (dialog, which) -> openWebPage(activity, false))
                    .create();
        }
    }

    /**
     * Asks the store for the owned purchases. Premium takes a "1020" or "1001" purchase, or a
     * "1010" one that auto-renews, the rules of the subscription screen. The options menu is then
     * refreshed, since the upgrade item hides for premium users.
     */
    private static class PremiumCheck implements BillingHelper.BillingEventListener {

        private final Activity activity;
        private final BillingHelper billing;

        PremiumCheck(Activity activity) {
            this.activity = activity;
            // The helper connects at once. onBillingReady follows only if setup is OK, so a failed
            // setup leaves premium false for this process.
            billing = new BillingHelper(activity, this);
        }

        @Override
        public void onBillingReady() {
            billing.queryPurchases();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            boolean owned = false;
            for (Purchase p : purchases) {
                // Example: a "1010" that does not auto-renew, with nothing else, leaves owned
                // false; adding "1001" makes it true. Other skus are ignored, and |= keeps a true
                // found earlier.
                switch (p.getSku()) {
                    case "1010":
                        owned |= p.isAutoRenewing();
                        break;
                    case "1020":
                    case "1001":
                        owned = true;
                        break;
                }
            }
            // The flag is replaced, not merged, so it can also turn false.
            premium = owned;
            // The check runs once: its connection ends after this answer.
            billing.destroy();
            // Makes the activity rebuild its options menu under the new flag.
            activity.invalidateOptionsMenu();
        }
    }
}
