/*
 * Robolectric tests of how MeasureActivity starts and of its toolbar menu. They cover the licence
 * dialog and whether accepting or declining it is remembered. They also cover invert display,
 * which restarts the activity in the dark theme while a sensor keeps measuring, the About dialog
 * and Quit. Each test reads the newest dialog with latestDialog and runs queued work with idle
 * before it asserts.
 */
package com.belnonor.android.nrpdriver;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The start with its licence dialog, invert display, About, Quit. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartAsksForTheLicenceAndAcceptIsRemembered() {
        // The dialog that startAndAccept answered is still the latest one, so it must be hidden
        // now and must not have finished the activity.
        MeasureActivity activity = startAndAccept();
        AlertDialog eula = (AlertDialog) latestDialog();
        assertFalse(eula.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewEmptyList).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertSame(toolbar, activity.findViewById(R.id.toolbar));
        assertNotNull(activity.getSupportActionBar());
        assertEquals(4, toolbar.getMenu().size());

        // A second start in the same application. The acceptance was stored, so no new dialog is
        // created and latestDialog still returns the old, hidden one.
        Robolectric.buildActivity(MeasureActivity.class).setup();
        idle();
        assertSame("no licence dialog on the second start", eula, latestDialog());
    }

    @Test
    public void declineClosesTheScreenAndIsNotRemembered() {
        // Built without startAndAccept, so the licence dialog stays open for this test to refuse
        // with its negative button.
        MeasureActivity activity = Robolectric.buildActivity(MeasureActivity.class).setup().get();
        idle();
        AlertDialog eula = (AlertDialog) latestDialog();
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        Robolectric.buildActivity(MeasureActivity.class).setup();
        idle();
        // A new dialog that is showing on the next start proves the refusal was not stored.
        assertTrue(latestDialog() != eula && latestDialog().isShowing());
    }

    @Test
    public void invertDisplaySwitchesToTheDarkThemeAndMeasuringGoesOn() {
        measureTmc(1e-3);
        MeasureActivity activity = measure.get();
        // A measuring thread must exist before the restart, so that the count of one checked
        // afterwards shows it outlived the restart.
        waitFor("measuring", () -> app.getNumberOfActiveSensors() == 1);

        // Inverting the display finishes this activity and starts a new one; the captured intent
        // builds the replacement.
        shadowOf(activity).clickMenuItem(R.id.men_inv_display);
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        // The old activity is paused, stopped and destroyed before the new one is set up, as on a
        // real restart, and the measuring thread is expected to keep running through that destroy.
        measure.pause().stop().destroy();
        MeasureActivity dark = Robolectric.buildActivity(MeasureActivity.class, again).setup().get();
        idle();

        assertFalse(app.isUseLightTheme());
        TypedValue primary = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // colorPrimary of the new activity's theme resolves to the inverse colour, which shows the
        // dark theme was applied.
        assertEquals(dark.getResources().getColor(R.color.colorPrimaryInverse), primary.data);
        assertEquals("the thread survives the restart", 1, app.getNumberOfActiveSensors());
        // The surviving sensor's row fills the list, so the empty-list picture stays hidden.
        assertEquals(View.GONE, dark.findViewById(R.id.imageViewEmptyList).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndHomepageOpensTheBrowser() {
        MeasureActivity activity = startAndAccept();
        shadowOf(activity).clickMenuItem(R.id.men_about);
        idle();
        AlertDialog about = (AlertDialog) latestDialog();
        assertTrue(about.isShowing());
        TextView message = about.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Version 1.0"));

        // The neutral button opens the homepage as an ACTION_VIEW intent.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.powersensor.example"), browser.getData());
    }

    @Test
    public void quitFinishesAndEndsTheProcess() {
        MeasureActivity activity = startAndAccept();
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the JVM running the tests, so this SecurityManager turns it into a
        // SecurityException that carries the status. The empty checkPermission allows every other
        // action, including the setSecurityManager call in finally that restores the previous
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(activity).clickMenuItem(R.id.men_quit);
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The exception leaves the click handler at System.exit, so a finishing activity here
        // means finish was called before the exit.
        assertTrue(activity.isFinishing());
    }
}
