/*
 * Uses the screen test harness as a launcher: it builds the harness for the chosen screen, opens
 * it, prints the title and rows, plays the first row and prints the player line, then always tears
 * down.
 */
package com.MiviVan;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: the app under Robolectric, from its launcher to one screen
 * (-Dscreen=Audio<ID>, Audio395375 when not given), through the same services and media server as
 * the job tests. It prints what the screen shows: its title and rows, then the player once the
 * first row is played. Its name is outside surefire's default includes (Test*, *Test, *Tests,
 * *TestCase), so the test run leaves it out unless it is named:
 * mvn -B -q test -Dtest=StartApp -Dscreen=Audio395375
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenJobsTest.ManagedDialogs.class)
public class StartApp
{
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        String name = System.getProperty("screen", "Audio395375");
        // The property is taken as a class name in this package, so an unknown screen fails with
        // ClassNotFoundException before anything is set up.
        ScreenJobsTest app = new ScreenJobsTest(name,
                (Class<? extends Activity>) Class.forName("com.MiviVan." + name));
        app.setUp();
        try
        {
            app.open();
            System.out.println(app.screen.getTitle());
            for (int i = 0; i < app.adapter().getItemCount(); i++)
            {
                AudioItem item = app.adapter().getItem(i);
                // Rows are numbered from 1, and the description follows a dash only when it is
                // non-empty.
                System.out.println("  " + (i + 1) + ". " + item.title
                        + (item.description != null && !item.description.isEmpty() ? " - " + item.description : ""));
            }
            app.clickRow(0);
            // Reads the player views after the first row's click: title, current and total time,
            // playback state and which of pause or play is visible.
            System.out.println("Played row 1: \"" + app.text(R.id.track_title) + "\" " + app.text(R.id.time_current)
                    + " / " + app.text(R.id.time_total) + ", " + app.audio.getPlaybackState()
                    + (app.screen.findViewById(R.id.pause).isShown() ? ", pause button shown" : ", play button shown"));
        }
        finally
        {
            // Runs even when opening or clicking throws, so the harness is always torn down.
            app.tearDown();
        }
    }
}
