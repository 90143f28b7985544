/*
 * Main screen of a radio app that asks a media service for a JSON reply, reads its "stream"
 * address, and plays it. The radio goes through a MediaPlayer and the two webcams through a
 * VideoView. Audio and video do not play together: the webcam buttons release the player first,
 * start_mp hides the video view, and that view's visibility also tells a late radio reply to drop
 * itself. The other buttons open pages in WebviewSocialActivity or hand a link to the system. A
 * phone-state listener mutes the music stream during calls, and banner and interstitial ads are
 * requested at start.
 */
package com.garvadex.looktung;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.garvadex.utils.MessageHelper;
import com.garvadex.utils.NetworkHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * A field initializer runs during construction, so this is the activity itself; it serves as
     * the Context for dialogs, intents, helpers, ads and the player's data source.
     */
    private Context              mContext = this;
    /**
     * Created and requested once in onCreate; only the No button of the exit dialog shows it.
     */
    private InterstitialAd       mInterstitialAd;

    /**
     * Both helpers are created in bindWidget. Every request path first asks networkHelper, then
     * shows and hides its progress and alerts through messageHelper.
     */
    private MessageHelper        messageHelper;
    private NetworkHelper        networkHelper;

    /**
     * All of these are assigned in bindWidget and stay null until it runs.
     */
    private ImageButton          btnPlay,btnWebcam1,btnWebcam2,btnLine,btnFacebook,btnWebsite,btnshiftdj,btnfanclub,btntopchart,btnactivity;
    private ImageView            btnCall;
    private TelephonyManager     telephonyManager;
    private PhoneStateListener   phoneStateListener;
    private AudioManager         audioManager;
    /**
     * Besides showing the webcams, its visibility acts as the mode flag: VISIBLE means a webcam
     * was chosen, GONE means radio mode.
     */
    private VideoView            vdoView;
    /**
     * The radio player, or null when none exists. stop_mp and onDestroy release it and set it back
     * to null, and the play button treats null as "start a new request".
     */
    MediaPlayer mp;

    private AdView               adView;


    @Override
    public void onBackPressed() {
        // Replaces the default back action with a confirm dialog. setCancelable(false) means back
        // or an outside tap cannot dismiss the dialog, so only Yes or No close it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("RADIO STATION");
        alertDialogBuilder.setMessage("Do you want to exit ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Ends the whole process instead of finishing the activity.
                        System.exit(0);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // If the ad has not finished loading, No only closes the dialog; nothing
                        // here requests a new ad.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. loadAD looks up adView itself, so it can run before bindWidget.
        // bindWidget must run before setPhoneListener, setWidgetEventListener and start_mp,
        // because they use the listener, views and helpers it assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadAD();
        loadInterstitialAd();
        bindWidget();
        setPhoneListener();
        setWidgetEventListener();
        // The radio stream is requested on every launch without a press; the play button then
        // toggles it.
        start_mp();
    }

    private void setWidgetEventListener() {
        // Any webcam video is stopped first. A player that exists but is still preparing reports
        // not playing, so a press at that point starts another request; when that reply arrives,
        // start_mp releases the older player before it creates a new one.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop_video();
                if (mp!=null) { //not null
                    if (mp.isPlaying()) {
                        stop_mp();
                    }else{
                        start_mp();
                    }
                }else{
                    start_mp();
                }
            }
        });

        btnWebcam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releasing the player here works together with the visibility check in start_mp's
                // reply, so a radio reply still in flight cannot start audio under the webcam.
                stop_mp();
                start_video("http://media-service.example/service/app/json_data/json_data.php?m=vdocam1looktung&os=android");
            }
        });

        btnWebcam2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop_mp();
                start_video("http://media-service.example/service/app/json_data/json_data.php?m=vdocam2looktung&os=android");
            }
        });

        btnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the address to whichever app the system picks, unlike the page
                // buttons below, which keep the page inside WebviewSocialActivity.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.youtube.com/c/examplechannel"));
                startActivity(i);
            }
        });

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each page button passes one ApplicationManager address under the "url" key,
                // which WebviewSocialActivity reads back.
                Intent it = new Intent(mContext, WebviewSocialActivity.class);
                it.putExtra("url", ApplicationManager.station_facebook);
                startActivity(it);
            }
        });

        btnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, WebviewSocialActivity.class);
                it.putExtra("url", ApplicationManager.station_website);
                startActivity(it);
            }
        });

        btnfanclub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, WebviewSocialActivity.class);
                it.putExtra("url", ApplicationManager.station_fanclub);
                startActivity(it);
            }
        });

        btnshiftdj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, WebviewSocialActivity.class);
                it.putExtra("url", ApplicationManager.station_shiftdj);
                startActivity(it);
            }
        });

        btntopchart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, WebviewSocialActivity.class);
                it.putExtra("url", ApplicationManager.station_topchart);
                startActivity(it);
            }
        });

        btnactivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, WebviewSocialActivity.class);
                it.putExtra("url", ApplicationManager.station_activity);
                startActivity(it);
            }
        });
    }

    /**
     * Puts the screen into video mode, asks the media service for a webcam's stream address, and
     * plays it in vdoView once it is prepared.
     */
    private void start_video(String url) {
        // The view is made visible before any request, so with no network it stays visible but
        // empty.
        vdoView.setVisibility(View.VISIBLE);
        // btnCall and vdoView swap visibility: radio mode shows btnCall, video mode shows the
        // video view.
        btnCall.setVisibility(View.GONE);
        if (!networkHelper.isAvailable()) {
            messageHelper.alertMessage("No internet connection.");
        } else {
            messageHelper.showProgressBar("Connecting server . . .");
            // A new client is built for each request. enqueue returns at once, and its callbacks
            // run on an OkHttp worker thread, which is why every UI change is posted with
            // runOnUiThread.
            final OkHttpClient client = new OkHttpClient();
            Request initRequest = new Request.Builder()
                    .url(url)
                    .build();
            client.newCall(initRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // A reply that comes after the screen is destroyed is dropped.
                            if (isDestroyed()) {
                                return;
                            }
                            messageHelper.hideProgressBar();
                            messageHelper.alertMessage("No internet connection.");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read here, off the UI thread, which may not use the network.
                    // Reading it to the end also closes the response.
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        // Reuses the failure path, so a broken body read looks the same to the
                        // user as a lost connection.
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) {
                                return;
                            }
                            // A non-2xx status only hides the progress; no alert is shown here,
                            // while the radio path shows one.
                            if (response.isSuccessful()) {
                                try {
                                    // The reply must be a JSON object with a "result" string. When
                                    // it equals "ok", "stream" holds the playable address;
                                    // otherwise "msg" holds text for the user. A malformed body or
                                    // a missing key throws, and the catch below handles it.
                                    JSONObject jsonObject = new JSONObject(body);
                                    if (jsonObject.getString("result").equals("ok")) {
                                        //get link player
                                        String streaming_url = jsonObject.getString("stream");

                                        // Stops a camera that is already playing before the new
                                        // address replaces it.
                                        stop_video();
                                        vdoView.seekTo(0);
                                        vdoView.setVideoURI(Uri.parse(streaming_url));
                                        // The progress stays up until the stream is prepared, and
                                        // playback starts from this callback rather than right
                                        // after setVideoURI.
                                        vdoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer player) {
                                                messageHelper.hideProgressBar();
                                                player.start();
                                            }
                                        });

                                        vdoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                messageHelper.hideProgressBar();
                                                stop_video();
                                                // Returning false leaves the error unhandled here,
                                                // so VideoView continues with its own error
                                                // handling.
                                                return false;
                                            }
                                        });

                                    } else {
                                        messageHelper.hideProgressBar();
                                        messageHelper.alertMessage(jsonObject.getString("msg"));
                                    }
                                } catch (Exception e) {
                                    // Bad JSON or a missing key is only logged, and the progress
                                    // is hidden without an alert.
                                    e.printStackTrace();
                                    messageHelper.hideProgressBar();
                                }
                            } else {
                                messageHelper.hideProgressBar();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Only a playing video is stopped; with a null or idle view the call does nothing. The null
     * check covers calls that run before bindWidget.
     */
    private void stop_video(){
        if(vdoView!=null){
            if(vdoView.isPlaying()){
                vdoView.stopPlayback();
            }
        }
    }

    private void bindWidget() {
        btnPlay       = findViewById(R.id.btnPlay);

        networkHelper = new NetworkHelper(mContext);
        messageHelper = new MessageHelper(mContext);

        btnWebcam1    = findViewById(R.id.btnWebCam1);
        btnWebcam2    = findViewById(R.id.btnWebCam2);
        btnLine       = findViewById(R.id.btnLine);
        btnCall       = findViewById(R.id.btnCall);
        btnFacebook   = findViewById(R.id.btnFacebook);
        btntopchart   = findViewById(R.id.topchart);
        btnactivity   = findViewById(R.id.btnactivity);
        btnshiftdj    = findViewById(R.id.btnshiftdj);
        btnfanclub    = findViewById(R.id.btnfanclub);
        adView        = findViewById(R.id.adView);
        btnWebsite    = findViewById(R.id.btnWebsite);
        vdoView       = findViewById(R.id.vdoView);
        // The VideoView is a SurfaceView; false keeps its surface behind the window, so the
        // layout's other views can draw over it.
        vdoView.setZOrderOnTop(false);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Adds the standard touch-activated play, pause and seek controls to the webcam view.
        vdoView.setMediaController(new MediaController(mContext));

        // Mutes the whole music stream while a call rings or is active and unmutes it when the
        // call state returns to idle. It acts on the stream, not on one player, so radio and
        // webcam sound are both affected.
        phoneStateListener = new PhoneStateListener(){
            public void onCallStateChanged(int state, String incomingNumber){
                switch (state){
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        break;
                    default:
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
    }

    /**
     * Without a telephony service no listener is registered, and calls never mute playback.
     */
    private void setPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Creates the interstitial, sets its unit id and requests it. onBackPressed shows it only once
     * it reports loaded.
     */
    private void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(mContext.getString(R.string.admob));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Finds the banner and requests an ad for it; onDestroy destroys it.
     */
    private void loadAD(){
        adView        = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Switches to radio mode, asks the media service for the radio stream address, then builds and
     * prepares a new MediaPlayer on the UI thread. This reuses the same request, reply and error
     * handling as start_video.
     */
    private void start_mp() {
        vdoView.setVisibility(View.GONE);
        // Hiding vdoView here also lets a webcam's request fail silently on that path, since the
        // view is no longer shown.
        btnCall.setVisibility(View.VISIBLE);

        if (!networkHelper.isAvailable()) {
            messageHelper.alertMessage("No internet connection.");
        } else {
            messageHelper.showProgressBar("Connecting server . . .");
            final OkHttpClient client = new OkHttpClient();
            Request initRequest = new Request.Builder()
                    .url("http://media-service.example/service/app/json_data/json_data.php?m=looktung&os=android")
                    .build();
            client.newCall(initRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // A reply that comes after the screen is destroyed is dropped.
                            if (isDestroyed()) {
                                return;
                            }
                            messageHelper.hideProgressBar();
                            messageHelper.alertMessage("No internet connection.");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read here, off the UI thread, which may not use the network.
                    // Reading it to the end also closes the response.
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply that comes after the screen is destroyed, or after a webcam
                            // was chosen, is dropped.
                            if (isDestroyed() || vdoView.getVisibility() == View.VISIBLE) {
                                return;
                            }
                            if (response.isSuccessful()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    // The reply has the same shape as the webcam reply: "result",
                                    // then "stream" or "msg".
                                    if (jsonObject.getString("result").equals("ok")) {
                                        String streaming_url = jsonObject.getString("stream");
                                        // Releases any earlier player, for example one still
                                        // preparing from an earlier press, before the field points
                                        // at the new one.
                                        stop_mp();

                                         mp = new MediaPlayer();
                                         mp.reset();
                                         // setDataSource can throw, and the catch below turns that
                                         // into the connection alert.
                                         mp.setDataSource(mContext, Uri.parse(streaming_url));
                                         // prepareAsync returns at once. The listeners below are
                                         // set in the same UI-thread turn, so they are in place
                                         // before the prepared callback can be delivered on this
                                         // thread.
                                         mp.prepareAsync();

                                         mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                                             @Override
                                             public void onPrepared(MediaPlayer mp) {
                                                 // The parameter shadows the field; this starts the
                                                 // player that just finished preparing.
                                                 mp.start();
                                                 messageHelper.hideProgressBar();
                                             }
                                         });

                                         mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                             @Override
                                             public boolean onError(MediaPlayer mp, int what, int extra) {
                                                 messageHelper.hideProgressBar();
                                                 // Releases the player and clears mp, so the next
                                                 // play press starts a new request instead of
                                                 // toggling a dead player.
                                                 stop_mp();
                                                 return false;
                                             }
                                         });

                                         // When a stream ends, the callback only hides the
                                         // progress and logs. The player is kept until the next
                                         // stop_mp or onDestroy.
                                         mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                             @Override
                                             public void onCompletion(MediaPlayer mp) {
                                                 messageHelper.hideProgressBar();
                                                 Log.i("Media player", "completed");
                                             }
                                         });
                                    } else {
                                        messageHelper.hideProgressBar();
                                        messageHelper.alertMessage(jsonObject.getString("msg"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    messageHelper.hideProgressBar();
                                    messageHelper.alertMessage("No internet connection.");
                                }
                            } else {
                                messageHelper.hideProgressBar();
                                messageHelper.alertMessage("No internet connection.");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops the player if it is playing, always releases it, and sets the field to null, so a
     * second call finds null and does nothing.
     */
    private void stop_mp(){
       if(mp!=null){
           if(mp.isPlaying()){
               mp.stop();
           }
           mp.release();
           mp = null;
       }

    }

    @Override
    protected void onDestroy() {
        // After this method, replies still in flight see isDestroyed() as true and return early,
        // so they never touch the released player or the banner.
        adView.destroy();
        if(mp!=null){
            if(mp.isPlaying()){
                mp.stop();
            }
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }
}
