/*
 * Runs the shared start-up steps of every screen in a fixed order: the layout hook comes first,
 * because the toolbar lookup and the action bar setup read views that the hook inflates.
 * Subclasses supply the layout, the abstract flags and the parent class names, and the base class
 * only reads them. After creation two more hooks follow: onToolbarSwatchReady runs right away, and
 * onDelayedAdLoad is posted to the UI thread's queue.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, makes
 * the layout's toolbar the action bar, offers up navigation to a reachable parent screen, and
 * shows the rate dialog once its conditions hold.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findViewById below, since R.id.toolbar cannot be found until the
        // subclass's hook has inflated the layout.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // A layout without a toolbar, or a screen that turns it off, keeps whatever action bar the
        // theme gives, which may be none.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }

        // Null when neither the toolbar nor the theme supplies an action bar, and then the up
        // arrow is skipped.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the rate check runs only on a fresh start.
        if (savedInstanceState == null) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's own onCreate has inflated its controls by now. No toolbar image gives a
        // swatch here, so -1 (no colour) is passed.
        onToolbarSwatchReady(-1, -1);

        // Posting delays the ad hook until the UI thread has handled the messages already queued.
        // The activity may have been finished in the meantime, which is why isFinishing is
        // checked.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected void setContentView() {
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button on a screen with a reachable parent is handled here; every other
        // item, and an up press whose parent class cannot be found, falls through to the
        // framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.findParent(getParentClassNamesArray());

            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP closes the activities above an existing parent instance in the task
                // rather than stacking another copy over them, and finish() removes this screen as
                // well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    static class ActivityHelper {
        /**
         * True when one of the activity's parent screens is a class of this app.
         */
        boolean isParentReachable(AndromoActivity activity, String themeName) {
            return findParent(activity.getParentClassNamesArray()) != null;
        }

        /**
         * Returns the first name, in array order, that loads and is an Activity subclass; names
         * that do not load or that name other classes are skipped. A null array, an empty array or
         * no match gives null. Example: for names A (missing) and B (an activity), A's
         * ClassNotFoundException is caught and B is returned.
         */
        static Class<?> findParent(String[] classNames) {
            if (classNames != null) {
                for (String name : classNames) {
                    try {
                        Class<?> parent = Class.forName(name);

                        if (Activity.class.isAssignableFrom(parent)) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not part of this app; try the next one.
                    }
                }
            }

            return null;
        }
    }
}
