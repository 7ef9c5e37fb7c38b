package com.zenrirex.modules;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

/**
 * The activity's side drawer under the action bar's title; a drawer opens only when
 * canOpenDrawer allows it.
 */
public abstract class ActivityModuleActionBarDrawer {

    private final DrawerLayout drawerLayout;

    public ActivityModuleActionBarDrawer(AppCompatActivity activity, DrawerLayout drawerLayout, int shadowRes, String title) {
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(shadowRes, Gravity.START);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Whether the drawer at that gravity may open now.
     */
    protected abstract boolean canOpenDrawer(int id);

    public void openDrawer(int gravity) {
        if (canOpenDrawer(gravity)) {
            drawerLayout.openDrawer(gravity);
        }
    }

    public void closeDrawer(int gravity) {
        drawerLayout.closeDrawer(gravity);
    }
}
