package com.elvabex.diamond;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the player screens: content, action-bar title, Up to the parent screen, ads and retained state.
public abstract class AndromoActivity extends Activity {

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Ordered class names of candidate parent screens; Up goes to the first one that loads.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * True shows the Up arrow, but only while the toolbar is enabled.
     */
    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // With the toolbar disabled the action bar is hidden; with it enabled, Up appears only
            // when isParentReachable says so.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Screens get the theme's primary colour and -1 for the accent, which they read as no
        // colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posted to the decor view so the ad load runs on a later pass of the main thread, after
        // the create and start calls now running.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    // The toolbar's colours are known (-1 for none): screens colour their controls to match.
    protected void onToolbarSwatchReady(int primarySwatchColor, int primaryAccentColor) {
    }

    // Called once the screen is shown, so that ads load after the content.
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up starts the first loadable parent with CLEAR_TOP, so an existing instance comes
            // forward with the screens above it closed, and this one finishes. With no loadable
            // parent, Up falls through to the default handling.
            Class<?> parent = ParentChecker.findParent(getParentClassNamesArray());
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    // What a screen hands to its next instance when it is recreated, as on rotation.
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    // Finds the parent screen among the class names a screen gives.
    public static class ParentChecker {

        /**
         * context must be an AndromoActivity, or the cast throws; theme is not read.
         */
        public boolean isReachable(Context context, String theme) {
            return findParent(((AndromoActivity) context).getParentClassNamesArray()) != null;
        }

        /**
         * Names that fail to load are skipped; an empty array, or none loading, gives null.
         */
        static Class<?> findParent(String[] classNames) {
            for (String name : classNames) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return null;
        }
    }
}
