package com.mivorio.dev452380.app471218;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the Audio screens: sets the screen's content and toolbar, leads Up to the screen's
 * parent, hands the toolbar's colours to the screen once its views exist, and asks it for its
 * ad once the window is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether an activity's theme belongs to a design family; only "material" is known. */
    public static class MaterialThemeChecker {

        /** A material (AppCompat or platform) theme defines colorPrimary. */
        public boolean hasTheme(Activity activity, String family) {
            return "material".equals(family)
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, and the toolbar settings
        // are then skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only when the screen says its parent can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Runs after the screen's onCreate, so the views it paints exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Gives 0 when the theme sets no toolbar_theme. The activity's own theme then supplies the
        // colours.
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        Context toolbarContext = toolbarTheme == 0 ? this : ThemeAttrs.getThemedContext(this, toolbarTheme);
        onToolbarSwatchReady(ThemeAttrs.resolveColor(toolbarContext, R.attr.colorPrimary), ThemeAttrs.getIconColor(toolbarContext));
        // Posted rather than called, so the ad load runs after the main-thread work now in
        // progress, not inside onPostCreate.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** The intent that Up starts: the first class of {@link #getParentClassNamesArray()}. */
    @Override
    public Intent getSupportParentActivityIntent() {
        String[] parents = getParentClassNamesArray();
        // With no parent names the result is null, and AppCompat's onSupportNavigateUp then
        // returns false.
        return parents == null || parents.length == 0 ? null : new Intent().setClassName(this, parents[0]);
    }

    /** Up starts the parent over the activities above it, and closes this screen. */
    @Override
    public void supportNavigateUpTo(Intent upIntent) {
        // CLEAR_TOP reuses a running parent and finishes the activities above it, rather than
        // stacking a new parent.
        startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** The screens pass false; this frame has no common items to add. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // addCommonItems is not read; only the platform's default menu handling runs.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the window is shown; a screen loads its ad here. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** The toolbar's background and foreground colours; -1 (Color.WHITE) stands for none. */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /**
     * Fully qualified class names. Only the first is used, as the Up target.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
