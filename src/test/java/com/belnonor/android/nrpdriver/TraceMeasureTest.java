/*
 * Robolectric tests of the trace page of a sensor row and of sensors that leave the list. swipe
 * lays out the sensor list, takes the ViewPager of its first row and moves it to a page.
 * traceOnPage finds the TraceView of a TraceMeasureFragment that has a view. Measuring runs on
 * other threads, so the tests poll the SimulatedPowerSensor and the views with waitFor instead of
 * asserting at once.
 */
package com.belnonor.android.nrpdriver;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.belnonor.android.nrpdriver.CustomerGraphics.TraceView;
import com.belnonor.android.nrpdriver.Fragments.TraceMeasureFragment;
import com.belnonor.stubs.SimulatedPowerSensor;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Trace mode, its settings, and sensors that are unplugged or lost. */
public class TraceMeasureTest extends AppTestBase {

    @Test
    public void swipingToPageOneDrawsTheTrace() {
        SimulatedPowerSensor sensor = measureTmc(1e-2);
        swipe(1);
        TraceView trace = traceOnPage();
        // a reading fetched just before the switch may be drawn first
        waitFor("trace mode at the sensor", sensor::isTraceMode);
        // An input of 1e-2 W is 10 dBm, since 10·log10(1e-2 W / 1e-3 W) = 10, so a maximum bound
        // of 10.0 means the simulated power was drawn as a trace.
        waitFor("a 10 dBm trace", () -> trace.getMaxBound() == 10.0);
        assertEquals("\"XTIM:POW\"", sensor.execute("SENS:FUNC?").get(0));
    }

    @Test
    public void aSensorThatRefusesTraceModeFallsBackWithAMessage() {
        SimulatedPowerSensor sensor = measureTmc(1e-2);
        sensor.setTraceSupported(false);
        // Waiting for a displayed value makes sure the row exists and a normal measurement ran
        // before the swipe asks for trace mode.
        waitFor("measuring", () -> !rowText(TMC_RES, R.id.txtValue).isEmpty());
        ViewPager pager = swipe(1);
        waitFor("back on page 0", () -> "Trace mode not supported".equals(ShadowToast.getTextOfLatestToast())
                && pager.getCurrentItem() == 0);
        // Both the row's measure mode and the sensor's own function are back to continuous
        // average.
        assertEquals(MeasureThread.MEASURE_MOD_CONTAV, app.searchSensorInList(TMC_RES).getMeasureMod());
        assertEquals("\"POW:AVG\"", sensor.execute("SENS:FUNC?").get(0));
    }

    @Test
    public void traceSettingsStepTheTriggerAndForceATrigger() throws Exception {
        SimulatedPowerSensor sensor = measureTmc(1e-2);
        swipe(1);
        TraceView page = traceOnPage();
        waitFor("a trace", () -> page.getMaxBound() == 10.0);
        SettingsTraceActivity settings = openSettings(SettingsTraceActivity.class, 1).get();
        TraceView trace = settings.findViewById(R.id.traceView);
        waitFor("the live trace", () -> trace.getMaxBound() == 10.0);

        settings.findViewById(R.id.btTrigUp).performClick();
        // The level starts at 1e-6 W (-30 dBm), as the step down below confirms. One dB up is 1e-6
        // · 10^0.1 ≈ 1.259e-6 W, compared within 1e-9 W.
        waitFor("1 dB higher at the sensor", () -> Math.abs(Double.parseDouble(sensor.execute("TRIG:LEV?").get(0)) - 1.259e-6) < 1e-9);
        settings.findViewById(R.id.btTrigDown).performClick();
        waitFor("back at the sensor", () -> Math.abs(Double.parseDouble(sensor.execute("TRIG:LEV?").get(0)) - 1e-6) < 1e-9);

        // below the trigger level the next trace waits for its trigger
        sensor.setInputPower(1e-9);
        waitFor("waiting for a trigger", () -> sleepAndCheck(sensor));
        sensor.setInputPower(1e-3);
        Thread.sleep(500);
        // A new trace at 1e-3 W would peak at 0 dBm. A bound still different from 0.0 after half a
        // second therefore means no trace came without a trigger, and the forced trigger then
        // brings the 0 dBm trace.
        assertTrue("no trace without a trigger", trace.getMaxBound() != 0.0);
        settings.findViewById(R.id.btForceTrig).performClick();
        waitFor("the forced trace", () -> trace.getMaxBound() == 0.0);
    }

    @Test
    public void anUnpluggedOrLostSensorLeavesTheList() throws Exception {
        plugTmc(1e-3);
        startNetworkSensor(1e-3);
        startAndAccept();
        waitForResources(2);
        assignSensors(TMC_RES, NET_RES);
        waitFor("two threads", () -> app.getNumberOfActiveSensors() == 2);

        com.belnonor.stubs.UsbSensors.unplug(app, app.getSystemService(android.hardware.usb.UsbManager.class).getDeviceList().values().iterator().next());
        // The count shows the thread ended, and the search shows the USB resource left the app's
        // sensor list; both must hold.
        waitFor("the USB sensor leaves", () -> app.getNumberOfActiveSensors() == 1 && app.searchSensorInList(TMC_RES) == null);
        RecyclerView list = measure.get().findViewById(R.id.sensor_list_recycle_view);
        waitFor("one row", () -> list.getAdapter().getItemCount() == 1);

        // Stopping the server closes its listening socket and every open channel, which is how a
        // lost network sensor is imitated.
        server.stop();
        waitFor("the network sensor leaves", () -> app.getNumberOfActiveSensors() == 0);
        waitFor("the empty list picture", () -> measure.get().findViewById(R.id.imageViewEmptyList).getVisibility() == android.view.View.VISIBLE);
        server = null;
    }

    /** True once the sensor has waited for its trigger for half a second. */
    private static boolean sleepAndCheck(SimulatedPowerSensor sensor) throws InterruptedException {
        // A sensor that is not measuring fails at once. Otherwise it must still be measuring half
        // a second later, which counts as waiting for its trigger.
        if (!sensor.isMeasuring()) return false;
        Thread.sleep(500);
        return sensor.isMeasuring();
    }

    private ViewPager swipe(int page) {
        RecyclerView list = measure.get().findViewById(R.id.sensor_list_recycle_view);
        waitFor("a row", () -> {
            // Layout runs on every poll because a RecyclerView only creates its child rows during
            // layout.
            layout(list);
            return list.getChildCount() > 0;
        });
        // the pager of the row (its id is generated per row)
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.entry_container)).getChildAt(1);
        pager.setCurrentItem(page);
        idle();
        return pager;
    }

    private TraceView traceOnPage() {
        // The first TraceMeasureFragment that has a view wins; without one the test fails with an
        // AssertionError.
        for (android.support.v4.app.Fragment fragment : measure.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TraceMeasureFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.traceView);
            }
        }
        throw new AssertionError("no trace page");
    }
}
