/*
 * Drives the measuring screen and the continuous-average settings screen end to end through the
 * AppTestBase helpers. Each test plugs in or announces sensors, accepts the licence, waits for
 * resources and assigns them. It then reads row texts, types on the custom keyboard or picks
 * spinner items. Assertions check what the SimulatedPowerSensor reports through execute, what
 * SensorInfo and SQLite hold, and which dialog is showing. The local helpers zero and type press
 * the zero button and send key codes to the settings activity acting as its own keyboard listener.
 */
package com.belnonor.android.nrpdriver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.Database.SensorInfoDataSource;
import com.belnonor.android.nrpdriver.Fragments.SensorInfoDialogFragment;
import com.belnonor.stubs.SimulatedPowerSensor;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Continuous average, its settings, zero calibration, sensor info. */
public class ContAvMeasureTest extends AppTestBase {

    @Test
    public void eachSelectedSensorShowsItsLevelInDbmOnPageZero() throws Exception {
        // The three inputs show up as dBm = 10 * log10(P / 1 mW): 1e-3 W gives 0.000, 1e-4 W gives
        // -10.000 and 1e-2 W gives 10.000, as the wait below expects.
        plugTmc(1e-3);
        plugLegacy(1e-4);
        startNetworkSensor(1e-2);
        startAndAccept();
        waitForResources(3);
        assignSensors(TMC_RES, LEGACY_RES, NET_RES);
        // One sensor per transport (USBTMC, legacy USB, network), and all three must be active at
        // once.
        assertEquals(3, app.getNumberOfActiveSensors());
        waitFor("three levels", () -> rowText(TMC_RES, R.id.txtValue).equals("0.000")
                && rowText(LEGACY_RES, R.id.txtValue).equals("-10.000")
                && rowText(NET_RES, R.id.txtValue).equals("10.000"));
        assertEquals("dBm", rowText(TMC_RES, R.id.txtValueUnit));
    }

    @Test
    public void settingsGoToTheSensorARefusedValueComesBackAndBackStoresThem() throws Exception {
        SimulatedPowerSensor sensor = measureTmc(1e-3);
        waitFor("a level", () -> rowText(TMC_RES, R.id.txtValue).equals("0.000"));
        ActivityController<SettingsContAvActivity> controller = openSettings(SettingsContAvActivity.class, 0);
        SettingsContAvActivity settings = controller.get();
        SensorInfo info = app.searchSensorInList(TMC_RES);

        // Typing ends with a unit key. The sensor must then answer SENS:FREQ? with 2.500000e+09.
        type(settings, R.id.edTxtFrequency, "2.5", 193310);
        waitFor("2.5 GHz at the sensor", () -> sensor.execute("SENS:FREQ?").get(0).equals("2.500000e+09"));
        // 99 in the same unit is refused by the sensor. The wait expects both SensorInfo and the
        // field to fall back to the sensor's 2.5 GHz.
        type(settings, R.id.edTxtFrequency, "99", 193310);
        EditText frequency = settings.findViewById(R.id.edTxtFrequency);
        waitFor("the sensor's frequency back", () -> info.getSettingsContAv().getFrequency() == 2.5e9
                && frequency.getText().toString().equals("2.5"));
        assertEquals("2.500000e+09", sensor.execute("SENS:FREQ?").get(0));
        // 2500 MHz is shown as 2.5 GHz; leaving the field reads it in GHz again
        type(settings, R.id.edTxtFrequency, "2500", 193309);
        // Moving the focus away ends the entry. The stored frequency must stay 2.5e9 Hz.
        settings.findViewById(R.id.edTxtAperTime).requestFocus();
        assertEquals(2.5e9, info.getSettingsContAv().getFrequency(), 0);

        // A 10 dB offset applied to 1 mW gives the 10.000 mW the wait expects, once the offset box
        // is ticked and result unit index 1 is chosen.
        type(settings, R.id.edTxtOffset, "10", 193306);
        settings.findViewById(R.id.chbOffset).performClick();
        Spinner resultUnit = settings.findViewById(R.id.spinResUnit);
        select(resultUnit, 1);
        Spinner averaging = settings.findViewById(R.id.spinAverCount);
        select(averaging, 5);
        TextView value = settings.findViewById(R.id.txtValue);
        TextView unit = settings.findViewById(R.id.txtValueUnit);
        waitFor("10 mW with the offset", () -> value.getText().toString().trim().equals("10.000")
                && unit.getText().toString().equals("mW"));
        // The test expects averaging spinner position 5 to reach the sensor as a count of 4.
        assertEquals("4", sensor.execute("SENS:AVER:COUN?").get(0));

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The result intent is taken from the finished settings screen and handed to the measuring
        // screen by hand, as onActivityResult would receive it.
        Intent result = shadowOf((Activity) settings).getResultIntent();
        controller.pause().stop().destroy();
        shadowOf(measure.get()).receiveResult(new Intent(measure.get(), SettingsContAvActivity.class), Activity.RESULT_OK, result);
        measure.restart().resume();
        SensorInfoDataSource db = new SensorInfoDataSource(app);
        // The database is opened and closed on each poll so that every check reads what the
        // measuring screen has persisted so far.
        waitFor("settings in SQLite", () -> {
            db.open();
            SensorInfo stored = db.findSensor(info.getUniqueID());
            db.close();
            return stored.getSettingsContAv().getFrequency() == 2.5e9 && stored.getSettingsContAv().isUseOffset()
                    && stored.getSettingsContAv().getResultUnit() == 1;
        });
    }

    @Test
    public void zeroingShowsProgressAndAnErrorDialogOnlyWhenTheSensorReportsOne() throws Exception {
        // At 1e-12 W the zeroing succeeds. After the input is raised to 1e-3 W, the sensor reports
        // a zero error.
        SimulatedPowerSensor sensor = measureTmc(1e-12);
        waitFor("measuring", () -> !rowText(TMC_RES, R.id.txtValue).isEmpty());
        SettingsContAvActivity settings = openSettings(SettingsContAvActivity.class, 0).get();

        ProgressDialog progress = zero(settings);
        // Being the same object proves that no error dialog replaced the progress dialog.
        assertSame("no error dialog", progress, latestDialog());

        sensor.setInputPower(1e-3);
        zero(settings);
        AlertDialog error = (AlertDialog) latestDialog();
        assertTrue(error.isShowing());
        // The title is looked up through the appcompat alertTitle id, because the dialog is the
        // support AlertDialog.
        TextView title = error.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.title_wait_dialog_zero_error), title.getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(error.isShowing());
    }

    @Test
    public void zeroingLongerThanTheSessionTimeoutEndsWithoutAnError() throws Exception {
        SimulatedPowerSensor sensor = startNetworkSensor(1e-12);
        startAndAccept();
        waitForResources(1);
        assignSensors(NET_RES);
        waitFor("measuring", () -> !rowText(NET_RES, R.id.txtValue).isEmpty());
        SettingsContAvActivity settings = openSettings(SettingsContAvActivity.class, 0).get();
        // An 11000 ms zero time is longer than the 10 s session timeout. The test expects no error
        // dialog and the sensor still active afterwards.
        sensor.setZeroTime(11000); // the session timeout is 10 s
        ProgressDialog progress = zero(settings);
        assertSame("no error dialog", progress, latestDialog());
        assertEquals(1, app.getNumberOfActiveSensors());
    }

    @Test
    public void upStoresTheValueStillBeingTyped() {
        measureTmc(1e-3);
        SettingsContAvActivity settings = openSettings(SettingsContAvActivity.class, 0).get();
        EditText dutyCycle = settings.findViewById(R.id.edTxtDutyCycle);
        dutyCycle.requestFocus();
        dutyCycle.setText("");
        // Two digits are typed with no unit key, so the entry is still open when Up is pressed.
        settings.onKey('5', new int[]{'5'});
        settings.onKey('0', new int[]{'0'});
        android.view.ViewGroup toolbar = settings.findViewById(R.id.toolbar_settings_contav);
        // Every ImageButton in the settings toolbar is clicked. The expectation is that navigating
        // up stores the pending 50.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settings.isFinishing());
        assertEquals(50.0, app.searchSensorInList(TMC_RES).getSettingsContAv().getDutyCycle(), 0);
    }

    @Test
    public void sensorInfoShowsTheResourceStringAndTheSystemInfo() {
        measureTmc(1e-3);
        // The wait for the system info comes first because the dialog message contains it. The
        // fragment is then looked up by its tag, "fragment_alert".
        waitFor("system info read", () -> app.searchSensorInList(TMC_RES).getSystemInfo() != null);
        SettingsContAvActivity settings = openSettings(SettingsContAvActivity.class, 0).get();
        settings.findViewById(R.id.btSensorInfo).performClick();
        idle();
        SensorInfoDialogFragment info = (SensorInfoDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_alert");
        Dialog dialog = info.getDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message starts with the resource string because the dialog puts it before the system
        // info.
        assertTrue(message, message.startsWith(TMC_RES) && message.contains("Type:NRP-Z81"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /** Presses Zero and waits until its progress dialog is gone. */
    private static ProgressDialog zero(Activity settings) {
        settings.findViewById(R.id.btZeroCalibration).performClick();
        // The latest dialog right after the click must be the progress dialog; any other dialog
        // fails the cast.
        ProgressDialog progress = (ProgressDialog) latestDialog();
        assertTrue(progress.isShowing());
        // Waits through waitFor, so zeroing that takes more than about 30 s of real time fails the
        // test.
        waitFor("zeroing ends", () -> !progress.isShowing());
        return progress;
    }

    /** Types a value on the custom keyboard of a field and ends it with a unit key. */
    static void type(Activity settings, int field, String text, int unitKey) {
        EditText edit = settings.findViewById(field);
        // Focus picks the field that receives the keys. Clearing it makes the typed characters
        // replace the old value.
        edit.requestFocus();
        edit.setText("");
        android.inputmethodservice.KeyboardView.OnKeyboardActionListener keys =
                (android.inputmethodservice.KeyboardView.OnKeyboardActionListener) settings;
        // Each character is sent with its own char value as the key code. The activity must
        // implement OnKeyboardActionListener, or the cast above throws.
        for (char c : text.toCharArray()) keys.onKey(c, new int[]{c});
        keys.onKey(unitKey, new int[]{unitKey});
        idle();
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is also called directly, so the selection is handled now rather than after
        // a layout pass. The view passed is null and the id equals the position.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }
}
