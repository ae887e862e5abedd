/*
 * Sets up each screen in a fixed order. onCreate lets the subclass lay out its views first, then
 * installs the toolbar as the action bar when the toolbar is enabled and present, and shows Up
 * only if the subclass reports a reachable parent. onPostCreate then hands the subclass the
 * theme's primary colour through onToolbarSwatchReady and posts onDelayedAdLoad to run later on
 * the main thread. Tapping Up simply finishes the screen rather than starting a parent screen.
 * ParentChecker gives subclasses one way to answer isParentReachable, by asking the package
 * manager about the class names from getParentClassNamesArray.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through setContentView(), sets up its toolbar,
 * offers Up when a parent screen can be reached, and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether one of a screen's parent screens is part of this app.
     */
    public static class ParentChecker {

        /**
         * Returns true at the first listed name, other than the screen's own class, that the
         * package manager resolves as an activity in this app's package. A screen that is not an
         * AndromoActivity, or an empty list, gives false. Example: names {"x.Main", own class},
         * with x.Main declared, gives true.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Skipping the screen's own class name keeps a screen from counting itself as its
                // parent.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // The returned info is not used; only whether the lookup throws matters.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, because findViewById only finds
        // views that are already inflated.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view, or a missing action bar, leaves the screen without
            // a toolbar and without Up, and nothing fails.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow shows only when isParentReachable is true; its tap is handled
                    // in onOptionsItemSelected.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Once the screen has built its views, gives it the toolbar colour; the text colour is left
     * to the toolbar theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ScreenUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view queues the ad call behind the work already waiting on the main
        // thread, so it runs after the rest of screen creation instead of inside it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called once the toolbar colour (swatch) and its text colour are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called after the screen is shown, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * End of a screen's onCreateOptionsMenu, which has inflated its own items; the screens pass
     * false and the base adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The inflater and flag are not consulted; the result is whatever AppCompatActivity's own
        // onCreateOptionsMenu returns for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen, so the user lands on whatever lies below it in the back
            // stack, not necessarily a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
