/*
 * Plays a live stream in the fragment's video player and rotates two rows of clickable ad banners
 * fetched from a web endpoint. When the activity is created, the player is set up and started,
 * each banner gets a listener that opens its current ad link, and the ad list request is sent. A
 * successful response is split into top and bottom lists, and each non-empty list is cycled every
 * 10 seconds on its own Handler. Those rotations write the shared index and link fields that the
 * click listeners read. Pausing, stopping or leaving the page pauses playback if it is playing,
 * and destruction ends the rotations.
 */
package com.app.apnapanjab.tv.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.app.apnapanjab.tv.Constants;
import com.app.apnapanjab.tv.Objects.AdsDataObject;
import com.app.apnapanjab.tv.Objects.MainAdsObject;
import com.app.apnapanjab.tv.R;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LiveTvFragment extends Fragment {

    private View view;
    private final Handler handler = new Handler();
    private Timer timer;
    private TimerTask timerTask;

    private ImageView banner1, banner2;
    /**
     * Link of the top ad currently shown; it stays empty until the first rotation tick, so a click
     * before then does nothing.
     */
    private String url_banner1 = "";
    private String url_banner2 = "";

    // top variables
    Handler handler_top;
    Runnable runnable_top;
    /**
     * Index of the next top ad to show, wrapped back to 0 after the last one.
     */
    int i_top = 0;

    // bottom variables
    Handler handler_bottom;
    Runnable runnable_bottom;
    int i_bottom = 0;


    private Thread mBackgroundThread;
    private JZVideoPlayerStandard jzVideoPlayerStandard;

    private ArrayList<AdsDataObject> adsDataObjectArrayList;
    private ArrayList<AdsDataObject> adsDataObjectArrayList_top;
    private ArrayList<AdsDataObject> adsDataObjectArrayList_bottom;
    ImageView  startButton, stopButton;


    public LiveTvFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached, so a later call returns the same view instead of inflating
        // again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_one, container, false);
        }

        Log.e("STATE","CREATE");

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The banners are looked up in the activity's layout, not in this fragment's view, so they
        // must exist in the hosting activity.
        banner1 = getActivity().findViewById(R.id.banner1);
        banner2 = getActivity().findViewById(R.id.banner2);

        Callback callback = new Callback() {
            @Override
            public void result(String url) {
                // Any value other than the literal string "null" shows the error toast.
                if(!url.equals("null")) {
                    Toast.makeText(getActivity(), "OOPS Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        };

        jzVideoPlayerStandard = view.findViewById(R.id.videoplayer);
        stopButton = new ImageView(getActivity());


        // stopButton is not placed in any layout; the lifecycle methods call performClick on it to
        // reach its listener.
        startButton = jzVideoPlayerStandard.startButton;
        // The player's start button is a toggle, so stopping clicks it only while the stream plays.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jzVideoPlayerStandard.currentState == JZVideoPlayer.CURRENT_STATE_PLAYING) {
                    startButton.performClick();
                }
            }
        });

        mBackgroundThread = new Thread(new playerInBackground(callback));
        // run() is called directly, so playerInBackground executes on this thread and the player
        // is set up before the banner listeners are set and the request is sent.
        mBackgroundThread.run();



        // set on click listeners on banners
        banner1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteIntent(url_banner1);
            }
        });

        banner2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSiteIntent(url_banner2);
            }
        });

        callApiForBanner();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getActivity().getResources().getConfiguration().orientation;


    }

    /**
     * Returns the hosting activity, which is null before attach and after detach.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }


    @Override
    public void onPause() {
        super.onPause();

        try {
            // Cancels the timer, then goes through onStop so playback is paused as well.
            stoptimerTask();
            this.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("STATE","RESUME");

        // start the timer after 1 second, repeating every 15 minutes
        try {
            startTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (view == null) {
            return;
        }

        // The root view must be focusable and hold focus to receive the key events handled below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Acts on the back key's release only; the player's backPress result decides
                    // whether the key is consumed.
                    return JZVideoPlayer.backPress();
                }

                return false;
            }
        });

    }


    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        // First run after 1000 ms, then every 900000 ms (15 × 60 × 1000).
        timer.schedule(timerTask, 1000, 15 * 60 * 1000);

    }

    /**
     * Creates the timer task, which formats the current date on the main thread.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                    // A TimerTask runs on the Timer's own thread; posting to handler, which is
                    // bound to the looper of the thread that constructed the fragment, moves the
                    // work to that thread.
                    handler.post(new Runnable() {
                        public void run() {

                            Calendar cal = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a");
                            final String strDate = sdf.format(cal.getTime());

                        }
                    });

            }
        };
    }



    public void stoptimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped and startTimer builds
            // a new one on the next resume; the null check makes a second call harmless.
            timer.cancel();
            timer = null;
        }
    }

    // method for banner api
    private void callApiForBanner() {

        try {

            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            // App id, app secret and the ad-list action are sent as a UTF-8 form-encoded POST
            // body.
            urlParameters.add(new BasicNameValuePair(Constants.APPID, Constants.APPID_VALUE));
            urlParameters.add(new BasicNameValuePair(Constants.APPSECRET, Constants.APPSECRET_VALUE));
            urlParameters.add(new BasicNameValuePair(Constants.ACTION, Constants.ACTION_VALUE_ADLIST));

            UrlEncodedFormEntity entity = null;
            try {
                entity = new UrlEncodedFormEntity(urlParameters, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            Map<String, Object> params = new HashMap<String, Object>();
            params.put(AQuery.POST_ENTITY, entity);
            // The response arrives later in the callback below; a null json, as AQuery gives for a
            // failed request or unparseable body, skips all handling.
            new AQuery(getContext()).ajax(Constants.URI_ENDPOINT, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);

                    if (json != null) {

                        try {
                            Log.e("response", json.toString());

                            String strResult = json.get(Constants.RESULT).toString();
                            // Only a result equal to SUCCESS, ignoring case, with a non-empty DATA
                            // array replaces the lists; any other response leaves running
                            // rotations as they are.
                            if (strResult.equalsIgnoreCase(Constants.SUCCESS)) {

                                JSONArray array = json.getJSONArray(Constants.DATA);
                                Log.e("DATA",""+array.length());
                                if (array.length() != 0) {

                                    if (array.length() > 0) {

                                        // The whole response is parsed again with Gson into
                                        // MainAdsObject, whose data list holds the ads.
                                        MainAdsObject mainAdsObject = new Gson().fromJson(json.toString(), MainAdsObject.class);


                                        adsDataObjectArrayList = mainAdsObject.getData();
                                        if (adsDataObjectArrayList == null) {
                                            adsDataObjectArrayList = new ArrayList<AdsDataObject>();
                                        }

                                        adsDataObjectArrayList_top = new ArrayList<AdsDataObject>();
                                        adsDataObjectArrayList_bottom = new ArrayList<AdsDataObject>();

                                        for (int i = 0; i < adsDataObjectArrayList.size(); i++) {

                                            // Any position other than "top", ignoring case, goes
                                            // to the bottom list: positions "TOP", "bottom",
                                            // "side" give one top ad and two bottom ads. A null
                                            // position throws here, and the catch below skips both
                                            // displays.
                                            if (adsDataObjectArrayList.get(i).getAdsPosition().equalsIgnoreCase("top")) {
                                                adsDataObjectArrayList_top.add(adsDataObjectArrayList.get(i));
                                            } else {
                                                adsDataObjectArrayList_bottom.add(adsDataObjectArrayList.get(i));
                                            }
                                        }

                                        // now display the adds for top and bottom
                                        displayTopAdBanner();
                                        displayBottomAdBanner();


                                    }


                                }


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception e) {
        }

    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);

        // user has left the fragment
        if (!isVisibleToUser) {
            // The hint can arrive before onActivityCreated, while stopButton is still null.
            if (stopButton != null) {
                stopButton.performClick();
            }
        }

    }



    private void openSiteIntent(String url) {
        // A null or empty link ignores the click; otherwise ACTION_VIEW with the BROWSABLE
        // category hands the link to whichever app can open it, and startActivity throws
        // ActivityNotFoundException if none can.
        if (url != null) {
            if (url.length() == 0) {
                return;
            }
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }


    /**
     * Cancels any earlier rotation first, so a second response never leaves two loops cycling the
     * same banner, and starts again from its first ad. The first image appears after 10 seconds,
     * not at once.
     */
    private void displayTopAdBanner() {


        if (handler_top != null) {
            handler_top.removeCallbacks(runnable_top);
        }
        i_top = 0;

        if (adsDataObjectArrayList_top.isEmpty()) {
            return;
        }


        handler_top = new Handler();

        runnable_top = new Runnable(){
            public void run() {


                try {
                    // Glide errors are caught so that the link and index below still advance.
                    Glide.with(getActivity().getApplicationContext()).load(adsDataObjectArrayList_top.get(i_top).getAdsImage()).into(banner1);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null link throws here before the repost below, which ends this rotation.
                url_banner1 = adsDataObjectArrayList_top.get(i_top).getAdsLink().toString();


                i_top++;

                // With 3 ads the ticks show 0, 1, 2, then i_top becomes 3, which is greater than
                // 2, so it resets to 0.
                if (i_top > adsDataObjectArrayList_top.size() - 1) {
                    i_top = 0;
                }


                // Each tick reposts itself, which keeps the rotation going until its callbacks are
                // removed.
                handler_top.postDelayed(this, 10000);
            }
        };


        handler_top.postDelayed(runnable_top, 10000);


    }

    /**
     * Same rotation as displayTopAdBanner for the bottom list, drawing into banner2 and
     * url_banner2; Glide gets getContext(), which here returns the activity.
     */
    private void displayBottomAdBanner() {


        if (handler_bottom != null) {
            handler_bottom.removeCallbacks(runnable_bottom);
        }
        i_bottom = 0;

        if (adsDataObjectArrayList_bottom.isEmpty()) {
            return;
        }


        handler_bottom = new Handler();

        runnable_bottom = new Runnable() {
            public void run() {

                try {
                    Glide.with(getContext()).load(adsDataObjectArrayList_bottom.get(i_bottom).getAdsImage()).into(banner2);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                url_banner2 = adsDataObjectArrayList_bottom.get(i_bottom).getAdsLink().toString();

                i_bottom++;

                // With a single ad, i_bottom goes to 1 and back to 0, so the same ad is reloaded
                // every 10 seconds.
                if (i_bottom > adsDataObjectArrayList_bottom.size() - 1) {
                    i_bottom = 0;
                }


                handler_bottom.postDelayed(this, 10000);
            }
        };


        handler_bottom.postDelayed(runnable_bottom, 10000);


    }

    //custom comparator of PositionAds
    public class CustomComparator implements Comparator<AdsDataObject> {
        @Override
        public int compare(AdsDataObject o1, AdsDataObject o2) {

            // compareTo is case-sensitive, so "bottom" sorts before "top" but "Top" sorts before
            // "bottom".
            return o1.getAdsPosition().compareTo(o2.getAdsPosition());
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        try {
            if (stopButton != null) {
                // Clicking stopButton pauses the player only if it is currently playing.
                stopButton.performClick();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The banner rotations repost themselves, so they end only here.
        if (handler_top != null) {
            handler_top.removeCallbacks(runnable_top);
        }
        if (handler_bottom != null) {
            handler_bottom.removeCallbacks(runnable_bottom);
        }
    }

    public void onBackPressed() {
    }


    /**
     * Sets up the player's stream and starts it when run.
     */
    private class playerInBackground implements Runnable {

        public playerInBackground(Callback callback) {
            this.callback = callback;
        }

        Callback callback;

        @Override
        public void run() {

            try {
                // The source, the normal orientation mode and the title shown on the player.
                jzVideoPlayerStandard.setUp("https://stream.example/live-stream/channel/playlist.m3u8",
                        JZVideoPlayerStandard.NORMAL_ORIENTATION, "Apna Punjab");


                // Clicking the player's start button begins playback once setUp has given it a
                // source.
                startButton.performClick();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }




    /**
     * Passed into playerInBackground and kept in its field.
     */
    interface Callback {
        void result(String url);
    }




}
