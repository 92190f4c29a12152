/*
 * Runs an intro slideshow in a ViewPager with dot indicators, left and right arrows and a skip
 * link. A Timer thread posts Update to a main-thread Handler, and onPageSelected keeps
 * currentPage, the dots and the arrows in step with the page shown, whether the timer, an arrow or
 * a swipe moved it. Arriving at index 9 stops the timer and schedules moveToNextScreen ten seconds
 * later; leaving that page cancels the exit and restarts the timer. Skip stops both and calls
 * moveToNextScreen at once.
 */
package com.solrenex.mActivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.solrenex.R;
import com.solrenex.mAdapters.ViewPagerAdapter;
import com.solrenex.mUtils.PreferenceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PptActivity extends AppCompatActivity {
    ViewPager viewPager;
    LinearLayout sliderDotspanel;
    private int dotscount;
    private ImageView[] dots;
    TextView skip;
    VideoView videoview;
    ImageView rightImgVw, leftImgVw;
    Timer swipeTimer;
    /**
     * Shared by the arrow listeners, Update and onPageSelected; onPageSelected overwrites it with
     * the shown index, so the timer carries on from wherever a swipe left the pager.
     */
    int currentPage = 0;
    int NUM_PAGES = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppt);
        viewPager = findViewById(R.id.viewPager);
        sliderDotspanel = (LinearLayout) findViewById(R.id.SliderDots);
        videoview = (VideoView) findViewById(R.id.videoview);
        skip = (TextView) findViewById(R.id.skip);
        leftImgVw = (ImageView) findViewById(R.id.leftImgVw);
        rightImgVw = (ImageView) findViewById(R.id.rightImgVw);
        //initializing view pager adapter
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);
        // One dot per adapter page; onPageSelected indexes dots with the page position, so the
        // array has to match the adapter's count.
        dotscount = viewPagerAdapter.getCount();
        dots = new ImageView[dotscount];

        // Hidden at start because the first page is index 0 and has no previous page;
        // onPageSelected shows it again for any later page.
        leftImgVw.setVisibility(View.GONE);
        for (int i = 0; i < dotscount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(8, 0, 8, 0);
            sliderDotspanel.addView(dots[i], params);

        }

        leftImgVw.setOnClickListener(view -> {
            // Both arrows step from the pager's own current item; ViewPager clamps an index
            // outside the adapter range to the first or last page.
            currentPage = viewPager.getCurrentItem() - 1;
            viewPager.setCurrentItem((currentPage));
        });
        rightImgVw.setOnClickListener(view -> {
            currentPage = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem((currentPage));
        });

        // The page-change listener is added further down, so nothing else marks the initial page's
        // dot.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

        /*After setting the adapter use the timer */
        final Handler handler = new Handler();
        Handler handler1 = new Handler();
        // Increments currentPage and then passes it, so each tick shows the next page. Once the
        // counter reaches NUM_PAGES it wraps to 0.
        final Runnable Update = () -> {
            if (currentPage == NUM_PAGES) {
                currentPage = 0;
            }
            viewPager.setCurrentItem(++currentPage, true);
        };

        swipeTimer = new Timer();
        // First tick after 5 seconds, then one every 2 seconds; run() only posts Update, because
        // the pager may only be changed on the UI thread.
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 5000, 2000);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e("pos", ">>>" + position);
                currentPage = position;
                if (position == 0) {
                    leftImgVw.setVisibility(View.GONE);
                } else leftImgVw.setVisibility(View.VISIBLE);

                // All dots are reset before the selected one is lit, so only the current page's
                // dot shows as active.
                for (int i = 0; i < dotscount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));
                }
                dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                if (currentPage == 9) {

                    // Drops any Update already posted but not yet run, so a queued tick cannot
                    // move past this page after the timer stops.
                    handler.removeCallbacksAndMessages(null);

                    swipeTimer.cancel();
                    // A cancelled Timer cannot be scheduled again, so it is nulled here and the
                    // else branch builds a new one; the null also tells skip and onDestroy there
                    // is nothing to cancel.
                    swipeTimer = null;

                    rightImgVw.setVisibility(View.GONE);


                    // Example: arriving at index 9 at time t queues the check for t + 10 s; if the
                    // user is still on that page then, the next screen opens.
                    handler1.postDelayed(() -> {
                        // Checked again after the delay because the user may have swiped back
                        // or left with the back button meanwhile.
                        if (currentPage == 9 && !isFinishing()) {
                            moveToNextScreen();
                        } else {
                            handler1.removeCallbacksAndMessages(null);
                        }

                    }, 10*1000);

                } else {
                    rightImgVw.setVisibility(View.VISIBLE);
                    handler1.removeCallbacksAndMessages(null);

                    // Restarts only when the timer was stopped at the last page, so ordinary page
                    // changes do not stack a second timer.
                    if (swipeTimer == null) {
                        swipeTimer = new Timer();
                        swipeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(Update);
                            }
                        }, 5000, 2000);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });



        skip.setOnClickListener((view) -> {

            // Pending ticks and the pending exit are cleared first so neither can cause another
            // page change or navigation after this one.
            handler.removeCallbacksAndMessages(null);
            handler1.removeCallbacksAndMessages(null);
            if(swipeTimer!=null) {
                swipeTimer.cancel();
                swipeTimer = null;
            }

            moveToNextScreen();
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the last page (back) stops the auto-advance.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    /**
     * Opens DashActivity when a role type is stored and SelectRoleActivity when it is empty,
     * finishing this activity so back does not return to the slides; with no user logged in it
     * does nothing and the slideshow stays open.
     */
    void moveToNextScreen() {
        if (PreferenceUtil.getInstance(PptActivity.this).isLoggedIn()) {
            if (PreferenceUtil.getInstance(PptActivity.this).getRoleType().length() != 0) {
                Intent intent = new Intent(PptActivity.this, DashActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(PptActivity.this, SelectRoleActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

}
