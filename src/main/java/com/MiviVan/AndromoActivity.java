/*
 * Base activity for the audio screens. onCreate calls the subclass's setContentView() hook, then
 * sets up the support action bar: it hides the bar when the toolbar is disabled, or shows Up when
 * a parent is reachable. onPostCreate passes -1 colours to onToolbarSwatchReady and posts a
 * one-shot ad-load runnable on the main looper, which onDestroy removes. Up navigation resolves
 * the first declared parent class through the package manager, starts it with CLEAR_TOP and
 * finishes this screen. ParentChecker reuses that same lookup, so the arrow and the Up action
 * agree.
 */
package com.MiviVan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: it sets the screen's content through the setContentView() hook,
 * shows the action bar with Up when a parent screen is declared, and hands the screen its
 * toolbar colours and its ad-load moment.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Bound to the main looper, so the posted ad load runs on the UI thread after the messages
     * already queued for start-up.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted from onPostCreate, so the ad load never holds up the screen's start.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            // A posted run can still happen after finish() was requested but before onDestroy
            // removes it; the check skips the ad load then.
            if (!isFinishing())
            {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells a screen whether one of its parent screens can be opened, which decides the Up
     * arrow. The screens all pass the template "material"; it does not narrow which parent is
     * chosen.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        public boolean isReachable(Activity activity, String template)
        {
            // Any Activity that is not an AndromoActivity is never reachable; otherwise the answer
            // depends on whether parentIntent resolves a class.
            return activity instanceof AndromoActivity && parentIntent((AndromoActivity) activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the setup below applies to whatever bar exists
        // once the content is in place.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                // The arrow follows the subclass's isParentReachable answer; onOptionsItemSelected
                // still finishes the screen even if no parent resolves.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                // With the toolbar disabled the bar is hidden, and the Up setting is not touched.
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from a header image here: -1 asks the screen for its theme colours.
        onToolbarSwatchReady(-1, -1);
        // Posting rather than calling defers the ad load until the current main-thread message,
        // the rest of start-up, has finished.
        handler.post(delayedAdLoad);
    }

    @Override
    public void onDestroy()
    {
        // Drops a pending ad load so it cannot run after the activity is destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's content view; called from onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    /**
     * -1 for a colour the swatch does not give.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Empty by default; a screen overrides it to load its ads. It runs once per onPostCreate, and
     * only while the activity is not finishing.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    // The analytics hooks name the screen for tracking; the app keeps no analytics, so the base
    // does not read them.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens Up may return to, first choice first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Called by the screens after they inflate their own menu. The base adds no items, so the
     * flag changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the id the action bar gives its Up arrow.
        if (item.getItemId() == android.R.id.home)
        {
            Intent upIntent = parentIntent(this);
            if (upIntent != null)
            {
                // CLEAR_TOP returns to an existing parent instance in the task and closes the
                // screens above it, instead of stacking a new copy.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
            }
            // Finishes even when no parent resolved, so Up then acts like Back for this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An intent for the first parent class the package declares, or null when none does.
     */
    private static Intent parentIntent(AndromoActivity activity)
    {
        // A null array means there are no parents; an empty array also falls through the loop to
        // null.
        String[] names = activity.getParentClassNamesArray();
        if (names == null)
        {
            return null;
        }
        for (String name : names)
        {
            // Each name becomes an explicit intent in this package. resolveActivity returns null
            // when no such activity is declared, so the next name is tried. For example, with
            // names {A, B} and only B declared, the result is B's intent.
            Intent intent = new Intent().setClassName(activity, name);
            if (intent.resolveActivity(activity.getPackageManager()) != null)
            {
                return intent;
            }
        }
        return null;
    }
}
