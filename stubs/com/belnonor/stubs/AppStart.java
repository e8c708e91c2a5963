package com.belnonor.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnonor.android.nrpdriver.MeasureActivity;
import com.belnonor.android.nrpdriver.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn test-compile exec:exec): starts the app the way Android does, the Application and
 * the launcher MeasureActivity from the manifest, in Robolectric, with the three stand-in sensors
 * attached (USBTMC, legacy USB, HiSLIP on 127.0.0.1), and prints what the screen shows. On a first
 * start that is the licence dialog, which is left for the user to answer.
 */
@RunWith(SensorTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        HiSlipSensorServer server = new HiSlipSensorServer(
                new SimulatedPowerSensor("ROHDE&SCHWARZ,NRP-Z86,101236,02.20", 1e-3), "NRP-Z86-101236");
        server.start();
        UsbSensors.plugTmc(app, new SimulatedPowerSensor("ROHDE&SCHWARZ,NRP-Z81,101234,02.50", 1e-3), 0xE2, "101234");
        UsbSensors.plugLegacy(app, new SimulatedPowerSensor("ROHDE&SCHWARZ,NRP-Z21,101235,05.11", 1e-4), 0x03, "101235");
        server.announce(app);

        Activity activity = Robolectric.setupActivity(MeasureActivity.class);
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("=== " + activity.getTitle() + " ===");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        System.out.println("menu: " + items);
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
        server.stop();
    }

    /** Prints the shown texts and pictures of a view tree, one a line. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            CharSequence description = view.getContentDescription();
            System.out.println(indent + "picture" + (description != null ? ": " + description : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
