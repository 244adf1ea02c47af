// Stand-in for Google Analytics' Tracker, whose library is not served: YoutubeFragment only holds one.
package com.google.android.gms.analytics;

public class Tracker {
}
