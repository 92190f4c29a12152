/*
 * Supplies ViewPager pages. The page count is the length of SLIDES, and each page is inflated from
 * fragment_screen_slide_page with the picture at its position. instantiateItem adds the page to
 * the container and returns the view itself as the page key. That is why isViewFromObject can
 * compare by identity and destroyItem can remove the key directly.
 */
package com.solrenex.mAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.solrenex.R;

/**
 * The ten onboarding slides, one picture a page.
 */
public class ViewPagerAdapter extends PagerAdapter {

    /**
     * The array order is the page order: position 0 shows the first entry, and getCount follows
     * the array's length.
     */
    private static final int[] SLIDES = {R.mipmap.one, R.mipmap.two, R.mipmap.three, R.mipmap.four, R.mipmap.five,
            R.mipmap.six, R.mipmap.seven, R.mipmap.eight, R.mipmap.nine, R.mipmap.ten};

    private final Context context;

    public ViewPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return SLIDES.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.fragment_screen_slide_page, container, false);
        ((ImageView) page.findViewById(R.id.image)).setImageResource(SLIDES[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view, so it can be cast and removed directly.
        container.removeView((View) object);
    }
}
