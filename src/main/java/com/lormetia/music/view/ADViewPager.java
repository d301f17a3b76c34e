/*
 * A view pager that shows one inflated card per item in ads, choosing the card layout by adType
 * and filling its title, description and images from the item. Page changes move the enabled state
 * in indicatorContainer to the dot for the selected page. Images load through Glide, and release
 * calls into adManager and then drops the reference.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.f;
import com.lormetia.music.R;

import java.util.List;

public class ADViewPager extends ViewPager {

    private ADViewPagerAdapter adapter;
    /**
     * Raw list whose items are cast to Campaign when pages are built; getCount reads its size,
     * with null meaning no pages.
     */
    private List ads;
    private LinearLayout indicatorContainer;

    private f adManager;
    /**
     * Chooses the page layout: 1 main banner, 2 list banner, 3 main player; these are the values
     * instantiateItem handles.
     */
    private int adType;

    public ADViewPager(@NonNull Context context) {
        super(context);
    }

    public ADViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only this two-argument constructor, used when inflating from XML, installs the adapter
        // and the page listener.
        initPager();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void initPager() {
        adapter = new ADViewPagerAdapter();
        setAdapter(adapter);
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Indicator updates are skipped while the container is missing or not on screen.
                if (indicatorContainer != null && indicatorContainer.isShown()) {
                    // Modulo maps the page position onto an ad index, e.g. page 5 with 3 ads
                    // selects dot 2.
                    int selectedIndicator = position % ads.size();
                    // Exactly the selected dot is enabled and all others disabled, so each dot's
                    // enabled state marks the selection.
                    for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                        if (selectedIndicator == i) {
                            indicatorContainer.getChildAt(i).setEnabled(true);
                        } else {
                            indicatorContainer.getChildAt(i).setEnabled(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void release() {
        if (adManager != null) {
            adManager.a(null);
            adManager.a();
            // Nulling the field makes a second release do nothing.
            adManager = null;
        }
    }

    public void loadImage(ImageView view, String url) {
        // Null views and null or empty URLs are ignored.
        if (view != null && !TextUtils.isEmpty(url)) {
            Glide.with(getContext()).asDrawable().load(url).into(view);
        }
    }

    public class ADViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return ads == null ? 0 : ads.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Campaign campaign = (Campaign) ads.get(position);
            View view = null;
            if (adType == 1) {
                // Inflated with no parent, so no root layout params apply; container.addView below
                // attaches it.
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_main_banner, null);
            } else if (adType == 2) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_list_banner, null);
            } else if (adType == 3) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_main_player, null);
                // Only the player layout has a background image, loaded from the campaign's image
                // URL.
                ImageView bg = view.findViewById(R.id.ad_bg);
                loadImage(bg, campaign.getImageUrl());
            }
            adManager.a(view, (Campaign) ads.get(position));
            TextView title = view.findViewById(R.id.title);
            title.setText(campaign.getAppName());

            TextView detail = view.findViewById(R.id.detail);
            detail.setText(campaign.getAppDesc());

            ImageView icon = view.findViewById(R.id.ic);

            // The list banner shows the campaign image in the icon slot; the other layouts show
            // the icon URL.
            if (adType == 2) {
                loadImage(icon, campaign.getImageUrl());
            } else {
                loadImage(icon, campaign.getIconUrl());
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view added in instantiateItem so pages scrolled away leave the
            // container.
            container.removeView((View) object);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
