package com.app.apnapanjab.tv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.app.apnapanjab.tv.fragments.LiveTvFragment;
import com.app.apnapanjab.tv.fragments.YoutubeFragment;

/**
 * The start: banner1 on top, banner2 at the bottom and, between them, a pager with the live TV
 * page first and the web channel page second.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Fragment[] pages = {new LiveTvFragment(), new YoutubeFragment()};
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }
}
