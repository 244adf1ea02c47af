/*
 * Robolectric tests that start the real app against a local HTTP server on AdServer.PORT, which is
 * either AdServer itself or a scripted server from serve, and follow the ad list to the two
 * banners. Network and image loading finish on other threads, so idleUntil polls on the real clock
 * while draining the main looper, and tenSecondsPass moves the looper's clock to step the
 * rotation. Shown ads are told apart by their image's width-to-height ratio, opened links are read
 * from the next started intent, and the split lists are read from private fields by reflection.
 * Every test must set server, because tearDown stops it.
 */
package com.app.apnapanjab.tv.fragments;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import adserver.AdServer;
import cn.jzvd.JZVideoPlayer;

import com.androidquery.callback.AjaxCallback;
import com.app.apnapanjab.tv.Constants;
import com.app.apnapanjab.tv.MainActivity;
import com.app.apnapanjab.tv.Objects.AdsDataObject;
import com.app.apnapanjab.tv.R;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ad list from the ad server, the banner rotation and the banner tap. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvFragmentAdsTest {

    /**
     * Set by each test before startApp, because the app asks the ad server for its list while
     * starting.
     */
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        server.stop(0);
        JZVideoPlayer.releaseAllVideos();
    }

    private LiveTvFragment startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return (LiveTvFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** A server of the test's own, on the ad server's port, that gives each call the next answer, then the last one again. */
    private AtomicInteger serve(String... answers) throws IOException {
        AtomicInteger calls = new AtomicInteger();
        // It binds the same port as AdServer, so only one of the two can run at a time; tearDown's
        // stop frees the port for the next test.
        server = HttpServer.create(new InetSocketAddress("localhost", AdServer.PORT), 0);
        server.createContext("/", exchange -> {
            // With answers a and b: call 0 gets a, call 1 gets b, and call 2 gets min(2, 1) = 1,
            // which is b again.
            byte[] body = answers[Math.min(calls.get(), answers.length - 1)].getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The call is counted only after its answer is written, so a count above zero means a
            // full answer went out.
            calls.incrementAndGet();
        });
        server.start();
        return calls;
    }

    /** AQuery and Glide work on their own threads and post back to the main looper. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // It polls every 20 ms and fails with "timed out" once 10 s of real time pass without the
        // condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // This runs only tasks that are already due, so waiting here never advances the banner
            // rotation.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tenSecondsPass() {
        // This moves the main looper's clock on by ten seconds and runs every task that falls due
        // in that span, including one rotation step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The placeholder images differ in shape: width to height is 6 for top1, 3 for top2 and 4 for bottom1. */
    private static int shape(ImageView banner) {
        if (!(banner.getDrawable() instanceof GlideBitmapDrawable)) {
            // Zero while no Glide image is set, so idleUntil keeps waiting on a banner that is
            // still loading.
            return 0;
        }
        Bitmap bitmap = ((GlideBitmapDrawable) banner.getDrawable()).getBitmap();
        // Rounding gives, for example, 300 wide by 100 high = 3, and it tolerates small changes
        // from scaling.
        return Math.round((float) bitmap.getWidth() / bitmap.getHeight());
    }

    /** Taps the banner and gives the link that it opened, or null when it opened nothing. */
    private String tap(int bannerId) {
        activity.findViewById(bannerId).performClick();
        // The intent is consumed here, so each tap is judged alone, and a tap that starts nothing
        // gives null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> links(LiveTvFragment live, String listName) throws Exception {
        // The private field names are hard-coded here, so renaming either list in LiveTvFragment
        // breaks these tests.
        Field list = LiveTvFragment.class.getDeclaredField(listName);
        list.setAccessible(true);
        List<String> links = new ArrayList<>();
        for (AdsDataObject ad : (List<AdsDataObject>) list.get(live)) {
            links.add(ad.getAdsLink());
        }
        return links;
    }

    @Test
    public void adListIsPostedAndSplitIntoTopAndBottom() throws Exception {
        server = AdServer.start(AdServer.PORT);
        LiveTvFragment live = startApp();
        // handler_top is set only once a successful answer has been handled, so it marks that the
        // lists are filled.
        idleUntil(() -> live.handler_top != null);

        // Map equality requires exactly these three fields, so any extra field in the posted form
        // fails the test.
        assertEquals(Map.of(Constants.APPID, Constants.APPID_VALUE, Constants.APPSECRET, Constants.APPSECRET_VALUE,
                Constants.ACTION, Constants.ACTION_VALUE_ADLIST), AdServer.lastForm);
        assertEquals(List.of("https://ads.example/top1", "https://ads.example/top2"),
                links(live, "adsDataObjectArrayList_top"));
        assertEquals(List.of("https://ads.example/bottom1"), links(live, "adsDataObjectArrayList_bottom"));
    }

    @Test
    public void bannersRotateEveryTenSecondsAndTapOpensTheShownAd() throws Exception {
        server = AdServer.start(AdServer.PORT);
        LiveTvFragment live = startApp();
        idleUntil(() -> live.handler_top != null);
        ImageView banner1 = activity.findViewById(R.id.banner1);
        ImageView banner2 = activity.findViewById(R.id.banner2);

        // The first step shows the first ad of each list: top1 (ratio 6) on banner1 and bottom1
        // (ratio 4) on banner2.
        tenSecondsPass();
        idleUntil(() -> shape(banner1) == 6 && shape(banner2) == 4);
        assertEquals("https://ads.example/top1", tap(R.id.banner1));
        assertEquals("https://ads.example/bottom1", tap(R.id.banner2));

        tenSecondsPass();
        // The second step moves banner1 to top2 (ratio 3).
        idleUntil(() -> shape(banner1) == 3);
        assertEquals("https://ads.example/top2", tap(R.id.banner1));

        tenSecondsPass();
        // With two top ads the third step wraps banner1 back to top1, while the single bottom ad
        // stays bottom1.
        idleUntil(() -> shape(banner1) == 6);
        assertEquals("https://ads.example/top1", tap(R.id.banner1));
        assertEquals("https://ads.example/bottom1", tap(R.id.banner2));

        controller.pause().stop().destroy();
        // After destroy no rotation step may stay queued on either handler.
        assertFalse(live.handler_top.hasCallbacks(live.runnable_top));
        assertFalse(live.handler_bottom.hasCallbacks(live.runnable_bottom));
    }

    @Test
    public void aNewAnswerWithFewerAdsRotatesFromItsFirstAd() throws Exception {
        String ad = "{'adsPosition':'top','adsImage':'','adsLink':'https://ads.example/%s'}";
        // The first call gets two top ads, a then b, and every later call gets the single ad c.
        serve("{'result':'success','data':[" + ad.formatted("a") + "," + ad.formatted("b") + "]}",
                "{'result':'success','data':[" + ad.formatted("c") + "]}");
        LiveTvFragment live = startApp();
        idleUntil(() -> live.handler_top != null);
        tenSecondsPass();
        assertEquals("https://ads.example/a", tap(R.id.banner1));

        // The page's view is made again, so it asks the server again.
        Handler first = live.handler_top;
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching again destroys the page's view and makes it anew, which sends a
        // second call.
        fragments.beginTransaction().detach(live).commitNow();
        fragments.beginTransaction().attach(live).commitNow();
        // A new handler object shows that the second answer has been handled.
        idleUntil(() -> live.handler_top != first);
        tenSecondsPass();
        // The tap must open c, so rotation starts again at the new list's first ad instead of
        // going on from where the old list stood.
        assertEquals("https://ads.example/c", tap(R.id.banner1));
    }

    @Test
    public void failureAnswerLeavesBannersEmptyAndTapOpensNothing() throws Exception {
        AtomicInteger calls = serve("{\"result\":\"failure\",\"data\":[]}");
        LiveTvFragment live = startApp();
        // On failure handler_top never gets set, so the wait is on the call being served and on
        // AQuery having no call still active.
        idleUntil(() -> calls.get() > 0 && AjaxCallback.getActiveCount() == 0);
        tenSecondsPass();
        // A second step as well shows that nothing is scheduled even after the first one.
        tenSecondsPass();

        assertNull(live.handler_top);
        // Neither banner ever got an image, and below neither tap starts anything.
        assertNull(((ImageView) activity.findViewById(R.id.banner1)).getDrawable());
        assertNull(((ImageView) activity.findViewById(R.id.banner2)).getDrawable());
        assertNull(tap(R.id.banner1));
        assertNull(tap(R.id.banner2));
    }
}
