// The start: a short example that does the native caller's part, with Robolectric standing in
// for the device. Run: mvn -q test -Dtest=NativeCallerExample [-Dtitle= -Dmessage= -Dbutton= -Danswer=grant|deny]
package com.fentavo.androidnativecom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the handler the way a native caller would, printing each reply instead of asserting, with
 * inputs taken from system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCallerExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeListener listener = (alias, success, result) -> System.out.println(alias + " " + success + " " + result);

        // Texts come from -Dtitle, -Dmessage and -Dbutton, falling back to the defaults shown.
        AndroidNativeHandler.showDialog(activity, listener, System.getProperty("title", "Hello"),
                System.getProperty("message", "Hello from the native caller"), System.getProperty("button", "OK"));
        // Lets the dialog be shown before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println(shadowOf(dialog).getTitle());
        System.out.println(shadowOf(dialog).getMessage());
        System.out.println(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // Pressing the neutral button prints "showDialog true " through the listener once the
        // looper idles.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AndroidNativeHandler.grantPermission(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The fresh Robolectric application lacks the permission, so the handler starts a request
        // activity, and its intent is picked up here.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Any value other than deny, including no value at all, grants.
        boolean grant = !"deny".equals(System.getProperty("answer"));
        // Echoes the requested names back with a single result, which matches the single name the
        // handler asks for.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // After this idle the listener prints setHardwareId true granted, or not_granted for deny.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
