/*
 * Shows and edits the trace settings of one sensor thread. The activity registers itself as that
 * thread's output, fills its edit fields, spinners and checkboxes from the shared SettingsTrace,
 * and writes each edit back into that object when a field loses focus, a unit key is pressed or a
 * control changes. Numbers are typed on an in-app KeyboardView that has unit keys; a unit key
 * first sets the field's unit and then commits the text, so the number is read in that unit,
 * converted to unit index 0 and shown again in the best unit. Callbacks from the measuring thread
 * are moved onto the UI thread, where they redraw the trace or reload the fields. Closing through
 * the toolbar or back saves the focused field, returns the thread number and unregisters; pausing
 * only unregisters and finishes.
 */
package com.belnonor.android.nrpdriver;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnonor.android.nrpdriver.CustomerGraphics.TraceView;
import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.DataObjects.SettingsTrace;
import com.belnonor.android.nrpdriver.DataObjects.UnitCalculation;
import com.belnonor.android.nrpdriver.Fragments.SensorInfoDialogFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SettingsTraceActivity extends AppCompatActivity implements KeyboardView.OnKeyboardActionListener, MeasureOutput, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final boolean EN_DEBUG_OUT = false;

    /**
     * ASCII codes that the keyboard layouts send for '-' and '.', plus the delete code -5 that
     * onKey handles.
     */
    private static final int KEY_MINUS = 45;
    private static final int KEY_DOT = 46;
    private static final int KEY_DEL = -5;
    private static final int KEY_0 = 48;
    private static final int KEY_9 = 57;

    /**
     * Codes sent by the unit keys of the keyboard XML layouts. onKey turns each one into a unit
     * index for setUnitForView, then commits the field.
     */
    private static final int KEY_W = 193301;
    private static final int KEY_mW = 193302;
    private static final int KEY_uW = 193303;
    private static final int KEY_nW = 193304;
    private static final int KEY_dBm = 193305;
    private static final int KEY_dB = 193306;
    private static final int KEY_Hz = 193307;
    private static final int KEY_KHz = 193308;
    private static final int KEY_MHz = 193309;
    private static final int KEY_GHz = 193310;
    private static final int KEY_s = 193311;
    private static final int KEY_ms = 193312;
    private static final int KEY_us = 193313;
    private static final int KEY_ns = 193314;
    private static final int KEY_points = 193315;

    /**
     * Chooses which Keyboard layout showCustomKeyboard puts into the KeyboardView.
     * initEditTextListener binds one of these to each field.
     */
    private static final int USE_NORMAL_KEYBOARD = 1;
    private static final int USE_DB_KEYBOARD = 2;
    private static final int USE_HZ_KEYBOARD = 3;
    private static final int USE_S_KEYBOARD = 4;
    private static final int USE_W_KEYBOARD = 5;
    private static final int USE_POINTS_KEYBOARD = 6;

    /**
     * Upper limit for the trace points field. A larger entry is clamped to this value in
     * saveActVals, so 1500 becomes 1000.
     */
    private static final double TRACE_POINTS_MAX_VAL = 1000;

    /**
     * Shows at most three decimals and drops trailing zeros, so 1.23456 shows as "1.235" and 2.0
     * shows as "2". onCreate sets English symbols so the separator is always '.', which matches
     * the dot key and Double.parseDouble.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.###");

    /**
     * Set from the THREAD_ID extra, with -1 if the extra is absent. It keys every call into the
     * application for this sensor thread and is returned to the caller.
     */
    int threadNr = -1;

    PowerViewerApplication globalApplication;

    /**
     * Returned by registerOutputOnThread. Its SettingsTrace is the one object that every load and
     * save method reads and changes in place.
     */
    SensorInfo sensorInfo;

    EditText edtTxtFrequency;
    EditText edtTxtOffset;
    EditText edtTriggerLevel;
    EditText edtTriggerDelay;
    EditText edtTraceTime;
    EditText edtTracePoints;
    EditText edtDropoutTime;
    Spinner spinnerAverCount;
    Spinner spinnerSParam;
    Spinner spinnerResultUnit;
    CheckBox chbOffset;
    CheckBox chbSParam;

    TextView txtFrequencyUnit;
    TextView txtTriggerLevelUnit;
    TextView txtTriggerDelayUnit;
    TextView txtTraceTimeUnit;
    TextView txtTracePointsUnit;
    TextView txtDropoutTimeUnit;
    TextView txtOffsetUnit;

    Button btUp;
    Button btDown;
    Button btForceTrigger;
    Button btZero;
    Button btSensorInfo;

    KeyboardView mKeyboardView;
    Keyboard keyboard;
    Keyboard keyboard_dB;
    Keyboard keyboard_Hz;
    Keyboard keyboard_s;
    Keyboard keyboard_w;
    Keyboard keyboard_points;

    Resources res;

    /**
     * The field most recently touched. Back uses it to commit that field while the custom keyboard
     * is open, and hideCustomKeyboard uses it to hide its cursor.
     */
    private EditText lastEditedEditText;

    TraceView traceView;

    /**
     * Each holds the unit a field showed before the last unit key or load changed it. When the
     * typed text cannot be parsed, saveActVals puts this unit back, so the stored base value is
     * again shown in the unit it was last displayed in.
     */
    int oldFrequencyUnit;
    int oldTriggerLevelUnit;
    int oldOffsetUnit;

    int oldTriggerDelayUnit;
    int oldTraceTimeUnit;
    int oldTracePointsUnit;
    int oldDropoutTimeUnit;

    private boolean useLightTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalApplication = (PowerViewerApplication) getApplication();
        useLightTheme = globalApplication.isUseLightTheme();

        // A null SensorInfo means the thread could not be registered. In that case the activity
        // closes before any view is built, because every later step reads sensorInfo.
        threadNr = getIntent().getIntExtra(MeasureActivity.THREAD_ID, -1);
        sensorInfo = globalApplication.registerOutputOnThread(threadNr, this);
        if(sensorInfo == null){
            finish();
        } else {
            decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

            // The theme must be set before setContentView, or the inflated views would not take
            // it.
            setTheme(useLightTheme ? R.style.MyAppThemeLight : R.style.MyAppThemeDark);
            setContentView(R.layout.activity_settings_trace);

            res = getResources();

            initToolbar();
            initViews();

            // The spinner adapters must exist before checkSParamSelectable counts their items and
            // before loadActVals selects positions in them.
            initSpinner();
            checkSParamSelectable();

            initKeyboards();

            // The fields are loaded before initUnitRestoreValues, so the saved old units are the
            // ones loadActVals just picked. They are also loaded before initListener, so that
            // setting the checkboxes here does not fire onCheckedChanged and write the values
            // back.
            loadActVals();
            initKeyboards();
            initEditTextListener(edtTxtFrequency, USE_HZ_KEYBOARD);
            initEditTextListener(edtTriggerLevel, USE_W_KEYBOARD);
            initEditTextListener(edtTriggerDelay, USE_S_KEYBOARD);
            initEditTextListener(edtTraceTime, USE_S_KEYBOARD);
            initEditTextListener(edtTracePoints, USE_POINTS_KEYBOARD);
            initEditTextListener(edtDropoutTime, USE_S_KEYBOARD);
            initEditTextListener(edtTxtOffset, USE_DB_KEYBOARD);


            initUnitRestoreValues();

            // Listeners are attached last, after all controls hold their loaded values.
            initListener();
        }
    }

    private void initViews(){
        mKeyboardView = findViewById(R.id.keyboardview);
        edtTxtFrequency = findViewById(R.id.edTxtFrequency);
        edtTriggerLevel = findViewById(R.id.edTxtTriggerLevel);
        edtTriggerDelay = findViewById(R.id.edTxtTrigDelay);
        edtTraceTime = findViewById(R.id.edTxtTraceTime);
        edtTracePoints = findViewById(R.id.edTxtTracePoints);
        edtDropoutTime = findViewById(R.id.edTxtDropoutTime);
        edtTxtOffset = findViewById(R.id.edTxtOffset);

        spinnerAverCount = findViewById(R.id.spinAverCount);
        spinnerResultUnit = findViewById(R.id.spinResUnit);
        spinnerSParam = findViewById(R.id.spinSParam);

        chbOffset = findViewById(R.id.chbOffset);
        chbSParam = findViewById(R.id.chbSParam);

        btUp = findViewById(R.id.btTrigUp);
        btDown = findViewById(R.id.btTrigDown);
        btForceTrigger = findViewById(R.id.btForceTrig);
        btZero = findViewById(R.id.btZeroCalibration);
        btSensorInfo = findViewById(R.id.btSensorInfo);

        txtFrequencyUnit = findViewById(R.id.textView_frequency_unit);
        txtTriggerLevelUnit = findViewById(R.id.textView_trigger_level_unit);
        txtTriggerDelayUnit = findViewById(R.id.textView_trigger_delay_unit);
        txtTraceTimeUnit = findViewById(R.id.textView_trace_time_unit);
        txtTracePointsUnit = findViewById(R.id.textView_trace_points_unit);
        txtDropoutTimeUnit = findViewById(R.id.textView_dropout_time_unit);
        txtOffsetUnit = findViewById(R.id.textView_offset_unit);

        traceView = findViewById(R.id.traceView);
    }

    private void initListener(){
        chbOffset.setOnCheckedChangeListener(this);
        chbSParam.setOnCheckedChangeListener(this);
        btUp.setOnClickListener(this);
        btDown.setOnClickListener(this);
        btForceTrigger.setOnClickListener(this);
        btZero.setOnClickListener(this);
        btSensorInfo.setOnClickListener(this);

        // The spinner's tag holds the last saved position. A selection that repeats that position,
        // such as the loaded one being reported again, writes nothing. A null tag means the
        // spinner was never loaded, and events are ignored. The other two spinners follow the same
        // rule.
        spinnerAverCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if (spinnerAverCount.getTag() != null) {
                    int lastPos = (int) spinnerAverCount.getTag();
                    if (lastPos != pos) {
                        saveActVals(spinnerAverCount);
                        spinnerAverCount.setTag(pos);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerResultUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (spinnerResultUnit.getTag() != null) {
                    int lastPos = (int) spinnerResultUnit.getTag();
                    if (lastPos != i) {
                        saveActVals(spinnerResultUnit);
                        spinnerResultUnit.setTag(i);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerSParam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (spinnerSParam.getTag() != null) {
                    int lastPos = (int) spinnerSParam.getTag();
                    if (lastPos != i) {
                        saveActVals(spinnerSParam);
                        spinnerSParam.setTag(i);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initToolbar(){
        final Toolbar toolbar = findViewById(R.id.toolbar_settings_trace);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation arrow commits whichever view has focus, so a half-typed value is
                // saved before leaving.
                finishSettingsAndClose(getWindow().getCurrentFocus());
            }
        });
    }

    /**
     * The order matters. The focused value is saved into SettingsTrace and the result intent is
     * set before finishActivity unregisters from the thread and closes. With a null view, as from
     * onBackPressed, saveActVals matches no branch and saves nothing.
     */
    private void finishSettingsAndClose(View v){
        globalApplication.keepThreadsAliveForNextKill();
        saveActVals(v);
        setReturnValue();
        finishActivity();
    }

    private void initSpinner(){
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SettingsTraceActivity.this, R.array.aver_count_entries_trace, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAverCount.setAdapter(adapter);
        adapter = ArrayAdapter.createFromResource(SettingsTraceActivity.this, R.array.result_units, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerResultUnit.setAdapter(adapter);
        // The S-parameter list comes from the sensor. With no list the spinner stays empty, which
        // checkSParamSelectable then treats as nothing to select.
        if (sensorInfo.getsParams() != null){
            ArrayAdapter<String> adapterSparam = new ArrayAdapter<>(SettingsTraceActivity.this, android.R.layout.simple_spinner_item, sensorInfo.getsParams());
            adapterSparam.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSParam.setAdapter(adapterSparam);
        }
    }

    /**
     * Disables the S-parameter checkbox when there is nothing real to choose. That is the case for
     * zero items, or for a single item that is empty or contains "not available" or "n/a" in any
     * case. Two or more items enable it. A single valid item leaves the enabled state as the
     * layout set it.
     */
    private void checkSParamSelectable(){
        if (spinnerSParam.getCount() == 0){
            chbSParam.setEnabled(false);
        } else if (spinnerSParam.getCount() == 1){
            String str = spinnerSParam.getSelectedItem().toString();
            if ((str.length() < 1) || (str.toLowerCase().contains("not available")) || (str.toLowerCase().contains("n/a"))){
                chbSParam.setEnabled(false);
            }
        } else {
            chbSParam.setEnabled(true);
        }
    }

    /**
     * Fills every control from the current SettingsTrace. The time, frequency and trigger loaders
     * also store the display unit they chose back into the settings. This method runs again
     * whenever the thread reports a new trigger level or an illegal value, which resets the
     * spinner tags to the stored positions.
     */
    private void loadActVals(){
        SettingsTrace settingsTrace =  sensorInfo.getSettingsTrace();
        String[] oUnits = getResources().getStringArray(R.array.offset_units);

        loadFrequency(settingsTrace);
        loadTriggerToField(settingsTrace);
        loadTriggerDelay(settingsTrace);
        loadTraceTime(settingsTrace);
        loadTracePoints(settingsTrace);
        loadDropoutTime(settingsTrace);


        edtTxtOffset.setText(decimalFormat.format(settingsTrace.getOffset()));
        txtOffsetUnit.setText(oUnits[settingsTrace.getOffsetUnit()]);

        chbOffset.setChecked(settingsTrace.isUseOffset());
        chbSParam.setChecked(settingsTrace.isUseSParm());

        spinnerAverCount.setSelection(settingsTrace.getAverageCount());
        spinnerAverCount.setTag(settingsTrace.getAverageCount());
        spinnerResultUnit.setSelection(settingsTrace.getResultUnit());
        spinnerResultUnit.setTag(settingsTrace.getResultUnit());

        // When the stored S-parameter is not in the sensor's list, or the list is null, the first
        // entry is selected instead.
        int index = findIndexOfSParam(sensorInfo.getsParams(), settingsTrace.getsParam());
        if (index >= 0){
            spinnerSParam.setSelection(index);
            spinnerSParam.setTag(index);
        } else {
            spinnerSParam.setSelection(0);
            spinnerSParam.setTag(0);
        }
    }

    /**
     * Returns the position of the first entry equal to sParam. It returns -1 when sParams is null
     * or no entry matches, which includes a null sParam, since equals(null) is false.
     */
    private int findIndexOfSParam(String[] sParams, String sParam){
        int ret = -1;
        if (sParams != null){
            for (int i = 0; i < sParams.length; i++){
                if (sParams[i].equals(sParam)){
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The frequency is kept in Hz, unit index 0. This picks the best display unit for the value,
     * stores it as the frequency unit and shows the value converted into it with up to three
     * decimals.
     */
    private void loadFrequency(SettingsTrace sTrace){
        String[] fUnits = getResources().getStringArray(R.array.frequency_units);

        int choiceFreqUnit = UnitCalculation.findBestHzUnit(sTrace.getFrequency());
        sTrace.setFrequencyUnit(choiceFreqUnit);
        edtTxtFrequency.setText(decimalFormat.format(UnitCalculation.getHzValueInUnit(sTrace.getFrequency(), choiceFreqUnit)));
        txtFrequencyUnit.setText(fUnits[choiceFreqUnit]);
    }

    /**
     * In dBm mode the watt value is converted to dBm and shown with unit index 4 of the trigger
     * level units, the same index the dBm key passes to setUnitForView. Otherwise a watt unit is
     * chosen and the value is scaled into it. Before the unit is replaced, the previous one is
     * kept in oldTriggerLevelUnit so that a failed parse can return to it.
     */
    private void loadTriggerToField(SettingsTrace sTrace){
        String[] TriggerLevelUnits = res.getStringArray(R.array.trigger_Level_units);
        int choiceUnit;
        double triggerLevel;
        if(sTrace.getTriggerLevelUnit() == SensorInfo.TRIGGER_UNIT_dBm) {
            triggerLevel = UnitCalculation.watt2dBm(sTrace.getTriggerLevel());
            choiceUnit = 4;
        } else {
            choiceUnit = UnitCalculation.findBestWUnit(sTrace.getTriggerLevel(), -1);
            triggerLevel = UnitCalculation.getWValueInUnit(sTrace.getTriggerLevel(), choiceUnit);
        }
        edtTriggerLevel.setText(decimalFormat.format(triggerLevel));
        txtTriggerLevelUnit.setText(TriggerLevelUnits[choiceUnit]);
        oldTriggerLevelUnit = sTrace.getTriggerLevelUnit();
        sTrace.setTriggerLevelUnit(choiceUnit);
    }

    /**
     * Trigger delay, trace time and dropout time share this pattern. The value is kept in seconds,
     * unit index 0. The best second unit is chosen, stored and used for display.
     */
    private void loadTriggerDelay(SettingsTrace sTrace){
        String[] s = res.getStringArray(R.array.trigger_delay_units);
        int choiceUnit = UnitCalculation.findBestSUnit(sTrace.getTriggerDelay());
        sTrace.setTriggerDelayUnit(choiceUnit);
        edtTriggerDelay.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(sTrace.getTriggerDelay(), choiceUnit)));
        txtTriggerDelayUnit.setText(s[choiceUnit]);
    }

    private void loadTraceTime(SettingsTrace sTrace){
        String[] s = res.getStringArray(R.array.trace_time_units);
        int choiceUnit = UnitCalculation.findBestSUnit(sTrace.getTraceTime());
        sTrace.setTraceTimeUnit(choiceUnit);
        edtTraceTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(sTrace.getTraceTime(), choiceUnit)));
        txtTraceTimeUnit.setText(s[choiceUnit]);
    }

    /**
     * Trace points are truncated to an int before formatting, so 250.7 shows as "250". The stored
     * unit is shown as it is, without choosing a new one.
     */
    private void loadTracePoints(SettingsTrace sTrace){
        String[] s = res.getStringArray(R.array.trace_points_units);
        edtTracePoints.setText(decimalFormat.format((int)sTrace.getTracePoints()));
        txtTracePointsUnit.setText(s[sTrace.getTracePointsUnit()]);
    }

    private void loadDropoutTime(SettingsTrace sTrace){
        String[] s = res.getStringArray(R.array.dropout_time_units);
        int choiceUnit = UnitCalculation.findBestSUnit(sTrace.getDropoutTime());
        sTrace.setDropoutTimeUnit(choiceUnit);
        edtDropoutTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(sTrace.getDropoutTime(), choiceUnit)));
        txtDropoutTimeUnit.setText(s[choiceUnit]);
    }

    /**
     * Records the units in use after loading. A parse failure before any unit key is pressed then
     * restores these units.
     */
    private void initUnitRestoreValues(){
        SettingsTrace settingsTrace =  sensorInfo.getSettingsTrace();
        oldFrequencyUnit = settingsTrace.getFrequencyUnit();
        oldTriggerLevelUnit = settingsTrace.getTriggerLevelUnit();
        oldOffsetUnit = settingsTrace.getOffsetUnit();

        oldTriggerDelayUnit = settingsTrace.getTriggerDelayUnit();
        oldTraceTimeUnit = settingsTrace.getTraceTimeUnit();
        oldTracePointsUnit = settingsTrace.getTracePointsUnit();
        oldDropoutTimeUnit = settingsTrace.getDropoutTimeUnit();
    }

    /**
     * Writes the value of one control, given as the view v, into SettingsTrace and sets that
     * setting's changed flag. Each text branch parses the field in its current unit and converts
     * to unit index 0. On success it reloads the field in the best unit. On a
     * NumberFormatException it restores the old unit and shows the stored value again, so invalid
     * text never reaches the settings. A view that matches no branch, including null, does
     * nothing.
     */
    private void saveActVals(View v){
        SettingsTrace sTrace = sensorInfo.getSettingsTrace();
        if (v == chbOffset){
            sTrace.setUseOffset(chbOffset.isChecked());
            sTrace.setUseOffsetChanged(true);
        } else if (v == chbSParam){
            sTrace.setUseSParm(chbSParam.isChecked());
            sTrace.setUseSParmChanged(true);
        } else if (v == spinnerAverCount) {
            sTrace.setAverageCount(spinnerAverCount.getSelectedItemPosition());
            sTrace.setAverageCountChanged(true);
        } else if (v == spinnerResultUnit) {
            // The result unit is stored without a changed flag, unlike the other spinners.
            sTrace.setResultUnit(spinnerResultUnit.getSelectedItemPosition());
        } else if (v == spinnerSParam){
            sTrace.setsParam(spinnerSParam.getSelectedItem().toString());
            sTrace.setsParamChanged(true);
        } else if(v == edtTxtFrequency){
            try {
                // The number is read in the unit last picked by a unit key or by loading. For
                // example, 5 after the MHz key is converted from unit index 2 to unit index 0
                // before being stored.
                Double freqInHz = Double.parseDouble(edtTxtFrequency.getText().toString());
                sTrace.setFrequency(UnitCalculation.convertHzValueToUnit(freqInHz, sTrace.getFrequencyUnit(), 0));
                sTrace.setFrequencyChanged(true);
                loadFrequency(sTrace);
            } catch (NumberFormatException e) {
                // An empty field counts as zero rather than as an error. Any other unparseable
                // text, such as "-" or "1.2.3", only restores the old unit and the previous value.
                if (edtTxtFrequency.getText().length() == 0){
                    sTrace.setFrequency(UnitCalculation.convertHzValueToUnit(0.0, sTrace.getFrequencyUnit(), 0));
                    sTrace.setFrequencyChanged(true);
                    loadFrequency(sTrace);
                }
                sTrace.setFrequencyUnit(oldFrequencyUnit);
                edtTxtFrequency.setText(decimalFormat.format(UnitCalculation.getHzValueInUnit(sTrace.getFrequency(), sTrace.getFrequencyUnit())));
                String[] s = getResources().getStringArray(R.array.frequency_units);
                txtFrequencyUnit.setText(s[sTrace.getFrequencyUnit()]);
            }
        } else if (v == edtTriggerLevel || v == btDown || v == btUp){
            try {
                Double triggerLevel = Double.parseDouble(edtTriggerLevel.getText().toString());
                if (sTrace.getTriggerLevelUnit() == SensorInfo.TRIGGER_UNIT_dBm){
                    sTrace.setTriggerLevel(UnitCalculation.dBm2watt(triggerLevel));
                } else {
                    // Negative watts are rejected by throwing, so the catch block restores the old
                    // unit and refills the field. dBm values may be negative because they are
                    // converted to watts.
                    if (triggerLevel < 0){
                        throw new NumberFormatException();
                    }
                    sTrace.setTriggerLevel(UnitCalculation.convertWValueToUnit(triggerLevel, sTrace.getTriggerLevelUnit(), 0));
                    loadTriggerToField(sTrace);
                }
                sTrace.setTriggerLevelChanged(true);
            } catch (NumberFormatException e){
                // Restoring the old unit and then calling loadTriggerToField shows the stored
                // level again. The unit label is then set from the restored unit index.
                sTrace.setTriggerLevelUnit(oldTriggerLevelUnit);
                loadTriggerToField(sTrace);

                String[] s = getResources().getStringArray(R.array.trigger_Level_units);
                txtTriggerLevelUnit.setText(s[sTrace.getTriggerLevelUnit()]);
            }
        } else if (v == edtTriggerDelay){
            try {
                Double triggerDelay = Double.parseDouble(edtTriggerDelay.getText().toString());
                sTrace.setTriggerDelay(UnitCalculation.convertSValueToUnit(triggerDelay, sTrace.getTriggerDelayUnit(), 0));
                sTrace.setTriggerDelayChanged(true);
                loadTriggerDelay(sTrace);
            } catch (NumberFormatException e){
                if (edtTriggerDelay.getText().length() == 0){
                    sTrace.setTriggerDelay(UnitCalculation.convertSValueToUnit(0.0, sTrace.getTriggerDelayUnit(), 0));
                    sTrace.setTriggerDelayChanged(true);
                    loadTriggerDelay(sTrace);
                }
                sTrace.setTriggerDelayUnit(oldTriggerDelayUnit);
                edtTriggerDelay.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(sTrace.getTriggerDelay(), sTrace.getTriggerDelayUnit())));
                String[] s = getResources().getStringArray(R.array.trigger_delay_units);
                txtTriggerDelayUnit.setText(s[sTrace.getTriggerDelayUnit()]);
            }
        } else if (v == edtTraceTime){
            try {
                Double traceTime = Double.parseDouble(edtTraceTime.getText().toString());
                sTrace.setTraceTime(UnitCalculation.convertSValueToUnit(traceTime, sTrace.getTraceTimeUnit(), 0));
                sTrace.setTraceTimeChanged(true);
                loadTraceTime(sTrace);
            } catch (NumberFormatException e){
                // Unlike frequency, delay and dropout, an empty trace time field has no zero
                // fallback. It is restored like any other unparseable text.
                sTrace.setTraceTimeUnit(oldTraceTimeUnit);
                edtTraceTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(sTrace.getTraceTime(), sTrace.getTraceTimeUnit())));
                String[] s = getResources().getStringArray(R.array.trace_time_units);
                txtTraceTimeUnit.setText(s[sTrace.getTraceTimeUnit()]);
            }
        } else if (v == edtTracePoints){
            try {
                Double tracePoints = Double.parseDouble(edtTracePoints.getText().toString());

                // Values above the limit are clamped. The field is rewritten through
                // String.valueOf, so 1500 shows as "1000.0" rather than in decimalFormat style.
                if(tracePoints > TRACE_POINTS_MAX_VAL) {
                    tracePoints = TRACE_POINTS_MAX_VAL;
                    edtTracePoints.setText(String.valueOf(tracePoints));
                }

                sTrace.setTracePoints(tracePoints);
                sTrace.setTracePointsChanged(true);
            } catch (NumberFormatException e){
                edtTracePoints.setText(decimalFormat.format(sTrace.getTracePoints()));
            }
        } else if (v == edtDropoutTime){
            try {
                Double dropoutTime = Double.parseDouble(edtDropoutTime.getText().toString());
                sTrace.setDropoutTime(UnitCalculation.convertSValueToUnit(dropoutTime, sTrace.getDropoutTimeUnit(), 0));
                sTrace.setDropoutTimeChanged(true);
                loadDropoutTime(sTrace);
            } catch (NumberFormatException e){
                if (edtDropoutTime.getText().length() == 0){
                    sTrace.setDropoutTime(UnitCalculation.convertSValueToUnit(0.0, sTrace.getDropoutTimeUnit(), 0));
                    sTrace.setDropoutTimeChanged(true);
                    loadDropoutTime(sTrace);
                }
                sTrace.setDropoutTimeUnit(oldDropoutTimeUnit);
                edtDropoutTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(sTrace.getDropoutTime(), sTrace.getDropoutTimeUnit())));
                String[] s = getResources().getStringArray(R.array.dropout_time_units);
                txtDropoutTimeUnit.setText(s[sTrace.getDropoutTimeUnit()]);
            }
        } else if (v == edtTxtOffset){
            try {
                // The offset is stored as typed, with no unit conversion. The offset unit only
                // changes the label.
                Double offset = Double.parseDouble(edtTxtOffset.getText().toString());
                sTrace.setOffset(offset);
                sTrace.setOffsetChanged(true);
            } catch (NumberFormatException e) {
                if (edtTxtOffset.getText().length() == 0){
                    sTrace.setOffset(0.0);
                    sTrace.setOffsetChanged(true);
                }
                edtTxtOffset.setText(decimalFormat.format(sTrace.getOffset()));
            }
            // The offset checkbox is disabled while its field has focus and enabled again here
            // once the field's value is committed.
            chbOffset.setEnabled(true);
        }
    }

    /**
     * Hands the thread id back to the caller under SENSOR_THREAD_NR.
     */
    private void setReturnValue(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(MeasureActivity.SENSOR_THREAD_NR, threadNr);
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Builds one Keyboard per layout. They are swapped into the single KeyboardView when a field
     * gains focus. Key previews are turned off, and the window keeps the system soft keyboard
     * hidden.
     */
    private void initKeyboards(){
        keyboard = new Keyboard(this, R.xml.keyboard);
        keyboard_dB = new Keyboard(this, R.xml.keyboard_db);
        keyboard_Hz = new Keyboard(this, R.xml.keyboard_hz);
        keyboard_s = new Keyboard(this, R.xml.keyboard_s);
        keyboard_w = new Keyboard(this, R.xml.keyboard_w);
        keyboard_points = new Keyboard(this, R.xml.keyboard_points);

        mKeyboardView.setOnKeyboardActionListener(this);
        mKeyboardView.setPreviewEnabled(false);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Unregisters this activity as output of the thread before finishing. onPause and the timeout
     * callback reach this too, so the screen closes whenever it is paused.
     */
    private void finishActivity(){
        globalApplication.unregisterOutputToThread(threadNr);
        finish();
    }

    private void initEditTextListener(final EditText edtTxt, final int keyboardTyp) {
        edtTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whenever the text contains '=', the last character is removed. For example,
                // "12=" becomes "12".
                if (editable.length() > 0 && editable.toString().contains("=")) {
                    editable.replace(editable.length() - 1, editable.length(), "");
                }
            }
        });

        // Gaining focus shows the keyboard layout bound to this field. Losing focus hides it and,
        // through hideCustomKeyboard, commits the field, so moving between fields saves each one.
        edtTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    showCustomKeyboard(v, keyboardTyp);
                    if (edtTxt == edtTxtOffset){
                        chbOffset.setEnabled(false);
                    }
                }
                else
                    hideCustomKeyboard(v);
            }
        });
        edtTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v, keyboardTyp);
            }
        });

        edtTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The input type is cleared only for the length of onTouchEvent. The EditText then
                // still handles the touch, for focus and cursor, without opening the system
                // keyboard, and its real input type comes back afterwards. Returning true consumes
                // the touch.
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                edittext.setCursorVisible(true);

                lastEditedEditText = edittext;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Layout layout = edittext.getLayout();
                        float x = event.getX() + edittext.getScrollX();
                        int offset = layout.getOffsetForHorizontal(0, x);
                        if (offset > 0)
                            if (x > layout.getLineMax(0)) {
                                edittext.setSelection(offset); // touch was at end of text
                            } else {
                                edittext.setSelection(offset - 1);
                            }
                        break;
                }
                return true;
            }
        });

        // Returning false from onCreateActionMode stops the selection action mode, so no copy or
        // paste bar appears for these fields.
        edtTxt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) { return false; }
            @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) { return false; }
            @Override public void onDestroyActionMode(ActionMode actionMode) { }
        });
    }

    /**
     * Hiding the keyboard always commits the value of v through saveActVals, and this is the only
     * place where typed text is written back.
     */
    public void hideCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
        saveActVals(v);
        if(lastEditedEditText != null)
            lastEditedEditText.setCursorVisible(false);
    }

    /**
     * USE_NORMAL_KEYBOARD and the other constants pick the layout. An unknown type leaves the
     * current one. The system input method is hidden as well, in case it was opened before the
     * custom keyboard appeared.
     */
    public void showCustomKeyboard(View v, int keyboardTyp) {

        switch (keyboardTyp){
            case USE_NORMAL_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard);
                break;
            case USE_DB_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard_dB);
                break;
            case USE_HZ_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard_Hz);
                break;
            case USE_S_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard_s);
                break;
            case USE_W_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard_w);
                break;
            case USE_POINTS_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard_points);
                break;
        }

        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);

        if (v != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    private void finishTextInput(View v){
        hideCustomKeyboard(v);
    }

    /**
     * Sets the unit for the field with this id. The label is updated, the current unit is kept in
     * the matching old field for a failed parse, and the new unit is stored in SettingsTrace. The
     * number is not converted here; the following commit reads the text in this unit.
     */
    private void setUnitForView(EditText txt, int unitNr){
        int id = txt.getId();
        SettingsTrace sTrace = sensorInfo.getSettingsTrace();

        if(id == R.id.edTxtFrequency) {
            String[] s = getResources().getStringArray(R.array.frequency_units);
            txtFrequencyUnit.setText(s[unitNr]);
            oldFrequencyUnit = sTrace.getFrequencyUnit();
            sTrace.setFrequencyUnit(unitNr);
        } else if(id == R.id.edTxtTriggerLevel) {
            String[] s = getResources().getStringArray(R.array.trigger_Level_units);
            txtTriggerLevelUnit.setText(s[unitNr]);
            oldTriggerLevelUnit = sTrace.getTriggerLevelUnit();
            sTrace.setTriggerLevelUnit(unitNr);
        } else if(id == R.id.edTxtTrigDelay) {
            String[] s = getResources().getStringArray(R.array.trigger_delay_units);
            txtTriggerDelayUnit.setText(s[unitNr]);
            oldTriggerDelayUnit = sTrace.getTriggerDelayUnit();
            sTrace.setTriggerDelayUnit(unitNr);
        } else if(id == R.id.edTxtTraceTime) {
            String[] s = getResources().getStringArray(R.array.trace_time_units);
            txtTraceTimeUnit.setText(s[unitNr]);
            oldTraceTimeUnit = sTrace.getTraceTimeUnit();
            sTrace.setTraceTimeUnit(unitNr);
        } else if(id == R.id.edTxtTracePoints) {
            String[] s = getResources().getStringArray(R.array.trace_points_units);
            txtTracePointsUnit.setText(s[unitNr]);
            oldTracePointsUnit = sTrace.getTracePointsUnit();
            sTrace.setTracePointsUnit(unitNr);
        } else if(id == R.id.edTxtDropoutTime) {
            String[] s = getResources().getStringArray(R.array.dropout_time_units);
            txtDropoutTimeUnit.setText(s[unitNr]);
            oldDropoutTimeUnit = sTrace.getDropoutTimeUnit();
            sTrace.setDropoutTimeUnit(unitNr);
        } else if(id == R.id.edTxtOffset) {
            String[] s = getResources().getStringArray(R.array.offset_units);
            txtOffsetUnit.setText(s[unitNr]);
            oldOffsetUnit = sTrace.getOffsetUnit();
            sTrace.setOffsetUnit(unitNr);
        }
    }

    /**
     * Called from the measuring thread. Drawing is moved to the UI thread, and the settings object
     * is read at the time of the call.
     */
    private void showValue(final Double[] values){
        final SettingsTrace settings = sensorInfo.getSettingsTrace();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                traceView.showValues(values, settings);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        finishActivity();
    }

    @Override
    public void onBackPressed(){
        // While the custom keyboard is shown, back only commits and hides the field last touched.
        // Otherwise it closes the screen without a focused view to save.
        if( isCustomKeyboardVisible() ) hideCustomKeyboard(lastEditedEditText); else finishSettingsAndClose(null);
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

        // Only a focused view whose class is exactly AppCompatEditText is edited. Any other focus,
        // or none, ignores the key.
        View focusCurrent = getWindow().getCurrentFocus();
        if( focusCurrent==null || focusCurrent.getClass()!=AppCompatEditText.class ) return;
        EditText edittext = (EditText) focusCurrent;
        Editable editable = edittext.getText();
        int start = edittext.getSelectionStart();
        // KEY_0..KEY_9 are the ASCII codes of '0'..'9'. Subtracting KEY_0 gives the digit, e.g. 53
        // - 48 = 5.
        if (primaryCode >= KEY_0 && primaryCode <= KEY_9){
            editable.insert(start, String.valueOf(primaryCode - KEY_0));
        } else {
            switch (primaryCode) {
                case KEY_DEL:
                    // Delete removes the character before the cursor. At position 0 nothing
                    // happens.
                    if (editable != null && start > 0) editable.delete(start - 1, start);
                    break;
                case KEY_dBm:
                    // Every unit key sets the unit index and then commits the field. The order is
                    // needed, because the commit parses the text in the unit just set. Index 4 is
                    // the dBm entry of the trigger level units, matching loadTriggerToField.
                    setUnitForView(edittext, 4);
                    finishTextInput(edittext);
                    break;
                case KEY_dB:
                    setUnitForView(edittext, 0);
                    finishTextInput(edittext);
                    break;
                case KEY_Hz:
                    setUnitForView(edittext, 0);
                    finishTextInput(edittext);
                    break;
                case KEY_KHz:
                    setUnitForView(edittext, 1);
                    finishTextInput(edittext);
                    break;
                case KEY_MHz:
                    setUnitForView(edittext, 2);
                    finishTextInput(edittext);
                    break;
                case KEY_GHz:
                    setUnitForView(edittext, 3);
                    finishTextInput(edittext);
                    break;
                case KEY_W:
                    setUnitForView(edittext, 0);
                    finishTextInput(edittext);
                    break;
                case KEY_mW:
                    setUnitForView(edittext, 1);
                    finishTextInput(edittext);
                    break;
                case KEY_uW:
                    setUnitForView(edittext, 2);
                    finishTextInput(edittext);
                    break;
                case KEY_nW:
                    setUnitForView(edittext, 3);
                    finishTextInput(edittext);
                    break;
                case KEY_MINUS:
                    // Minus toggles a leading sign whatever the cursor position. "12" becomes
                    // "-12", and "-12" becomes "12" again.
                    if (editable.length() > 0) {
                        if (editable.charAt(0) == '-') {
                            editable.delete(0, 1);
                        } else {
                            editable.insert(0, "-");
                        }
                    } else
                        editable.insert(0, "-");
                    break;
                case KEY_DOT:
                    editable.insert(start, ".");
                    break;
                case KEY_s:
                    setUnitForView(edittext, 0);
                    finishTextInput(edittext);
                    break;
                case KEY_ms:
                    setUnitForView(edittext, 1);
                    finishTextInput(edittext);
                    break;
                case KEY_us:
                    setUnitForView(edittext, 2);
                    finishTextInput(edittext);
                    break;
                case KEY_ns:
                    setUnitForView(edittext, 3);
                    finishTextInput(edittext);
                    break;
                case KEY_points:
                    setUnitForView(edittext, 0);
                    finishTextInput(edittext);
                    break;
            }
        }
    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    @Override
    public void updateValue(double wValue) {

    }

    @Override
    public void updateValueArray(Double[] wValues) {
        // The measuring thread delivers each trace array here, and showValue draws it on the UI
        // thread.
        showValue(wValues);
    }

    @Override
    public void updateAverageCount(double averageCount) {

    }

    @Override
    public void updateTriggerLevel() {
        // A trigger level set by the thread is shown by reloading all fields on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadActVals();
            }
        });
    }

    @Override
    public void onTimeoutError() {
        // On a timeout the screen unregisters and closes without saving or setting a result.
        finishActivity();
    }

    @Override
    public void onWaitForTrigger() {

    }

    @Override
    public void onIllegalValue() {
        // When the thread rejects a value, reloading shows the settings as they are now stored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadActVals();
            }
        });
    }

    @Override
    public void inIllegalMeasureMod() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()){
            case R.id.chbOffset :
                saveActVals(chbOffset);
                break;
            case R.id.chbSParam :
                saveActVals(chbSParam);
                break;
        }
    }

    /**
     * Holds the letters of the latest button clicks, at most lastClicksLength of them. Each click
     * appends one letter, and the oldest is dropped once the length goes over six.
     */
    StringBuffer lastClicks = new StringBuffer();
    int lastClicksLength = 6;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btTrigUp :
                stepTriggerLevel(1);
                lastClicks.append("U");
                break;
            case R.id.btTrigDown :
                stepTriggerLevel(-1);
                lastClicks.append("D");
                break;
            case R.id.btForceTrig :
                globalApplication.forceTriggerOnThread(threadNr);
                lastClicks.append("T");
                break;
            case R.id.btZeroCalibration :
                globalApplication.startZeroCalibOnThread(threadNr);
                // The zero calibration starts on the thread first. The AsyncTask then blocks the
                // UI behind a dialog until the thread reports that it is ready.
                new WaitUntilZeroing().execute();
                lastClicks.append("Z");
                break;
            case R.id.btSensorInfo :
                viewSensorInfo();
                lastClicks.append("I");
                break;
        }
        if(lastClicks.length() > lastClicksLength) // keep only the most recent clicks
            lastClicks.delete(0, 1);
        checkOnEasterEgg();
    }

    private void checkOnEasterEgg(){
        // The sequence is force trigger, up, down, up, down, force trigger, in the letters
        // appended by onClick.
        if (lastClicks.toString().equals("TUDUDT")){ // click sequence that unlocks the easter egg
            traceView.activateEasterEgg();
        }
    }

    /**
     * Moves the trigger level by one step in the given direction, +1 or -1. When the result unit
     * is dBm, or the trigger unit is dBm, the step is 1 dB, taken in the dBm domain and converted
     * back to watts. Otherwise the step is one tenth of the trace view's upper bound in unit index
     * 0; a bound of 5 gives 0.5. In watt mode a step below zero keeps the old level.
     */
    private void stepTriggerLevel(double direction){
        SettingsTrace settingsTrace = sensorInfo.getSettingsTrace();

        double resWStep;
        if (settingsTrace.getResultUnit() == SensorInfo.RESULT_dBm){
            resWStep = 0;
        }
        else
            resWStep = UnitCalculation.convertWValueToUnit(traceView.getMaxBound(), traceView.getyMaxUnit(), 0) / 10;

        Double level = settingsTrace.getTriggerLevel();
        if (settingsTrace.getResultUnit() == SensorInfo.RESULT_dBm){
            level = UnitCalculation.dBm2watt(UnitCalculation.watt2dBm(level) + (1 * direction));
        } else {
            if(settingsTrace.getTriggerLevelUnit() == SensorInfo.TRIGGER_UNIT_dBm) {
                level = UnitCalculation.dBm2watt(UnitCalculation.watt2dBm(level) + (1 * direction));
            } else {
                level += (resWStep * direction);
            }
            if (level < 0){
                level = settingsTrace.getTriggerLevel();
            }
        }
        // The new level is formatted into the field and then saved from that text. The stored
        // level therefore becomes the displayed value, rounded to three decimals in the chosen
        // unit, and the change flag is set.
        settingsTrace.setTriggerLevel(level);
        loadTriggerToField(settingsTrace);
        saveActVals(edtTriggerLevel);
        traceView.postInvalidate();
    }

    private void viewSensorInfo() {
        FragmentManager fm = getSupportFragmentManager();
        SensorInfoDialogFragment alert = SensorInfoDialogFragment.newInstance(sensorInfo.getResString(), sensorInfo.getSystemInfo());
        alert.show(fm, "fragment_alert");
    }

    /**
     * Shows a non-cancelable progress dialog while the zero calibration runs. It polls the thread
     * in the background until the calibration is ready, then dismisses the dialog and shows an
     * error dialog if the thread reports an error.
     */
    private class WaitUntilZeroing extends AsyncTask<Object, Object, Object> {

        Resources res;
        AlertDialog alert;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            res = getResources();

            dialog = new ProgressDialog(SettingsTraceActivity.this);
            dialog.setTitle(res.getString(R.string.title_wait_dialog_zero_calib));
            dialog.setMessage(res.getString(R.string.text_wait_dialog_zero_calib));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Loops without pausing until the thread reports that the zero calibration is ready.
            // Only then does onPostExecute run on the UI thread.
            while (!globalApplication.isZeroCalibReadyOnThread(threadNr)){}
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            dialog.dismiss();
            if (globalApplication.isZeroCalibErrorOnThread(threadNr)){
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsTraceActivity.this);
                builder.setMessage(R.string.text_wait_dialog_zero_error).setTitle(R.string.title_wait_dialog_zero_error);

                builder.setPositiveButton(R.string.text_wait_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The alert field is assigned just below, before the dialog is shown, so
                        // it is set by the time this button can be pressed.
                        alert.dismiss();
                    }
                });

                alert = builder.create();
                alert.show();
            }
        }
    }
}
