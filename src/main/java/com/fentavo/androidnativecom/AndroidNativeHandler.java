/*
 * Shows native Android UI on behalf of a caller and reports each outcome through NativeListener as
 * an alias, a success flag and a result string. Both entry points cast the Context to Activity, so
 * callers must pass an Activity. showDialog builds a one-button alert on the UI thread and replies
 * when that button is pressed. grantPermission replies at once if READ_PHONE_STATE is already
 * held; otherwise it adds a headless PermissionRequest fragment that asks the system in onStart,
 * replies from the result callback and then removes itself.
 */
package com.fentavo.androidnativecom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class AndroidNativeHandler {
    /**
     * Holds only the most recent dialog; each showDialog call overwrites it.
     */
    private static AlertDialog dialog;

    public static void showDialog(final Context context, final NativeListener listener, final String title, final String message, final String buttonText) {
        Activity activity = (Activity)context;

        // Building and showing the dialog and changing its views must happen on the UI thread, so
        // all of it runs inside this Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("showDialog", "Listener state = " + (listener != null));

                // Not cancelable, so back presses and outside touches cannot dismiss it; the
                // neutral button is the only path that triggers the listener reply.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false);

                // Set up the buttons
                builder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("showDialog", "Listener state = " + (listener != null));

                        if (listener != null) {
                            // Always reports success with an empty result; the dialog itself is
                            // dismissed by AlertDialog's default button handling.
                            listener.onAndroidReply("showDialog", true, "");
                        }
                    }
                });

                dialog = builder.create();
                dialog.show();

                // getButton only returns the button after show(), because the dialog's views are
                // created then.
                Button buttonNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                // The cast assumes the button sits in a LinearLayout; setting CENTER gravity
                // centers the single button.
                LinearLayout.LayoutParams neutralButtonParams = (LinearLayout.LayoutParams) buttonNeutral.getLayoutParams();
                neutralButtonParams.gravity = Gravity.CENTER;
                buttonNeutral.setLayoutParams(neutralButtonParams);
            }
        });
    }

    /**
     * Fragment.requestPermissions exists from API 23, which this annotation declares to lint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void grantPermission(final Context context, final NativeListener listener) {
        final Activity currentActivity = (Activity) context;

        try {
            if (currentActivity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    Log.i("PVB", "GRANTED");
                    listener.onAndroidReply("setHardwareId", true, "granted");
                }
            } else {
                final FragmentManager fragmentManager = currentActivity.getFragmentManager();

                final PermissionRequest request = new PermissionRequest();
                request.listener = listener;

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Container id 0 attaches the fragment without a view; commit is asynchronous, so
                // the request starts later in onStart.
                fragmentTransaction.add(0, request);
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            Log.i("PVB", "ERROR");

            if (listener != null) {
                listener.onAndroidReply("setHardwareId", false, "");
            }
        }
    }

    /**
     * The headless fragment of grantPermission; public and static so the framework accepts it
     * and can recreate it.
     */
    public static class PermissionRequest extends Fragment {
        /**
         * Assigned by grantPermission after construction; a fragment recreated by the framework
         * starts with this null, so its replies are skipped.
         */
        NativeListener listener;

        @Override
        public void onStart() {
            super.onStart();

            Log.i("PVB", "PERMISSION REQUEST");

            // Request code 0 is what onRequestPermissionsResult checks; onStart runs on every
            // start, so the request repeats until the fragment is removed.
            requestPermissions(new String[] { android.Manifest.permission.READ_PHONE_STATE }, 0);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Results for other codes are only logged, and the fragment stays attached.
            if (requestCode != 0) {
                Log.i("PVB", "NOT ASKED REQUEST");
            } else {
                // An empty grantResults array, as from an interrupted request, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("PVB", "GRANTED");

                    if (listener != null) {
                        listener.onAndroidReply("setHardwareId", true, "granted");
                    }
                } else {
                    Log.i("PVB", "NOT_GRANTED");

                    if (listener != null) {
                        // A denial still reports success true; the outcome is carried by the
                        // result string.
                        listener.onAndroidReply("setHardwareId", true, "not_granted");
                    }
                }

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(this);
                fragmentTransaction.commit();

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
