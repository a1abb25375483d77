/*
 * Shows a full-screen incoming-call screen where the user answers or rejects a ringing call, and
 * closes itself once the call state moves on. onCreate reads the caller number from the launching
 * intent and stores it in shared preferences. It looks the number up in contacts, picks button and
 * background drawables by the saved theme number, and wires the accept and reject buttons. A
 * PhoneStateListener finishes the screen on off-hook or idle, and a 100 ms handler poll runs until
 * onDestroy undoes it together with the keyguard change and the listener registration. onResume
 * decides from saved flags whether to load a banner ad or hide the ad area.
 */
package com.king.love.callerid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class IncomingCallActivity extends Activity implements AnimationListener {

    // Animation
    static Animation push_animation;
    ImageView btnAccept, btnReject;
    TextView contactNameText;
    Intent intent;
    ContactData contact;
    Context c;
    /**
     * Registered with telephonyManager in onCreate and unregistered in onDestroy; the null check
     * there covers an onCreate that failed before this was built.
     */
    PhoneCallListener phoneCallListener;
    PackageManager pm;
    /**
     * Static fields are shared by all instances, and each onCreate overwrites them, so they hold
     * the most recently created screen; onDestroy clears the activity and view ones it set.
     */
    public static TextView text;
    static Boolean isActivityOpened = false;
    /**
     * Numberr comes from the "number" intent extra, while contactName and contactID are filled by
     * getContactDetails.
     */
    static String Numberr, contactName, contactID;
    public static Activity incommimg_activity;
    /**
     * Holds the raw "incoming_number" extra until the end of onCreate, which strips a leading "0"
     * and then a leading "+91"; the shown text and the saved CON_NUMBER keep the raw form because
     * they are set earlier.
     */
    public static String number;
    static TelephonyManager telephonyManager;
    KeyguardManager.KeyguardLock keyguardLock;
    SharedPreferences share;
    SharedPreferences.Editor editor;
    String temp_video, temp_no;
    String path;
    ImageView Image_Photo;
    ImageView no_bg;
    /**
     * Values 1 to 5 select a matching drawable set; any other value leaves the backgrounds defined
     * in the layout.
     */
    int themeno;
    private Handler handlernew = new Handler();
    /**
     * Sound level polled by sendUpdatesToUI; values above 7.0 answer and close the screen.
     */
    double soundLevel = 7.0;
    DatabaseHandler db = new DatabaseHandler(this);
    RelativeLayout rel_ad_layout;
    AdRequest banner_adRequest;
    AdView ad_mob_banner_view;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every setup step sits in this try, so an exception (for example getExtras() returning
        // null when the intent has no extras) skips all later steps and is only logged.
        try {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_incoming_call);
            // The static reference always points at the newest screen; onDestroy clears it only
            // while it still refers to this instance.
            incommimg_activity=this;
            /** Animation of Buttons **/
            push_animation = AnimationUtils.loadAnimation(this, R.anim.button_push);
            number = this.getIntent().getStringExtra("incoming_number");
            phoneCallListener = new PhoneCallListener();
            telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
            // Android calls the listener right after registration with the current state, so if
            // the phone is already idle the screen finishes at once.
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
            // Disables the keyguard so the call buttons can be used without unlocking first;
            // onDestroy enables it again.
            keyguardLock.disableKeyguard();
            c = this;
            share = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Get video thumbnail path
            path = share.getString("VIDEO_PATH", "");
            themeno = share.getInt("THEME_NO", 1);
            // Removing before posting keeps a single poll chain on this handler even if onCreate
            // runs again.
            handlernew.removeCallbacks(sendUpdatesToUI);
            handlernew.postDelayed(sendUpdatesToUI, 100);
            // finish() only requests the close, so onCreate keeps running all the steps below
            // until the activity is destroyed.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                this.finish();
            }
            isActivityOpened = true;
            /*------- Code for Incoming Number --------*/
            Numberr = getIntent().getExtras().getString("number");
            pm = this.getPackageManager();
            /*----------- Theme Thumbnail  ---------------*/
            Image_Photo = findViewById(R.id.Image_Photo);
            File imgFile = new File(path); //call back video thumb get
            // The thumbnail is decoded only when the stored path names an existing file; otherwise
            // the layout's image stays.
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                Image_Photo.setImageBitmap(myBitmap);
            }
            editor = share.edit();
            editor.putString("CON_NUMBER", number);
            // commit() writes synchronously, so CON_NUMBER is on disk before the contact lookup
            // runs; it stores the number before prefix stripping.
            editor.commit();
            /*-----Setting up Incomming No. and Name-----*/
            text = findViewById(R.id.phon_num);
            // Concatenating with "" turns a missing extra into the literal text "null", which is
            // then what the contact lookup searches for.
            text.setText("" + number);
            contactNameText = findViewById(R.id.cont_name);
            /*------------ Autometically Finishing Incoming Call  ---------*/
            if (getIntent().hasExtra("number")) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        IncomingCallActivity.this.finish();
                    }
                }, 10);
            }
            btnAccept = findViewById(R.id.answer);
            buttonEffect(btnAccept);
            btnReject = findViewById(R.id.reject);
            buttonEffect(btnReject);
            no_bg = findViewById(R.id.no_bg);
            /*------------ for Single Theme ------------*/
            if (themeno == 1) {
                btnAccept.setBackgroundResource(R.drawable.green1);
                btnReject.setBackgroundResource(R.drawable.red1);
                no_bg.setBackgroundResource(R.drawable.d1);
            }
            if (themeno == 2) {
                btnAccept.setBackgroundResource(R.drawable.green2);
                btnReject.setBackgroundResource(R.drawable.red2);
                no_bg.setBackgroundResource(R.drawable.d2);
            }
            if (themeno == 3) {
                btnAccept.setBackgroundResource(R.drawable.green3);
                btnReject.setBackgroundResource(R.drawable.red3);
                no_bg.setBackgroundResource(R.drawable.d3);
            }

            if (themeno == 4) {
                btnAccept.setBackgroundResource(R.drawable.green4);
                btnReject.setBackgroundResource(R.drawable.red4);
                no_bg.setBackgroundResource(R.drawable.d4);
            }
            if (themeno == 5) {
                btnAccept.setBackgroundResource(R.drawable.green5);
                btnReject.setBackgroundResource(R.drawable.red5);
                no_bg.setBackgroundResource(R.drawable.d5);
            }


            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            no_bg.startAnimation(myFadeInAnimation);
            /*------------- When User press Accept ------------*/
            btnAccept.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Answering depends on the SDK: from O up, TelecomManager after a Dexter
                    // permission check; from LOLLIPOP_MR1 up to before O, a media-button event
                    // sent to the telecom session; below that, ReceiveCall after a 300 ms pause.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Dexter.withActivity(IncomingCallActivity.this)
                                    .withPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
                                    .withListener(new MultiplePermissionsListener() {
                                        @Override
                                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                                            TelecomManager tm = (TelecomManager) IncomingCallActivity.this.getSystemService(Context.TELECOM_SERVICE);
                                            // Thrown inside the Dexter callback, so it escapes the
                                            // try in onCreate, which has already returned.
                                            if (tm == null) {
                                                throw new NullPointerException("tm == null");
                                            }
                                            // The grant is checked again because the callback also
                                            // fires when the user denies; a denial returns without
                                            // answering.
                                            if (ActivityCompat.checkSelfPermission(IncomingCallActivity.this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }
                                            tm.acceptRingingCall();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                            // Continuing lets the system permission dialog appear
                                            // without any custom rationale screen.
                                            token.continuePermissionRequest();
                                        }}).check();
                        }

                        else {

                            try {
                                MediaSessionManager mediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(MEDIA_SESSION_SERVICE);
                                // getActiveSessions works only while MyNotificationService is an
                                // enabled notification listener; otherwise the SecurityException
                                // is caught below and the tap does nothing.
                                List<MediaController> mediaControllers = mediaSessionManager.getActiveSessions(new ComponentName(getApplicationContext(), MyNotificationService.class));


                                // ‘com.android.server.telecom’, is for making key sender only for incoming call.
                                // so it will be only for incoming call and not other hardware controls.

                                for (MediaController controller : mediaControllers) {
                                    if ("com.android.server.telecom".equals(controller.getPackageName())) {
                                        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                                        // Only the first telecom controller gets the event; if no
                                        // controller matches, the loop ends and nothing answers.
                                        return;
                                    }

                                }
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        try {
                            // The sleep runs on the UI thread, so the screen stays unresponsive
                            // for these 300 ms before ReceiveCall starts.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ReceiveCall();
                    }
                }
            });

            /*-------------- When User press Reject ------------*/
            btnReject.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    RejectCall();
                }
            });

            /*------- Get all Details of Contact ----------*/
            getContactDetails(number);
            /*-----------------------------------------------*/
            if (number != null) {
                // Stripping runs after display, saving and lookup, so it changes only what later
                // readers of the static field see; for example "09876" becomes "9876" and
                // "+911234" becomes "1234".
                if (number.startsWith("0")) {
                    number = number.substring(1);
                }
                if (number.startsWith("+91")) {
                    number = number.substring(3);
                }
            }

        } catch (Exception e) {
            Log.d("Exception", e.toString());
            e.printStackTrace();
        }

    }

    /*------ Method for getting details of Contact form phone book -------*/
    private void getContactDetails(String number2) {
        // Filters contacts by the URL-encoded displayed number and sorts by display name, so when
        // several contacts share the number the alphabetically first one wins.
        Cursor c = getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(text.getText()
                        .toString())), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup._ID},

                null, null,
                ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                // On a match the name is shown and saved as CON_NAME; with no match only the
                // static contactName gets the placeholder, while the view and any earlier CON_NAME
                // stay unchanged.
                contactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                contactID = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                contactNameText.setText(contactName);
                editor = share.edit();
                editor.putString("CON_NAME", contactName);
                editor.commit();
            } else {
                contactName = "theme_1_bg Caller";
            }
            // The cursor is closed on both the match and the no-match path; a null cursor leaves
            // every name field untouched.
            c.close();
        }
    }

    /*-------------------- Receive Call ---------------------*/
    private void ReceiveCall() {

        // The work runs on a new thread so the process launch and any fallback broadcasts stay off
        // the UI thread.
        Thread thread = new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            // Sends a headset-hook key press through the shell input command; on
                            // success this method does not finish the screen, leaving that to the
                            // call-state listener once the call goes off-hook.
                            Runtime.getRuntime().exec("input keyevent "
                                    + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                        } catch (IOException e) {
                            // Runtime.exec(String) had an I/O problem, try to fall back
                            Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                                    Intent.EXTRA_KEY_EVENT, new KeyEvent(
                                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                            // The fallback sends a down and then an up media-button broadcast,
                            // each limited to receivers holding CALL_PRIVILEGED, and then finishes
                            // the screen itself.
                            Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                                    Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

                            getApplicationContext().sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
                            getApplicationContext().sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

                            IncomingCallActivity.this.finish();
                        }
                    }
                });
        thread.start();
    }

    /*-------------------- Reject Call ----------------------*/
    private void RejectCall() {

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Reflection finds the non-public getITelephony method on the manager's runtime class,
            // makes it accessible and calls endCall on the service it returns.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            telephonyService.endCall();
            IncomingCallActivity.this.finish();
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
            IncomingCallActivity.this.finish();
        }
    }

    /* Effect of button push */
    public static void buttonEffect(View button) {
        button.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The press tint is applied on touch down and cleared on touch up; other
                        // actions are ignored.
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click listeners set in
                // onCreate still fire.
                return false;
            }
        });
    }

    /*---------- Ad consent check on every resume ---------*/
    @Override
    public void onResume() {
        try {
            super.onResume();
            // Any exception from the ad consent or ad loading code is swallowed so resuming is not
            // interrupted.
            AdMobConsent();
        } catch (Exception e) {
            e.toString();
        }
    }

    /*---- Releases what onCreate took: the keyguard, the poll and the listener ----*/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlernew.removeCallbacks(sendUpdatesToUI);
        // The null checks cover an onCreate that threw before the keyguard lock or the listener
        // was created.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        if (phoneCallListener != null) {
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
        // Only the instance still held in the static fields clears them, so a newer screen's
        // references survive the older one's destruction.
        if (incommimg_activity == this) {
            incommimg_activity = null;
            text = null;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /*---- Closes the screen when the call is answered or ended ----- */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Off-hook (answered) and idle (ended or missed) both close the screen; ringing is
            // handled below.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    IncomingCallActivity.this.finish();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    IncomingCallActivity.this.finish();
                    break;
                default:
                    break;
            }
            // While ringing, both buttons are rebound: reject keeps RejectCall, and accept calls
            // ReceiveCall directly, replacing the SDK-dependent accept listener set in onCreate.
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                try {
                    btnReject.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            RejectCall();
                        }
                    });

                    btnAccept.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ReceiveCall();

                        }
                    });
                } catch (Exception e) {

                }
            }
        }
    }

    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {

                // Reposts itself before the check so polling continues every 100 ms until
                // onDestroy removes it.
                handlernew.postDelayed(this, 100);
                // The check is strictly greater than the 7.0 start value, so nothing fires until
                // soundLevel is raised.
                if (soundLevel > 7.0) {
                    // Only an ACTION_UP headset-hook event is broadcast, limited to receivers
                    // holding CALL_PRIVILEGED, before the screen closes.
                    Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                            Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_HEADSETHOOK));
                    sendOrderedBroadcast(buttonDown,
                            "android.permission.CALL_PRIVILEGED");
                    IncomingCallActivity.this.finish();
                }

        }
    };

    private void AdMobConsent()
    {
        // The ad is hidden when REMOVE_ADS is set or the device is offline; an EEA user without
        // saved consent goes through the consent process; every other case loads the banner.
        boolean remove_ads = FastSave.getInstance().getBoolean("REMOVE_ADS", false);

        if (!remove_ads) {
            if (KingsClass.isOnline(this)) {
                boolean eea_user = FastSave.getInstance().getBoolean("EEA_USER", false);

                if(eea_user) {
                    boolean ads_consent_set = FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);

                    if (ads_consent_set) {
                        LoadAd();
                    }
                    else {
                        // The static incommimg_activity is passed alongside this, and it matches
                        // this unless a newer screen has been created since.
                        KingsClass.DoConsentProcess(this, incommimg_activity);
                    }
                }
                else {
                    LoadAd();
                }
            }

            else{
                /** hide Ad layout **/
                rel_ad_layout = findViewById(R.id.ad_layout);
                // Hiding the layout with GONE also removes its space from the screen, so the call
                // controls fill the area.
                rel_ad_layout.setVisibility(View.GONE);
            }
        }
        else {
            /** hide Ad layout **/
            rel_ad_layout = findViewById(R.id.ad_layout);
            rel_ad_layout.setVisibility(View.GONE);
        }
    }

    private void LoadAd() {

        try {

            // When the SHOW_NON_PERSONALIZE_ADS flag is true, the request carries the "npa" = "1"
            // network extra for the AdMob adapter; otherwise a plain request is built.
            boolean personalize_ads = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);

            if(personalize_ads) {

                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                banner_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            else {
                banner_adRequest = new AdRequest.Builder()
                        .build();
            }

            ad_mob_banner_view = findViewById(R.id.banner_ad);

            // A lookup or loading failure, such as a missing banner view, is caught and only
            // printed.
            ad_mob_banner_view.loadAd(banner_adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
