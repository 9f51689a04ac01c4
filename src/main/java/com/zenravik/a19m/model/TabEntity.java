/*
 * Adapts a plain title to FlycoTabLayout's CustomTabEntity. Both icon getters return 0, which is
 * not a valid Android resource id, so no icon is used.
 */
package com.zenravik.a19m.model;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * A tab that shows only its title, without icons.
 */
public class TabEntity implements CustomTabEntity {
    private String title;

    public TabEntity(String title) {
        this.title = title;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return 0;
    }

    @Override
    public int getTabUnselectedIcon() {
        return 0;
    }
}
