/*
 * Drives IncomingCallActivity under Robolectric as the phone would: ring sets the call state,
 * broadcasts RINGING and returns the intent the receiver then started, and open builds that
 * activity through setup. Tests check what the screen shows, which settings it reads, when it
 * finishes, what its buttons do and how ad settings shape the banner request. Each open replaces
 * controller, so lifecycle calls reach only the newest activity.
 */
package com.king.love.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    /**
     * JUnit builds a new instance per test, so these fields come from that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Set by each open; the destroy and pause/resume steps below go through it.
     */
    private ActivityController<IncomingCallActivity> controller;

    /* Rings as the phone does: the call state turns RINGING and PHONE_STATE is broadcast. */
    private Intent ring(String number) {
        // Sets the shadow's call state so code that asks TelephonyManager sees RINGING, not only
        // the broadcast extras.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Broadcasts are delivered on the main looper, so idling runs CallReceiver.onReceive;
        // without it the next line returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private IncomingCallActivity open(Intent started) {
        // setup drives create, start, postCreate, resume and visible, so the screen is fully
        // showing before any assertion.
        controller = Robolectric.buildActivity(IncomingCallActivity.class, started).setup();
        return controller.get();
    }

    private IncomingCallActivity open(String number) {
        return open(ring(number));
    }

    @Test
    public void ringingOpensTheScreenWithTheNumber() {
        IncomingCallActivity activity = open("09876543210");
        // The number is shown as given and stored under CON_NUMBER, while the static number drops
        // the leading 0: 09876543210 becomes 9876543210.
        assertEquals("09876543210", ((TextView) activity.findViewById(R.id.phon_num)).getText().toString());
        assertEquals("09876543210", PreferenceManager.getDefaultSharedPreferences(app).getString("CON_NUMBER", null));
        assertEquals("9876543210", IncomingCallActivity.number);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard stays disabled while the screen is open and is enabled again once the
        // activity is destroyed.
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        controller.destroy();
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        // After a second of looper time nothing remains scheduled, so destroy leaves no delayed
        // task behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // A +91 prefix is dropped too, giving the same 9876543210.
        open("+919876543210");
        assertEquals("9876543210", IncomingCallActivity.number);
    }

    /**
     * A query whose last path segment is 5551234 gets one row, Asha and 7; others get an empty
     * cursor. addRow needs as many values as the projection has columns, so the screen's lookup
     * must ask for exactly two.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Asha", "7"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactNameIsLookedUp() {
        // Registers the provider under the contacts authority so the screen's contact lookup lands
        // here.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        assertEquals("Asha", ((TextView) open("5551234").findViewById(R.id.cont_name)).getText().toString());
        assertEquals("Asha", PreferenceManager.getDefaultSharedPreferences(app).getString("CON_NAME", null));
        // 5559999 gives an empty cursor, so the name falls back to the unknown_caller string.
        assertEquals(app.getString(R.string.unknown_caller),
                ((TextView) open("5559999").findViewById(R.id.cont_name)).getText().toString());
    }

    @Test
    public void themeAndPhotoComeFromTheSettings() throws Exception {
        File photo = new File(app.getFilesDir(), "thumb.png");
        // A real 4 by 4 PNG is written so that decoding the VIDEO_PATH file gives a
        // BitmapDrawable.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // THEME_NO 3 selects green3, red3 and d3 for accept, reject and the background, as the
        // checks below expect.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("THEME_NO", 3).putString("VIDEO_PATH", photo.getPath()).commit();
        IncomingCallActivity activity = open("5551234");
        assertEquals(R.drawable.green3, shadowOf(activity.btnAccept.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.red3, shadowOf(activity.btnReject.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.d3, shadowOf(activity.no_bg.getBackground()).getCreatedFromResId());
        assertNotNull(activity.no_bg.getAnimation());
        assertTrue(activity.Image_Photo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void screenClosesWhenTheCallIsAnsweredOrEndedOrWhenAsked() {
        IncomingCallActivity activity = open("5551234");
        assertFalse(activity.isFinishing());
        // Call-state changes reach the screen synchronously: OFFHOOK or IDLE finishes it with no
        // looper idling.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertTrue(activity.isFinishing());
        activity = open("5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        assertTrue(activity.isFinishing());
        // An EXIT extra makes the screen finish during setup.
        assertTrue(open(ring("5551234").putExtra("EXIT", true)).isFinishing());
        activity = open(ring("5551234").putExtra("number", "5551234"));
        // With a number extra the screen schedules its own finish, which runs within 10 ms of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(activity.isFinishing());
    }

    /**
     * Records acceptRingingCall instead of acting on it; the flag is static so the test can read
     * it, and is reset first because statics outlive one test.
     */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        static boolean accepted;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            accepted = true;
        }
    }

    @Test
    @Config(shadows = Telecom.class)
    public void answerAcceptsTheCallOnlyWithPermission() {
        Telecom.accepted = false;
        open("5551234").btnAccept.performClick();
        // Without ANSWER_PHONE_CALLS the click asks for it through Dexter's permission activity.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        // Delivering a denied result leaves the call unanswered.
        Robolectric.buildActivity(DexterActivity.class, request).setup().get().onRequestPermissionsResult(42,
                new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(Telecom.accepted);
        // Once granted, the click reaches TelecomManager.acceptRingingCall directly.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        open("5551234").btnAccept.performClick();
        assertTrue(Telecom.accepted);
    }

    @Test
    public void answerAfterRingingSendsTheHeadsetKeyAndCloses() throws InterruptedException {
        IncomingCallActivity activity = open("5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        activity.btnAccept.performClick();
        // This path finishes the screen off the main looper, so the test sleeps on the real clock,
        // up to 100 × 50 ms = 5 s, rather than idling.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
        // Exactly two MEDIA_BUTTON broadcasts must have been sent.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())).count());
    }

    @Test
    public void rejectClosesAndPressDarkens() {
        IncomingCallActivity activity = open("5551234");
        // ACTION_DOWN puts a color filter on the background and ACTION_UP clears it, giving press
        // feedback.
        activity.btnReject.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotNull(activity.btnReject.getBackground().getColorFilter());
        activity.btnReject.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(activity.btnReject.getBackground().getColorFilter());
        activity.btnReject.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Null when the layout has no banner view; getRequest is null while no ad has been loaded.
     */
    private AdRequest banner(IncomingCallActivity activity) {
        return activity.ad_mob_banner_view == null ? null : activity.ad_mob_banner_view.getRequest();
    }

    @Test
    public void adAreaHidesWhenAdsAreRemovedOrOffline() {
        FastSave.getInstance().saveBoolean("REMOVE_ADS", true);
        assertEquals(View.GONE, open("5551234").findViewById(R.id.ad_layout).getVisibility());
        FastSave.getInstance().saveBoolean("REMOVE_ADS", false);
        // With no active network the area is hidden and the banner is never handed a request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IncomingCallActivity activity = open("5551234");
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
        assertNull(banner(activity));
    }

    @Test
    public void eeaUserIsAskedAndTheAnswerShapesTheNextAd() {
        IncomingCallActivity activity = open("5551234");
        // A user not flagged EEA gets a request with no AdMob extras.
        assertNull(banner(activity).getNetworkExtrasBundle(AdMobAdapter.class));
        FastSave.getInstance().saveBoolean("EEA_USER", true);
        activity = open("5551234");
        // An EEA user with no stored answer gets the consent dialog and no ad until answering.
        assertNull(banner(activity));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // AlertDialog delivers button clicks as handler messages, so the looper must idle before
        // the answer is saved.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
        // Pause then resume loads a new ad, which now carries npa set to 1 under AdMobAdapter.
        controller.pause().resume();
        assertEquals("1", banner(activity).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
