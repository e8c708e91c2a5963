/*
 * Sets the scale, horizontal shift and opacity of each ViewPager page from its offset from the
 * centre, where -1 to 1 is the visible range.
 */
package com.belnonor.android.nrpdriver.CustomerGraphics;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they slide away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // off screen
            page.setAlpha(0f);
        } else {
            // Scale falls from 1 at the centre to a floor of 0.85. For example, position 0.1 gives
            // a scale of 0.9 and an alpha of 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.667.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = page.getHeight() * (1 - scaleFactor) / 2;
            float horzMargin = page.getWidth() * (1 - scaleFactor) / 2;
            // Shifts the shrunk page back toward the centre: to the right when it lies on the
            // left.
            page.setTranslationX(position < 0 ? horzMargin - vertMargin / 2 : -horzMargin + vertMargin / 2);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
