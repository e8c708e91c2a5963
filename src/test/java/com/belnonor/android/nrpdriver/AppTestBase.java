package com.belnonor.android.nrpdriver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belnonor.stubs.HiSlipSensorServer;
import com.belnonor.stubs.SensorTestRunner;
import com.belnonor.stubs.ShadowSensorUsbManager;
import com.belnonor.stubs.SimulatedPowerSensor;
import com.belnonor.stubs.UsbSensors;
import com.belnonor.visadroid.DeviceManager.DeviceManager;
import com.belnonor.visadroid.ViRetInt;
import com.belnonor.visadroid.Visa;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android starts it, in Robolectric, with the stand-in sensors of stubs/. Every test
 * that opens MeasureActivity gets past the licence dialog through its Accept button.
 */
@RunWith(SensorTestRunner.class)
public abstract class AppTestBase {
    protected static final String TMC_IDN = "ROHDE&SCHWARZ,NRP-Z81,101234,02.50";
    protected static final String TMC_RES = "USB0::0x0AAD::0x00E2::101234";
    protected static final String LEGACY_IDN = "ROHDE&SCHWARZ,NRP-Z21,101235,05.11";
    protected static final String LEGACY_RES = "USB0::0x0AAD::0x0003::101235";
    protected static final String NET_RES = "TCPIP::127.0.0.1::HISLIP";

    protected PowerViewerApplication app;
    protected HiSlipSensorServer server;
    protected ActivityController<MeasureActivity> measure;

    @Before
    public void setUpApp() {
        app = (PowerViewerApplication) RuntimeEnvironment.getApplication();
    }

    /** Ends what the test started and the app's process-wide state, so the next test starts anew. */
    @After
    public void tearDownApp() throws Exception {
        if (server != null) server.stop();
        ShadowSensorUsbManager.reset();
        // the first call may only use up a keepThreadsAliveForNextKill
        app.killAllThreads();
        app.killAllThreads();
        Field singleton = DeviceManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        DeviceManager manager = (DeviceManager) singleton.get(null);
        if (manager != null) {
            Field thread = DeviceManager.class.getDeclaredField("myThread");
            thread.setAccessible(true);
            ((Thread) thread.get(manager)).interrupt();
            singleton.set(null, null);
        }
        for (Field field : Visa.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) || java.lang.reflect.Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            if (Map.class.isAssignableFrom(field.getType())) ((Map<?, ?>) field.get(null)).clear();
            else if (field.getType() == boolean.class) field.set(null, false);
            else if (!field.getType().isPrimitive()) field.set(null, null);
        }
    }

    // ---------------------------------------------------------------- stand-in sensors

    protected SimulatedPowerSensor plugTmc(double watt) {
        return plugTmc(TMC_IDN, "101234", watt);
    }

    protected SimulatedPowerSensor plugTmc(String idn, String serial, double watt) {
        SimulatedPowerSensor sensor = new SimulatedPowerSensor(idn, watt);
        UsbSensors.plugTmc(app, sensor, 0xE2, serial);
        return sensor;
    }

    protected SimulatedPowerSensor plugLegacy(double watt) {
        SimulatedPowerSensor sensor = new SimulatedPowerSensor(LEGACY_IDN, watt);
        UsbSensors.plugLegacy(app, sensor, 0x03, "101235");
        return sensor;
    }

    protected SimulatedPowerSensor startNetworkSensor(double watt) throws Exception {
        SimulatedPowerSensor sensor = new SimulatedPowerSensor("ROHDE&SCHWARZ,NRP-Z86,101236,02.20", watt);
        server = new HiSlipSensorServer(sensor, "NRP-Z86-101236");
        server.start();
        server.announce(app);
        return sensor;
    }

    /** Starts the app with one USBTMC sensor at the given input power, selected and measuring. */
    protected SimulatedPowerSensor measureTmc(double watt) {
        SimulatedPowerSensor sensor = plugTmc(watt);
        startAndAccept();
        waitForResources(1);
        assignSensors(TMC_RES);
        return sensor;
    }

    /** Waits until the library lists count ready resources. */
    protected Vector<String> waitForResources(final int count) {
        final Vector<String> found = new Vector<String>();
        waitFor("ready resources: " + count, () -> {
            found.clear();
            StringBuffer first = new StringBuffer();
            ViRetInt n = new ViRetInt(0);
            app.visa.viFindRsrc(app.viMainSession, ".*", found, n, first);
            if (first.length() > 0) found.add(0, first.toString());
            return n.getMyValue() == count;
        });
        return found;
    }

    // ---------------------------------------------------------------- screens

    /** Starts the launcher screen and accepts the licence through its own button. */
    protected MeasureActivity startAndAccept() {
        measure = Robolectric.buildActivity(MeasureActivity.class).setup();
        idle();
        AlertDialog eula = (AlertDialog) latestDialog();
        assertNotNull("licence dialog", eula);
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return measure.get();
    }

    /** Opens the sensor assignment from the menu, as the measuring screen goes to the background. */
    protected ActivityController<SensorAssignmentActivity> openAssignment() {
        MeasureActivity activity = measure.get();
        shadowOf(activity).clickMenuItem(R.id.men_sensor_assignment);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        measure.pause().stop();
        return Robolectric.buildActivity(SensorAssignmentActivity.class, intent).setup();
    }

    /**
     * Ticks the given resources in the sensor assignment, goes back, and returns to the measuring
     * screen, which starts a thread for each selected sensor.
     */
    protected void assignSensors(String... resources) {
        ActivityController<SensorAssignmentActivity> assignment = openAssignment();
        RecyclerView list = assignment.get().findViewById(R.id.sensor_assignment_recycler_view);
        waitForList(list, resources.length);
        for (String resource : resources) {
            checkBoxOf(list, resource).performClick();
        }
        assignment.get().onBackPressed();
        waitFor("assignment closes", () -> assignment.get().isFinishing());
        measure.restart().resume();
        idle();
    }

    /** Waits until the list holds at least count rows and lays them out. */
    protected void waitForList(final RecyclerView list, final int count) {
        waitFor("list rows: " + count, () -> {
            layout(list);
            return list.getAdapter().getItemCount() >= count && list.getChildCount() >= count
                    && !latestDialog().isShowing();
        });
    }

    /** The text of a view in the measuring screen's row of the given sensor, "" while none. */
    protected String rowText(String resource, int id) {
        RecyclerView list = measure.get().findViewById(R.id.sensor_list_recycle_view);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textView_sensor_name);
            if (name.getText().toString().startsWith(resource + " ")) {
                TextView view = list.getChildAt(i).findViewById(id);
                return view.getText().toString().trim();
            }
        }
        return "";
    }

    /** Taps a sensor's page (0 continuous average, 1 trace) and starts the settings screen it asks for. */
    protected <T extends android.app.Activity> ActivityController<T> openSettings(Class<T> screen, int page) {
        for (android.support.v4.app.Fragment fragment : measure.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && (page == 0) == (fragment instanceof com.belnonor.android.nrpdriver.Fragments.ContAvMeasureFragment)) {
                fragment.getView().performClick();
                break;
            }
        }
        Intent intent = shadowOf(measure.get()).getNextStartedActivity();
        measure.pause().stop();
        ActivityController<T> settings = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return settings;
    }

    protected CheckBox checkBoxOf(RecyclerView list, String resource) {
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.chbSensorInfo);
            if (box.getText().toString().equals(resource)) return box;
        }
        throw new AssertionError("no row for " + resource);
    }

    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    // ---------------------------------------------------------------- waiting

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds, for at most 30 s of real time. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1500; i++) {
                idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }
}
