/*
 * Plays the phone's side of one ringing call under Robolectric, opens the screen the broadcast
 * started, and prints its number, contact name and whether the ad area shows. The number and tap
 * system properties pick the caller and an optional button to press.
 */
package com.king.love.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The start: does the phone's part for a ringing call and prints what the caller screen shows.
 * mvn -q test -Dtest=RingExample -Dnumber=+919876543210 [-Dtap=answer|reject]
 */
@RunWith(RobolectricTestRunner.class)
public class RingExample {

    @Test
    public void ring() {
        // Falls back to +919876543210 when no number property is set.
        String number = System.getProperty("number", "+919876543210");
        Application app = RuntimeEnvironment.getApplication();
        // Same two steps as a real ring: the call state turns RINGING, then the phone-state
        // broadcast goes out.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling delivers the broadcast, so the receiver has started the screen before its intent
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("number:  " + ((TextView) screen.findViewById(R.id.phon_num)).getText());
        System.out.println("name:    " + ((TextView) screen.findViewById(R.id.cont_name)).getText());
        System.out.println("ad area: " + (screen.findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        String tap = System.getProperty("tap", "");
        // An empty tap presses nothing; any value other than answer presses reject.
        if (!tap.isEmpty()) {
            (tap.equals("answer") ? screen.btnAccept : screen.btnReject).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(tap + ": screen " + (screen.isFinishing() ? "closed" : "still open"));
        }
    }
}
