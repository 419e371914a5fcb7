/*
 * Callback for replies: alias names the call, plus success and result.
 */
package com.fentavo.androidnativecom;

public interface NativeListener {
    void onAndroidReply(String alias, boolean success, String result);
}
