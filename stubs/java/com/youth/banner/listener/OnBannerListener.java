/*
 * Stand-in for the Banner library (com.youth.banner): told of a click on a slide.
 */
package com.youth.banner.listener;

/**
 * position is the clicked slide's 0-based index in the image list.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
