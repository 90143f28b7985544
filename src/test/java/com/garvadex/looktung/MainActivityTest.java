/*
 * Drives the main activity under Robolectric against a local HTTP media service, which the JVM
 * proxy properties route requests to. The tests check that launch fetches and plays the radio
 * stream, that buttons switch to webcam video or open pages, and how leaving, going offline or a
 * failed reply behave. setUp starts the service and registers every channel stream with the shadow
 * media player. The activity is built but not created, so each test chooses when setup runs.
 * Replies arrive on another thread and are posted to the paused main looper, so tests poll with
 * await, which idles the looper between checks.
 */
package com.garvadex.looktung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import mediaservice.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by each call to serve; whichever one is running last is stopped in tearDown.
     */
    private MediaService service;
    /**
     * Built in setUp without any lifecycle calls, so a test can change connectivity or the service
     * before setup sends the first request.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Must come before the activity is set up, so the first request finds a listening port.
        serve(MediaService.CHANNELS);
        // The device's media part: every stream the service names can be prepared.
        for (String stream : MediaService.CHANNELS.values()) {
            // MediaInfo(1000, 0) gives each stream a 1000 ms duration and a 0 ms preparation
            // delay, so preparing never waits on extra looper time.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stream)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
    }

    /** The app's own addresses stay; the JVM's proxy settings send them to the stand-in. */
    private void serve(Map<String, String> channels) throws IOException {
        // A second call to serve in one test would otherwise leave the first server bound and
        // answering.
        if (service != null) {
            service.stop();
        }
        // Port 0 lets the system pick a free port, which port() reads back for the proxy setting
        // below.
        service = new MediaService(0, channels);
        // The loopback address matches the address the service binds to.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
    }

    @After
    public void tearDown() {
        service.stop();
        // Clearing these keeps later tests from sending requests to a port that no longer listens.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** OkHttp replies on its own thread and hands on to the paused main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Idling inside the condition runs whatever reached the looper since the last poll, then
        // checks the result.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.getAsBoolean();
        });
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; the condition is checked every 10 ms until it holds or fail ends the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The service holds its radio reply until the test lets it go. */
    private CountDownLatch holdRadioReply() throws IOException {
        // A count of one: the single countDown releases the blocked lookup.
        final CountDownLatch hold = new CountDownLatch(1);
        // The anonymous HashMap subclass overrides get, which the service's handler calls on the
        // server thread. Only the looktung lookup blocks; the webcam lookups answer at once.
        serve(new HashMap<String, String>(MediaService.CHANNELS) {
            @Override
            public String get(Object channel) {
                if ("looktung".equals(channel)) {
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the lookup then carries on and answers
                        // normally.
                        Thread.currentThread().interrupt();
                    }
                }
                return super.get(channel);
            }
        });
        return hold;
    }

    /** Lets the radio reply go and waits until it is handed to the main looper, not yet run. */
    private void releaseRadioReply(CountDownLatch hold) throws InterruptedException {
        // Empties the looper first, so the isIdle check below can only turn false once the
        // released reply is posted.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        // Polls without idling, so the posted reply stays queued until the test itself runs the
        // looper.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
    }

    private boolean radioPlaying() {
        // mp is null both before a reply has started a player and after the activity has released
        // it.
        return activity.mp != null && activity.mp.isPlaying();
    }

    private void launchPlaying() throws InterruptedException {
        // setup creates, starts and resumes the activity, which sends the radio request.
        controller.setup();
        await(this::radioPlaying);
    }

    private String latestAlert() throws InterruptedException {
        // ProgressDialog is an AlertDialog, so this waits until a later alert replaces the
        // progress dialog as the latest one.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void launchPlaysTheRadioAndLeavingReleasesIt() throws InterruptedException {
        launchPlaying();
        // The player's source must be exactly the stream the service returned for looktung.
        assertEquals(Uri.parse(MediaService.CHANNELS.get("looktung")), shadowOf(activity.mp).getSourceUri());
        // The progress dialog opened for the request is still the latest dialog, and by now it has
        // been dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        for (int id : new int[] {R.id.btnPlay, R.id.btnWebCam1, R.id.btnWebCam2, R.id.btnLine,
                R.id.btnFacebook, R.id.topchart, R.id.btnactivity, R.id.btnshiftdj, R.id.btnfanclub,
                R.id.btnWebsite}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vdoView).getVisibility());
        AdView adView = activity.findViewById(R.id.adView);
        // Set by loadAd during setup and cleared by destroy in the ad view class.
        assertTrue(adView.isLoading());

        // A full teardown must both destroy the ad view and release the player.
        controller.pause().stop().destroy();
        assertFalse(adView.isLoading());
        assertNull(activity.mp);
    }

    @Test
    public void radioReplyAfterLeavingStartsNoPlayer() throws IOException, InterruptedException {
        CountDownLatch hold = holdRadioReply();
        // The activity is destroyed while its radio request is still blocked in the service.
        controller.setup().pause().stop().destroy();
        releaseRadioReply(hold);
        // Runs the late reply; the destroyed activity must not build a player from it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.mp);
    }

    @Test
    public void playButtonStopsThenRestartsTheRadio() throws InterruptedException {
        launchPlaying();
        // The first click stops and releases the player; the second sends a new request, hence the
        // second await.
        click(R.id.btnPlay);
        assertNull(activity.mp);
        click(R.id.btnPlay);
        await(this::radioPlaying);
    }

    @Test
    public void webcamsStopTheRadioAndPlayTheirStreams() throws InterruptedException {
        launchPlaying();
        VideoView vdoView = activity.findViewById(R.id.vdoView);
        int[] buttons = {R.id.btnWebCam1, R.id.btnWebCam2};
        String[] channels = {"vdocam1looktung", "vdocam2looktung"};
        // Each webcam button must release the radio, show the video view and point it at that
        // channel's stream; the second round also switches away from the first camera.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertNull(activity.mp);
            assertEquals(View.VISIBLE, vdoView.getVisibility());
            String stream = MediaService.CHANNELS.get(channels[i]);
            await(() -> stream.equals(shadowOf(vdoView).getVideoURIString()));
        }
    }

    @Test
    public void webcamChosenBeforeTheRadioReplyKeepsTheRadioOff() throws IOException, InterruptedException {
        CountDownLatch hold = holdRadioReply();
        controller.setup();
        // The radio reply is now queued but not yet run when the webcam button is clicked.
        releaseRadioReply(hold);
        click(R.id.btnWebCam1);
        VideoView vdoView = activity.findViewById(R.id.vdoView);
        String stream = MediaService.CHANNELS.get("vdocam1looktung");
        await(() -> stream.equals(shadowOf(vdoView).getVideoURIString()));
        // The await above has also run the queued radio reply, and it must not have created a
        // player.
        assertNull(activity.mp);
    }

    @Test
    public void replyThatIsNotOkShowsItsMessage() throws IOException, InterruptedException {
        // An empty table makes the service answer with result error and its msg, and the test
        // expects that text in the alert unchanged.
        serve(Collections.<String, String>emptyMap());
        controller.setup();
        assertEquals("Channel not found.", latestAlert());
        assertNull(activity.mp);
    }

    @Test
    public void failedRequestShowsNoConnection() throws IOException, InterruptedException {
        // Nothing listens on the proxy port any more, so the request fails to connect.
        service.stop();
        controller.setup();
        assertEquals("No internet connection.", latestAlert());
    }

    @Test
    public void offlineShowsNoConnectionAndSendsNothing() throws InterruptedException {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device count as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.setup();
        assertEquals("No internet connection.", latestAlert());
        // Exactly one dialog was shown, the alert, with no progress dialog for a request.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void youtubeButtonOpensTheChannel() throws InterruptedException {
        launchPlaying();
        click(R.id.btnLine);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/c/examplechannel", intent.getDataString());
    }

    @Test
    public void stationButtonsOpenTheirPages() throws InterruptedException {
        launchPlaying();
        int[] buttons = {R.id.btnFacebook, R.id.btnWebsite, R.id.btnfanclub, R.id.btnshiftdj,
                R.id.topchart, R.id.btnactivity};
        String[] urls = {ApplicationManager.station_facebook, ApplicationManager.station_website,
                ApplicationManager.station_fanclub, ApplicationManager.station_shiftdj,
                ApplicationManager.station_topchart, ApplicationManager.station_activity};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // one its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebviewSocialActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(urls[i], intent.getStringExtra("url"));
        }
    }

    @Test
    public void backThenNoClosesTheDialogAndStays() throws InterruptedException {
        launchPlaying();
        // Back opens a confirmation dialog rather than finishing.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs anything the dismissal posted before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void callsMuteTheMusicUntilIdle() throws InterruptedException {
        launchPlaying();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Each assert follows directly, with no looper idle, so the activity's call-state listener
        // has to react within setCallState.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
