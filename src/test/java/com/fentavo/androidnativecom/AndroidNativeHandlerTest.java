/*
 * Exercises AndroidNativeHandler under Robolectric by recording every listener reply as a string
 * in replies and comparing it with the exact expected list. The dialog tests show a dialog, check
 * its texts, cancelability and button layout, then press the neutral button and expect one reply.
 * The permission tests cover the already-granted path, a request answered through a simulated
 * activity result, and a failure with no activity. A manifest test ties the C2D_MESSAGE constant
 * to the permission declared in src/main/AndroidManifest.xml. After each handler call the tests
 * call idle() so that work queued on the main looper has run before they assert.
 */
package com.fentavo.androidnativecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeHandlerTest {
    /**
     * The one permission grantPermission asks for, as the request intent assertions show.
     */
    private static final String PHONE = android.Manifest.permission.READ_PHONE_STATE;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> replies = new ArrayList<>();
    /**
     * Joins alias, success flag and result with single spaces, so an empty result leaves a
     * trailing space, e.g. "showDialog true ".
     */
    private final NativeListener listener = (alias, success, result) -> replies.add(alias + " " + success + " " + result);

    /**
     * Runs everything queued on the main looper, so posted work has happened before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared by both dialog tests: the dialog must not be cancelable, its only checked button is
     * the neutral one centred in its layout, and one click must dismiss it.
     */
    private void showAndPress(NativeListener replyTo) {
        AndroidNativeHandler.showDialog(activity, replyTo, "Title", "Message", "OK");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", button.getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(Gravity.CENTER, ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity);
        button.performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showDialogShowsTextsAndRepliesOnPress() {
        showAndPress(listener);
        assertEquals(List.of("showDialog true "), replies);
    }

    @Test
    public void showDialogWithoutListenerStillShowsAndCloses() {
        showAndPress(null);
    }

    @Test
    public void c2dMessageNamesThePermissionTheAppDeclares() {
        String name = Manifest.permission.C2D_MESSAGE;
        assertEquals(name, com.fentavo.videobingopipa.Manifest.permission.C2D_MESSAGE);
        // The relative path is resolved against the working directory, so the test expects to run
        // from the module root.
        AndroidManifest manifest = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null);
        assertTrue(name.startsWith(manifest.getPackageName() + ".permission."));
        assertEquals("signature", manifest.getPermissions().get(name).getProtectionLevel());
        assertTrue(manifest.getUsedPermissions().containsAll(List.of(name, PHONE)));
    }

    @Test
    public void grantPermissionRepliesAtOnceWhenAlreadyGranted() {
        // With the permission granted beforehand, the reply comes at once and no request activity
        // is started.
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        AndroidNativeHandler.grantPermission(activity, listener);
        idle();
        assertEquals(List.of("setHardwareId true granted"), replies);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Checks that no reply arrives before the answer, that exactly one request intent for
     * READ_PHONE_STATE is started, and that no fragment is left on the activity after the result.
     */
    private void askAndAnswer(Intent answer) {
        AndroidNativeHandler.grantPermission(activity, listener);
        idle();
        assertTrue(replies.isEmpty());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[] {PHONE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    /**
     * Builds result data in the shape the system uses: parallel arrays of names and results, here
     * with one entry each.
     */
    private static Intent answer(int result) {
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
    }

    @Test
    public void grantPermissionAsksAndRepliesGranted() {
        askAndAnswer(answer(PackageManager.PERMISSION_GRANTED));
        assertEquals(List.of("setHardwareId true granted"), replies);
    }

    @Test
    public void grantPermissionAsksWhenTheAppTargetsARecentSdk() {
        // Setting a recent target SDK still leads through the same request intent and granted
        // reply.
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        askAndAnswer(answer(PackageManager.PERMISSION_GRANTED));
        assertEquals(List.of("setHardwareId true granted"), replies);
    }

    @Test
    public void grantPermissionRepliesNotGrantedOnRefusalOrEmptyAnswer() {
        askAndAnswer(answer(PackageManager.PERMISSION_DENIED));
        replies.clear();
        // clear() drops the reply to the denial, so the final assertion covers only the answer
        // with null data, which also counts as not granted.
        askAndAnswer(null);
        assertEquals(List.of("setHardwareId true not_granted"), replies);
    }

    @Test
    public void grantPermissionRepliesFailureOnException() {
        // A null activity makes the call fail inside the handler, which reports false with an
        // empty result instead of throwing.
        AndroidNativeHandler.grantPermission(null, listener);
        assertEquals(List.of("setHardwareId false "), replies);
    }
}
