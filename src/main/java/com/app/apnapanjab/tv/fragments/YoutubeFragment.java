/*
 * Shows a web page in a WebView with JavaScript enabled, starting from a default channel link
 * unless init supplies another one first. The view is inflated and the page loaded only once, then
 * reused on later onCreateView calls. updateUrl loads a new address into the existing WebView, and
 * the custom client keeps link navigation inside it.
 */
package com.app.apnapanjab.tv.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.apnapanjab.tv.R;
import com.google.android.gms.analytics.Tracker;

public class YoutubeFragment extends Fragment {
    // Youtube fragment
    private View view = null; // Our fragment, if we need it
    /**
     * Used unless init or updateUrl replaces it.
     */
    private String currentURL = "https://www.youtube.com/channel/CHANNEL_ID"; // Default URL

    private WebView wv;
    private Tracker mTracker;

    /**
     * Only changes the page shown if called before the view is first created; after that,
     * updateUrl is needed.
     */
    public void init(String url) {
        currentURL = url;
    }

    public YoutubeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reusing the cached view keeps the WebView and its loaded page.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_youtube, container, false);

            // Only if we have a URL to display
            if (currentURL != null) {
                Log.d("SwA", "Current URL  1[" + currentURL + "]");
                WebView wv = view.findViewById(R.id.webPageYoutube);

                wv.getSettings().setJavaScriptEnabled(true);
                wv.setWebViewClient(new YoutubeWebClient());

                wv.loadUrl(currentURL);
            }
        }

        return view;
    }

    /**
     * getView() must be non-null, so this works only after onCreateView has returned a view.
     */
    public void updateUrl(String url) {
        Log.d("SwA", "Update URL [" + url + "] - View [" + getView() + "]");
        currentURL = url;
        WebView wv = getView().findViewById(R.id.webPageYoutube);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(url);
    }

    private class YoutubeWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the link itself instead of passing it to
            // another app.
            return false;
        }
    }
}
