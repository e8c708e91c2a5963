package com.belnonor.android.nrpdriver.Fragments;

/**
 * This is used to catch the Viewpager life cycle.
 */

public interface ViewPagerFragmentLifeCycle {
    /**
     * Called when this page stops being the current pager page.
     */
    public void onPauseFragment();
    /**
     * Called when this page becomes the current pager page.
     */
    public void onResumeFragment();
}
