/*
 * Covers resource discovery over USBTMC, legacy USB and HiSLIP, and the rules of the sensor
 * assignment screen. The tests check that found resources are reachable and their rows enabled,
 * and that a denied USB permission hides a device. They check a cap of four ticked rows with a
 * Snackbar warning, and that only the saved selection reaches SQLite. They also check that a
 * device with a non-sensor IDN is dropped, and that stored settings load into a fresh SensorInfo
 * on a later assignment.
 */
package com.belnonor.android.nrpdriver;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.Database.SensorInfoDataSource;
import com.belnonor.stubs.UsbSensors;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding the sensors, and their assignment with its rules. */
public class SensorAssignmentTest extends AppTestBase {

    @Test
    public void findsTheUsbTmcTheLegacyAndTheNetworkSensor() throws Exception {
        plugTmc(1e-3);
        plugLegacy(1e-3);
        startNetworkSensor(1e-3);
        startAndAccept();
        Vector<String> found = waitForResources(3);
        assertTrue(found.containsAll(java.util.Arrays.asList(TMC_RES, LEGACY_RES, NET_RES)));
        RecyclerView list = openAssignment().get().findViewById(R.id.sensor_assignment_recycler_view);
        waitForList(list, 3);
        for (String resource : found) {
            // Reachability is checked twice: through the VISA layer, and through the enabled state
            // of the row's check box.
            assertTrue(resource, app.visa.isRessourceReachable(resource));
            assertTrue("listed as reachable", checkBoxOf(list, resource).isEnabled());
        }
    }

    @Test
    public void aDeniedUsbPermissionKeepsTheDeviceOut() throws Exception {
        // The denial is set before plugging. No screen is started, so discovery runs through the
        // application's VISA session alone.
        UsbSensors.setDenyPermission(true);
        plugTmc(1e-3);
        startNetworkSensor(1e-3);
        waitForResources(1);
        // The 500 ms pause gives a late USB listing time to appear. Only the network resource may
        // still be found after it.
        Thread.sleep(500);
        assertEquals(NET_RES, waitForResources(1).get(0));
    }

    @Test
    public void listsTicksUpToFourWarnsOnTheFifthAndStoresTheSelection() {
        // Five sensors with serials 102000 to 102004. Each resource string ends with its serial,
        // e.g. USB0::0x0AAD::0x00E2::102000.
        for (int i = 0; i < 5; i++) plugTmc("ROHDE&SCHWARZ,NRP-Z81,10200" + i + ",02.50", "10200" + i, 1e-3);
        startAndAccept();
        waitForResources(5);
        ActivityController<SensorAssignmentActivity> assignment = openAssignment();
        RecyclerView list = assignment.get().findViewById(R.id.sensor_assignment_recycler_view);
        waitForList(list, 5);
        for (int i = 0; i < 5; i++) {
            CheckBox box = checkBoxOf(list, "USB0::0x0AAD::0x00E2::10200" + i);
            assertTrue("reachable rows are enabled", box.isEnabled());
            box.performClick();
        }
        // The fifth click is undone, so at most four rows stay ticked.
        assertFalse("the fifth tick is taken back", checkBoxOf(list, "USB0::0x0AAD::0x00E2::102004").isChecked());
        idle();
        // The Snackbar is looked for only among the coordinator layout's direct children.
        Snackbar.SnackbarLayout bar = findSnackbar(assignment.get().findViewById(R.id.sensor_assignment_coordinatorLayout));
        assertNotNull("a Snackbar warns", bar);
        TextView text = bar.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.sensor_assignment_too_mutch_sensors_selected), text.getText().toString());

        plugTmc("ROHDE&SCHWARZ,NRP-Z81,102005,02.50", "102005", 1e-3);
        waitForResources(6);
        shadowOf(assignment.get()).clickMenuItem(R.id.men_refresh_sensors);
        waitForList(list, 6);
        // Nothing has been saved yet, so after the refresh the earlier ticks are gone. The first
        // four rows are ticked again below.
        assertFalse("a refresh starts from the saved selection", checkBoxOf(list, "USB0::0x0AAD::0x00E2::102000").isChecked());
        for (int i = 0; i < 4; i++) checkBoxOf(list, "USB0::0x0AAD::0x00E2::10200" + i).performClick();

        assignment.get().onBackPressed();
        waitFor("assignment closes", () -> assignment.get().isFinishing());
        // Only the four ticked sensors reach the app's list after Back.
        assertEquals(4, app.getSizeOfSensorList());
        SensorInfo first = app.searchSensorInList("USB0::0x0AAD::0x00E2::102000");
        // The unique ID is the IDN without its last field. From "...,NRP-Z81,102000,02.50" it
        // drops ",02.50". The name appends the model and serial to the resource string.
        assertEquals("ROHDE&SCHWARZ,NRP-Z81,102000", first.getUniqueID());
        assertEquals("USB0::0x0AAD::0x00E2::102000 (NRP-Z81,102000)", first.getName());
        SensorInfoDataSource db = new SensorInfoDataSource(app);
        db.open();
        // Only selected sensors are written to the database, so 102003 is stored and 102004 is
        // not.
        assertNotNull(db.findSensor("ROHDE&SCHWARZ,NRP-Z81,102003"));
        assertNull(db.findSensor("ROHDE&SCHWARZ,NRP-Z81,102004"));
        db.close();
    }

    @Test
    public void aDeviceThatIsNoSensorIsDroppedAtTheIdnCheck() {
        plugTmc(1e-3);
        // A second device whose IDN names another maker and a non-sensor model. Ticking both
        // leaves only the real sensor in the list.
        plugTmc("ACME INSTRUMENTS,SG-100,7,1.0", "7", 1e-3);
        startAndAccept();
        waitForResources(2);
        assignSensors(TMC_RES, "USB0::0x0AAD::0x00E2::7");
        assertEquals(1, app.getSizeOfSensorList());
        assertNotNull(app.searchSensorInList(TMC_RES));
    }

    @Test
    public void storedSettingsComeBackOnTheNextAssignment() {
        measureTmc(1e-3);
        SensorInfo stored = app.searchSensorInList(TMC_RES);
        stored.getSettingsContAv().setFrequency(2.5e9);
        // Writes the changed frequency to SQLite before the sensor is unassigned.
        app.databaseUpdateSensor(stored);

        // Clicking an already ticked row unticks it, so this pass empties the list and the next
        // pass assigns the sensor again.
        assignSensors(TMC_RES);
        assertEquals(0, app.getSizeOfSensorList());
        assignSensors(TMC_RES);
        SensorInfo loaded = app.searchSensorInList(TMC_RES);
        // A new SensorInfo object, so the 2.5e9 frequency must have come from the database and not
        // from the old object.
        assertTrue(loaded != stored);
        assertEquals(2.5e9, loaded.getSettingsContAv().getFrequency(), 1);
    }

    /**
     * Searches direct children only and returns null when none is a SnackbarLayout.
     */
    private static Snackbar.SnackbarLayout findSnackbar(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Snackbar.SnackbarLayout) return (Snackbar.SnackbarLayout) group.getChildAt(i);
        }
        return null;
    }
}
