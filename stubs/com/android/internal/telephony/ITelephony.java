/*
 * Stand-in for the platform's hidden telephony interface, declared so that the app compiles:
 * android-all 15's copy, which is loaded at run time, lacks endCall().
 */
package com.android.internal.telephony;

public interface ITelephony {

    boolean endCall();
}
