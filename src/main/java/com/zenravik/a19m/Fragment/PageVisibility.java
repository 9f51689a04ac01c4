package com.zenravik.a19m.Fragment;

/**
 * Told by the pager's host when its page is shown or hidden.
 */
public interface PageVisibility {
    void onPageVisible();

    void onPageInvisible();
}
