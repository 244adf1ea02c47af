/*
 * Robolectric tests that build MainActivity through one ActivityController and check five things:
 * the banner-pager-banner layout, the live player's setup, pausing when the live page is left or
 * the activity goes to the background, the back key in full screen, and the web page's WebView.
 * They also check the ordering given by the live page's ad comparator. The page helpers read
 * fragments from the fragment manager, so controller.setup() must run before them. The player's
 * manager keeps static state and is released after every test, and the player's work runs on its
 * own handler thread, which idlePlayer drains before the main looper.
 */
package com.app.apnapanjab.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZMediaSystem;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerManager;
import cn.jzvd.JZVideoPlayerStandard;

import com.app.apnapanjab.tv.Objects.AdsDataObject;
import com.app.apnapanjab.tv.fragments.LiveTvFragment;
import com.app.apnapanjab.tv.fragments.YoutubeFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the live player is expected to hold; leavingTheLivePagePausesThePlayer also
     * registers it with ShadowMediaPlayer so the shadow can prepare it.
     */
    private static final String STREAM = "https://stream.example/live-stream/channel/playlist.m3u8";
    /**
     * The page the web fragment is expected to load when no URL was given to it through init.
     */
    private static final String DEFAULT_PAGE = "https://www.youtube.com/channel/CHANNEL_ID";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller; nothing
     * is created until setup or a lifecycle call runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void releasePlayer() {
        // Without this, a player left preparing, playing or in full screen would carry over into
        // the next test through the manager's static fields.
        JZVideoPlayer.releaseAllVideos();
    }

    /** The pager's pages, looked up without its adapter, whose instantiateItem would hint them hidden. */
    private Fragment page(int position) {
        // Index 0 is the live page and index 1 the web page, in the order the pager added them;
        // with two pages and the default off-screen limit of one, setup adds both.
        return controller.get().getSupportFragmentManager().getFragments().get(position);
    }

    private JZVideoPlayerStandard player() {
        return page(0).getView().findViewById(R.id.videoplayer);
    }

    /** Starts the app on a connected WiFi network, so the player's click starts the stream. */
    private void startOnWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the WiFi network type, subtype 0, available and
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.setup();
    }

    private static void idlePlayer() {
        // The media thread runs first because its prepare work posts callbacks to the main looper,
        // which the second idle then runs.
        shadowOf(JZMediaManager.instance().mMediaHandlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsLivePageFirstBetweenTheBanners() {
        controller.setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        ImageView banner1 = controller.get().findViewById(R.id.banner1);
        ImageView banner2 = controller.get().findViewById(R.id.banner2);

        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(0) instanceof LiveTvFragment);
        assertNotNull(player());
        // Each top edge is compared with the bottom edge above it, so the pager must lie wholly
        // between the two banners.
        assertTrue(banner1.getBottom() <= pager.getTop() && pager.getBottom() <= banner2.getTop());
        assertTrue(page(1) instanceof YoutubeFragment);
    }

    @Test
    public void liveStreamIsSetUpAndStarted() {
        startOnWifi();

        assertEquals(STREAM, player().getCurrentUrl());
        assertEquals("Apna Punjab", player().titleTextView.getText().toString());
        // Preparing means the stream was handed to the media player, but no surface has arrived to
        // move it to playing.
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player().currentState);
    }

    @Test
    public void leavingTheLivePagePausesThePlayer() {
        // The media info gives a 60000 ms duration and a 0 ms preparation delay, so prepare
        // completes as soon as the media thread is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        startOnWifi();
        // The device's part: its TextureView hands the player a surface, and its first frame renders.
        JZMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 220);
        idlePlayer();
        shadowOf(((JZMediaSystem) JZMediaManager.instance().jzMediaInterface).mediaPlayer)
                .invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        idlePlayer();
        assertEquals(JZVideoPlayer.CURRENT_STATE_PLAYING, player().currentState);

        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1, false);
        idlePlayer();
        assertEquals(JZVideoPlayer.CURRENT_STATE_PAUSE, player().currentState);
        // Pausing the activity while the player is already paused must leave it paused.
        controller.pause();
        idlePlayer();
        assertEquals(JZVideoPlayer.CURRENT_STATE_PAUSE, player().currentState);

        controller.resume();
        // After resume the player stays paused until its start button is clicked.
        player().startButton.performClick();
        idlePlayer();
        assertEquals(JZVideoPlayer.CURRENT_STATE_PLAYING, player().currentState);
        // Going through stop as well as pause must still leave the player paused, not released.
        controller.pause().stop();
        idlePlayer();
        assertEquals(JZVideoPlayer.CURRENT_STATE_PAUSE, player().currentState);
    }

    @Test
    public void backKeyLeavesFullScreenOnly() throws InterruptedException {
        startOnWifi();
        View liveView = page(0).getView();
        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        player().startWindowFullscreen();
        // The second floor is the full-screen copy of the player; it stays null while the player
        // is in its page.
        assertNotNull(JZVideoPlayerManager.getSecondFloor());
        // The player ignores a back press within 300 ms of entering or leaving full screen, on the real clock.
        Thread.sleep(400);
        // True means the live page's view consumed the back press, and the full-screen copy is
        // gone.
        assertTrue(liveView.dispatchKeyEvent(backUp));
        assertNull(JZVideoPlayerManager.getSecondFloor());

        Thread.sleep(400);
        // With no full screen the press is not consumed, so the activity would handle back as
        // usual.
        assertFalse(liveView.dispatchKeyEvent(backUp));
    }

    @Test
    public void webPageLoadsItsUrlWithJavaScriptAndKeepsLinksInside() {
        controller.setup();
        WebView webView = page(1).getView().findViewById(R.id.webPageYoutube);

        assertEquals(DEFAULT_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // False means the WebView loads a tapped link itself instead of handing it to another app.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));

        YoutubeFragment given = new YoutubeFragment();
        // init is called before the fragment is added, so its view loads the given URL instead of
        // the default page.
        given.init("https://example.org/given");
        // Added without a container, the fragment still gets a view, and commitNow makes it exist
        // before the next line.
        controller.get().getSupportFragmentManager().beginTransaction().add(given, "given").commitNow();
        assertEquals("https://example.org/given",
                shadowOf((WebView) given.getView().findViewById(R.id.webPageYoutube)).getLastLoadedUrl());
    }

    @Test
    public void updateUrlLoadsIntoTheShownPage() {
        controller.setup();
        ((YoutubeFragment) page(1)).updateUrl("https://example.org/new");

        WebView webView = page(1).getView().findViewById(R.id.webPageYoutube);
        assertEquals("https://example.org/new", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void customComparatorOrdersAdsByPosition() {
        controller.setup();
        // Gson's fromJson accepts the single-quoted JSON; the image and link fields stay null.
        List<AdsDataObject> ads = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                "[{'adsPosition':'top'},{'adsPosition':'bottom'},{'adsPosition':'middle'}]", AdsDataObject[].class)));

        // CustomComparator is an inner class, so it needs the live page as its enclosing instance.
        ads.sort(((LiveTvFragment) page(0)).new CustomComparator());
        List<String> positions = new ArrayList<>();
        for (AdsDataObject ad : ads) {
            positions.add(ad.getAdsPosition());
        }
        // The expected order is also the three strings' alphabetical order; only these three
        // values are checked.
        assertEquals(Arrays.asList("bottom", "middle", "top"), positions);
    }
}
