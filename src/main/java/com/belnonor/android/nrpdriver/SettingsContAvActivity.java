/*
 * Edits the continuous-average settings of one sensor's measurement thread and shows that thread's
 * live reading. The activity registers itself as the thread's output in onCreate and closes at
 * once if no sensor comes back. loadActVals copies the SettingsContAv object into the views, with
 * frequency and aperture time shown in an automatically chosen unit. saveActVals writes one view
 * back whenever a field loses focus, a unit key is pressed, a checkbox toggles or a spinner
 * selection changes, and each write also raises that setting's changed flag. A custom KeyboardView
 * takes the place of the system keyboard, and measurement callbacks are moved onto the UI thread
 * before they touch views.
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

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.DataObjects.SettingsContAv;
import com.belnonor.android.nrpdriver.DataObjects.UnitCalculation;
import com.belnonor.android.nrpdriver.Fragments.SensorInfoDialogFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Activity which allows the user to change sensor-specific settings.
 */
public class SettingsContAvActivity extends AppCompatActivity implements KeyboardView.OnKeyboardActionListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, MeasureOutput{


    /**
     * Codes onKey matches against the primary code of a pressed custom key; they only need to
     * differ from each other and from the character codes used for digits, dot and minus.
     */
    private static final int KEY_W = 193301;
    private static final int KEY_mW = 193302;
    private static final int KEY_uW = 193303;
    private static final int KEY_nW = 193304;
    private static final int KEY_dBm = 193305;
    private static final int KEY_dB = 193306;
    /**
     * Selectors passed to initEditTextListener and switched on in showCustomKeyboard to choose
     * which Keyboard goes on mKeyboardView.
     */
    private static final int USE_NORMAL_KEYBOARD = 1;
    private static final int USE_DB_KEYBOARD = 2;
    private static final int USE_HZ_KEYBOARD = 3;
    private static final int USE_S_KEYBOARD = 4;
    private static final int USE_W_KEYBOARD = 5;
    private static final int USE_PERCENT_KEYBOARD = 6;
    /**
     * KEY_MINUS and KEY_DOT are the character codes of '-' and '.', and KEY_DEL is -5, the value
     * of Keyboard.KEYCODE_DELETE.
     */
    private static final int KEY_MINUS = 45;
    private static final int KEY_DEL = -5;

    /**
     * Key codes of the unit keys of the custom keyboards
     */
    private static final int KEY_Hz = 193307;
    private static final int KEY_KHz = 193308;
    private static final int KEY_MHz = 193309;
    private static final int KEY_GHz = 193310;

    /**
     * Time unit keys; onKey maps s, ms, us and ns to unit indices 0 to 3 of the aper_time_units
     * array.
     */
    private static final int KEY_s = 193311;
    private static final int KEY_ms = 193312;
    private static final int KEY_us = 193313;
    private static final int KEY_ns = 193314;

    /**
     * Percent key; onKey treats it as unit index 0, which only closes the keyboard and saves the
     * duty-cycle field.
     */
    private static final int KEY_percent = 193315;

    private static final int KEY_DOT = 46;

    /**
     * Digit keys send their character code, '0' = 48 through '9' = 57. onKey subtracts KEY_0, so
     * code 55 inserts "7".
     */
    private static final int KEY_0 = 48;
    private static final int KEY_9 = 57;
    /**
     * Reference to the Applications
     */
    PowerViewerApplication globalApplication;
    /**
     * Reference to the Sensor for this activity
     */
    SensorInfo sensorInfo;
    /**
     * Set to the Number of the Thread which is used
     */
    int threadNr = -1;
    /**
     * True, if the light theme is used, false, if dark theme
     */
    private boolean useLightTheme;
    /**
     * Reference to the UI Elements
     */
    CheckBox chbDutyCycle;
    CheckBox chbOffset;
    CheckBox chbSParam;

    /**
     * The zero-calibration button starts calibration on the thread and blocks the screen with a
     * progress dialog until the thread reports it is ready.
     */
    Button btSensorInfo;
    Button btZeroCalibration;

    /**
     * Numeric input fields; onCreate gives each one a keyboard type: Hz for frequency, s for
     * aperture time, percent for duty cycle and dB for offset.
     */
    EditText edtTxtFrequency;
    EditText edtTxtAperTime;
    EditText edtDutyCycle;
    EditText edtTxtOffset;

    /**
     * Unit labels take their text from a unit string array, indexed by the unit index stored in
     * the settings; txtValue and txtValueUnit show the live measurement.
     */
    TextView txtFrequencyUnit;
    TextView txtAperTimeUnit;
    TextView txtDutyCycleUnit;
    TextView txtOffsetUnit;
    TextView txtValue;
    TextView txtValueUnit;

    /**
     * The average-count and result-unit spinners store their selected position as the setting
     * value, while the S-parameter spinner stores the text of its selected item.
     */
    Spinner spinnerAverCount;
    Spinner spinnerResultUnit;
    Spinner spinnerSParam;
    KeyboardView mKeyboardView;
    /**
     * Custom Keyboards
     */
    Keyboard keyboard;
    /**
     * One keyboard per unit family, built in initKeyboards and swapped onto mKeyboardView by
     * showCustomKeyboard.
     */
    Keyboard keyboard_w;
    Keyboard keyboard_dBm;
    Keyboard keyboard_Hz;
    Keyboard keyboard_s;
    Keyboard keyboard_percent;
    /**
     * This variable saves the last Edittext which was in Focus
     */
    private EditText lastEditedEditText;
    /**
     * Temp variables, which hold the previous unit of the respective field
     */
    int oldFrequencyUnit;
    /**
     * setUnitForView copies the current unit in here before it applies a new one, so a failed
     * parse in saveActVals can put back the unit that was in use before the unit key was pressed.
     */
    int oldAperTimeUnit;
    int oldOffsetUnit;
    /**
     * The last unit used to show the measured value in Watt, -1 if none
     */
    private int old_unit = -1;
    /**
     * Reference to the Ressources
     */
    Resources res;
    /**
     * Shows at most three decimals and drops trailing zeros, so 1.23456 becomes "1.235" and 2.5000
     * becomes "2.5"; onCreate sets English symbols so that Double.parseDouble can read the text
     * back.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.###");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalApplication = (PowerViewerApplication) getApplication();
        useLightTheme = globalApplication.isUseLightTheme();
        // A missing THREAD_ID extra gives -1; that number is passed to every application call, and
        // a null sensor means the thread gave no sensor to show.
        threadNr = getIntent().getIntExtra(MeasureActivity.THREAD_ID, -1);
        sensorInfo = globalApplication.registerOutputOnThread(threadNr, this);
        if (sensorInfo == null) {
            finish();
        } else {
            // English symbols keep '.' as the decimal separator on every device locale, matching
            // the keyboard's dot key and Double.parseDouble.
            decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

            // The theme must be set before setContentView so the layout inflates with it.
            setTheme(useLightTheme ? R.style.MyAppThemeLight : R.style.MyAppThemeDark);
            setContentView(R.layout.activity_settings_cont_av);

            res = getResources();
            initViews();
            initToolbar();
            // Order matters: adapters are filled before checkSParamSelectable counts items and
            // before loadActVals selects positions, and the checkbox listeners are attached only
            // later in initListener, so setChecked during loading does not call saveActVals.
            initSpinner();
            checkSParamSelectable();
            loadActVals();
            initKeyboards();
            initEditTextListener(edtTxtFrequency, USE_HZ_KEYBOARD);
            initEditTextListener(edtTxtAperTime, USE_S_KEYBOARD);
            initEditTextListener(edtDutyCycle, USE_PERCENT_KEYBOARD);
            initEditTextListener(edtTxtOffset, USE_DB_KEYBOARD);

            // Run after loadActVals because loadFrequency and loadApertureTime rewrite the
            // frequency and aperture units in the settings.
            initUnitRestoreValues();
            initListener();
        }
    }

    private void initViews(){
        spinnerAverCount = findViewById(R.id.spinAverCount);
        spinnerResultUnit = findViewById(R.id.spinResUnit);
        spinnerSParam = findViewById(R.id.spinSParam);

        // Keyboard view
        mKeyboardView = findViewById(R.id.keyboardview);

        edtTxtFrequency = findViewById(R.id.edTxtFrequency);
        edtTxtAperTime = findViewById(R.id.edTxtAperTime);
        edtDutyCycle = findViewById(R.id.edTxtDutyCycle);
        edtTxtOffset = findViewById(R.id.edTxtOffset);

        txtFrequencyUnit = findViewById(R.id.textView_frequency_unit);
        txtAperTimeUnit = findViewById(R.id.textView_aper_time_unit);
        txtDutyCycleUnit = findViewById(R.id.textView_dutyCycle_unit);
        txtOffsetUnit = findViewById(R.id.textView_offset_unit);
        txtValue = findViewById(R.id.txtValue);
        txtValueUnit = findViewById(R.id.txtValueUnit);

        chbDutyCycle = findViewById(R.id.chbDutyCycle);
        chbOffset = findViewById(R.id.chbOffset);
        chbSParam = findViewById(R.id.chbSParam);

        btSensorInfo = findViewById(R.id.btSensorInfo);
        btZeroCalibration = findViewById(R.id.btZeroCalibration);
    }

    /**
     * The toolbar's Up arrow saves the view that currently has focus, then closes the activity the
     * same way the back key does.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_settings_contav);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSettingsAndClose(getWindow().getCurrentFocus());
            }
        });
    }

    /**
     * called, when settings are sucessfully finished. Saves values and sends result back to mainActivity
     * @param v last view which is needed to be saved (ex. spinnerView)
     */
    private void finishSettingsAndClose(View v) {
        // On this path v is either null (back press) or the view that has the focus when Up is
        // tapped, so a field still being edited is stored here.
        globalApplication.keepThreadsAliveForNextKill();
        saveActVals(v);
        // The caller receives the thread number under SENSOR_THREAD_NR with RESULT_OK, so it can
        // tell which thread's settings were edited.
        setReturnValue();
        // Unregisters from the thread before finishing.
        finishActivity();
    }

    /**
     * Set the resources to the spinner
     */
    private void initSpinner() {
        // The average-count position is used directly as the stored value, so the order of this
        // array must match the settings' index.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.aver_count_entries_contav, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAverCount.setAdapter(adapter);
        // A result-unit position is compared with SensorInfo.RESULT_W in showValue; every other
        // position shows dBm.
        adapter = ArrayAdapter.createFromResource(this, R.array.result_units, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerResultUnit.setAdapter(adapter);
        // The S-parameter spinner gets an adapter only when the sensor reports parameters;
        // otherwise its count stays 0 and checkSParamSelectable disables the checkbox.
        if (sensorInfo.getsParams() != null) {
            ArrayAdapter<String> adapterSparam = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sensorInfo.getsParams());
            adapterSparam.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSParam.setAdapter(adapterSparam);
        }
    }

    /**
     * This method checks, if there are S-Parameter selectable
     */
    private void checkSParamSelectable() {
        // Zero items disables the checkbox. One item disables it when its text is empty or
        // contains "not available" or "n/a" in any case, so "N/A" lowercases to "n/a" and disables
        // it; otherwise the layout's state is kept. Two or more items enable it.
        if(spinnerSParam.getCount()==0){
            chbSParam.setEnabled(false);
        } else if(spinnerSParam.getCount() == 1){
            String str = spinnerSParam.getSelectedItem().toString();
            if(str.length()<1 || str.toLowerCase().contains("not available") || str.toLowerCase().contains("n/a")){
                chbSParam.setEnabled(false);
            }
        } else{
            chbSParam.setEnabled(true);
        }
    }

    private void initKeyboards() {
        keyboard = new Keyboard(this, R.xml.keyboard);
        keyboard_dBm = new Keyboard(this, R.xml.keyboard_db);
        keyboard_Hz = new Keyboard(this, R.xml.keyboard_hz);
        keyboard_s = new Keyboard(this, R.xml.keyboard_s);
        keyboard_w = new Keyboard(this, R.xml.keyboard_w);
        keyboard_percent = new Keyboard(this, R.xml.keyboard_percent);
        // Attach the listener to the keyboard view
        mKeyboardView.setOnKeyboardActionListener(this);
        mKeyboardView.setPreviewEnabled(false);

        // Disable default soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initUnitRestoreValues() {
        final SettingsContAv settings = sensorInfo.getSettingsContAv();

        oldFrequencyUnit = settings.getFrequencyUnit();
        oldAperTimeUnit = settings.getApertureTimeUnit();
        oldOffsetUnit = settings.getOffsetUnit();
    }

    private void initListener() {
        btSensorInfo.setOnClickListener(this);
        chbDutyCycle.setOnCheckedChangeListener(this);
        chbOffset.setOnCheckedChangeListener(this);
        chbSParam.setOnCheckedChangeListener(this);
        btZeroCalibration.setOnClickListener(this);
        // Each selection is written through saveActVals immediately, keyed on the spinner instance
        // so that only its branch runs.
        spinnerAverCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                saveActVals(spinnerAverCount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerResultUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                saveActVals(spinnerResultUnit);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerSParam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                saveActVals(spinnerSParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * This Method handles all EditText interactions
     * @param edtTxt Reference to the EditText
     * @param keyboardTyp Keytype
     */
    private void initEditTextListener(EditText edtTxt, final int keyboardTyp) {
        // When the text contains '=', the watcher removes the last character; for "12=" that is
        // the '=', leaving "12".
        edtTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0 && editable.toString().contains("=")) {
                    editable.replace(editable.length() - 1, editable.length(), "");
                }
            }
        });
        // Gaining focus opens the matching custom keyboard, and losing focus closes it; closing
        // goes through hideCustomKeyboard, which also saves this field.
        edtTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v, keyboardTyp);
                } else {
                    hideCustomKeyboard(v);
                }
            }
        });
        // A click on a field that already has focus fires no focus change, so this reopens the
        // keyboard after it was hidden.
        edtTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v,keyboardTyp);
            }
        });
        // The input type is set to TYPE_NULL around the default touch handling so the EditText
        // does not open the system keyboard, then it is restored; returning true consumes the
        // event.
        edtTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final EditText edittext = (EditText) v;
                final int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                edittext.setCursorVisible(true);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // On a press, the cursor is placed from the touch x on the first line. For
                        // "123", a touch past the end gives offset 3, which is beyond lineMax, so
                        // the cursor goes to 3; a touch inside the text puts it at offset-1. An
                        // offset of 0 keeps whatever selection onTouchEvent set.
                        Layout layout = edittext.getLayout();
                        float x = event.getX() + edittext.getScrollX();
                        int offset = layout.getOffsetForHorizontal(0, x);
                        if (offset > 0) {
                            // Touch to the right of text
                            if (x > layout.getLineMax(0)) {
                                edittext.setSelection(offset); //Cursor at end of line

                                // Touch to the left of text
                            } else {
                                edittext.setSelection(offset - 1); //Cursor at start of word
                            }
                        }
                        break;
                }
                // Remembered so that the back key can hide the keyboard for this field and
                // hideCustomKeyboard can hide its cursor.
                lastEditedEditText = edittext;
                return true;
            }
        });
        // Returning false from onCreateActionMode stops the copy/paste selection mode from
        // starting on these fields.
        edtTxt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    /**
     * Disables the Keyboard
     * @param v current Edittext-view
     */
    public void hideCustomKeyboard(View v) {
        // Hides the keyboard, then saves; saveActVals matches v against known views, so a null or
        // unmatched view saves nothing.
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);

        saveActVals(v);

        // Null until a field has been touched.
        if (lastEditedEditText != null) {
            lastEditedEditText.setCursorVisible(false);
        }

    }

    /**
     * shows the keyboard
     * @param v the Edittext which calls this method
     * @param keyboardTyp the keyboard type (depending on unit)
     */
    public void showCustomKeyboard(View v, int keyboardTyp) {
        // A type not listed here leaves the keyboard that was last shown on the view.
        switch (keyboardTyp) {
            case USE_NORMAL_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard);
                break;
            case USE_DB_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard_dBm);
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
            case USE_PERCENT_KEYBOARD:
                mKeyboardView.setKeyboard(keyboard_percent);
                break;
        }
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        // Closes the system keyboard in case it was already open for this window.
        if (v != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Returns whether the CustomKeyboard is Visible.
     */
    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the keyboard and saves the field; a back press with the
        // keyboard hidden saves nothing more and closes the activity.
        if (isCustomKeyboardVisible()) {
            hideCustomKeyboard(lastEditedEditText);
        } else {
            finishSettingsAndClose(null);
        }
    }

    /**
     * This Method load the Values from the Ressource to the Views.
     */
    private void loadActVals() {
        // The offset label comes from the stored unit index, while the duty-cycle label is always
        // the first entry of its array.
        SettingsContAv settings = sensorInfo.getSettingsContAv();
        String offsetUnits[] = getResources().getStringArray(R.array.offset_units);
        String dutyCycleUnits[] = getResources().getStringArray(R.array.dutyCycle_units);

        loadFrequency(settings);
        loadApertureTime(settings);
        // Duty cycle and offset are shown as stored, without any unit conversion.
        edtDutyCycle.setText(decimalFormat.format(settings.getDutyCycle()));
        edtTxtOffset.setText(decimalFormat.format(settings.getOffset()));

        txtDutyCycleUnit.setText(dutyCycleUnits[0]);
        txtOffsetUnit.setText(offsetUnits[settings.getOffsetUnit()]);

        chbDutyCycle.setChecked(settings.isUseDutyCycle());
        chbOffset.setChecked(settings.isUseOffset());
        chbSParam.setChecked(settings.isUseSParm());

        // Stored indices are used directly as spinner positions.
        spinnerAverCount.setSelection(settings.getAverageCount());
        spinnerResultUnit.setSelection(settings.getResultUnit());
    }

    /**
     * Loads the Frequency from the Setting Object to the correct UI Element
     * @param settings Reference to the Setting Object
     */
    private void loadFrequency(SettingsContAv settings) {
        String frequencyUnits[] = getResources().getStringArray(R.array.frequency_units);
        // The frequency is shown in the unit findBestHzUnit picks, and that unit is written back
        // into the settings, since saveActVals reads the shown number in it.
        int unit = UnitCalculation.findBestHzUnit(settings.getFrequency());
        settings.setFrequencyUnit(unit);

        edtTxtFrequency.setText(decimalFormat.format(UnitCalculation.getHzValueInUnit(settings.getFrequency(), unit)));
        txtFrequencyUnit.setText(frequencyUnits[unit]);

        //Setzte S-Parm Text
        int index = findIndexOfSParam(sensorInfo.getsParams(), settings.getsParam());
        if (index >= 0) {
            spinnerSParam.setSelection(index);
            spinnerSParam.setTag(index);
        } else {
            spinnerSParam.setSelection(0);
            spinnerSParam.setTag(0);
        }
    }

    /**
     * Returns the index of the first exact match, or -1 when either argument is null or nothing
     * matches; for {"A","B"} and "B" it returns 1.
     */
    private int findIndexOfSParam(String[] sParams, String sParam) {
        int ret = -1;
        if (sParams != null && sParam != null) {
            for (int i = 0; i < sParams.length; i++) {
                if (sParams[i].equals(sParam)) {
                    ret = i;
                    break;
                }

            }
            return ret;
        } else {
            return ret;
        }

    }

    /**
     * Loads the Apertured Time from the Setting Object to the correct UI Element
     * @param settings Reference to the Setting Object
     */
    private void loadApertureTime(SettingsContAv settings) {
        String aperTimeUnits[] = getResources().getStringArray(R.array.aper_time_units);
        // As with frequency, the best unit is chosen for the stored time and written back so that
        // a later save reads the shown number in that unit.
        int unit = UnitCalculation.findBestSUnit(settings.getApertureTime());
        settings.setApertureTimeUnit(unit);

        edtTxtAperTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(settings.getApertureTime(), unit)));
        txtAperTimeUnit.setText(aperTimeUnits[unit]);
    }

    /**
     * Save the Actual Settings from the UI Element to the Settings Object
     *
     * @param changedView Which changed and needs to be modified
     */
    private void saveActVals(View changedView) {

        // Only the branch whose view is identical to changedView runs; any other view, including
        // null, changes nothing.
        SettingsContAv settings = sensorInfo.getSettingsContAv();

        // The typed number is taken in the current frequency unit and converted to unit index 0,
        // the index KEY_Hz assigns; loadFrequency then picks a new display unit and rewrites the
        // field.
        if (changedView == edtTxtFrequency) {
            try {
                Double val = Double.parseDouble(edtTxtFrequency.getText().toString());
                settings.setFrequency(UnitCalculation.convertHzValueToUnit(val, settings.getFrequencyUnit(), 0));
                settings.setFrequencyChanged(true);
                loadFrequency(settings); // Reformat the Float in the Editbox
            } catch (NumberFormatException e) {
                if (edtTxtFrequency.getText().length() == 0) {
                    settings.setFrequency(UnitCalculation.convertHzValueToUnit(0.0, settings.getFrequencyUnit(), 0));
                    settings.setFrequencyChanged(true);
                    loadFrequency(settings);
                }
                settings.setFrequencyUnit(oldFrequencyUnit);
                edtTxtFrequency.setText(decimalFormat.format(UnitCalculation.getHzValueInUnit(settings.getFrequency(), settings.getFrequencyUnit())));
                String[] units = res.getStringArray(R.array.frequency_units);
                txtFrequencyUnit.setText(units[settings.getFrequencyUnit()]);
            }
        } else if (changedView == edtTxtAperTime) {
            // Same flow as frequency: convert from the current time unit to index 0, the index
            // KEY_s assigns, then reformat.
            try {
                Double val = Double.parseDouble(edtTxtAperTime.getText().toString());
                settings.setApertureTime(UnitCalculation.convertSValueToUnit(val, settings.getApertureTimeUnit(), 0));
                settings.setApertureTimeChanged(true);
                loadApertureTime(settings); // Reformat the Float in the Editbox
            } catch (NumberFormatException e) {
                if (edtTxtAperTime.getText().length() == 0) {
                    settings.setApertureTime(UnitCalculation.convertSValueToUnit(0.0, settings.getApertureTimeUnit(), 0));
                    settings.setApertureTimeChanged(true);
                    loadApertureTime(settings);
                }
                settings.setApertureTimeUnit(oldAperTimeUnit);
                edtTxtAperTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(settings.getApertureTime(), settings.getApertureTimeUnit())));
                String[] units = res.getStringArray(R.array.aper_time_units);
                txtAperTimeUnit.setText(units[settings.getApertureTimeUnit()]);
            }
        } else if (changedView == edtDutyCycle) {
            try {
                // Duty cycle is stored exactly as typed, with no unit conversion; empty text
                // stores 0, and other unparsable text restores the shown value.
                Double val = Double.parseDouble(edtDutyCycle.getText().toString());
                settings.setDutyCycle(val);
                settings.setDutyCycleChanged(true);
            } catch (NumberFormatException e) {
                if (edtDutyCycle.getText().length() == 0) {
                    settings.setDutyCycle(0.0);
                    settings.setDutyCycleChanged(true);
                }
                edtDutyCycle.setText(decimalFormat.format(settings.getDutyCycle()));
            }
        } else if (changedView == chbDutyCycle) {
            settings.setUseDutyCycle(chbDutyCycle.isChecked());
            settings.setUseDutyCycleChanged(true);
        } else if (changedView == edtTxtOffset) {
            try {
                // The offset number is stored as typed, and its unit index is stored separately by
                // setUnitForView; on a parse failure that unit goes back to oldOffsetUnit.
                Double val = Double.parseDouble(edtTxtOffset.getText().toString());
                settings.setOffset(val);
                settings.setOffsetChanged(true);
            } catch (NumberFormatException e) {
                if (edtTxtOffset.getText().length() == 0) {
                    settings.setOffset(0.0);
                    settings.setOffsetChanged(true);
                }
                settings.setOffsetUnit(oldOffsetUnit);
                edtTxtOffset.setText(decimalFormat.format(settings.getOffset()));
            }
        } else if (changedView == chbOffset) {
            settings.setUseOffset(chbOffset.isChecked());
            settings.setUseOffsetChanged(true);
        } else if (changedView == chbSParam) {
            settings.setUseSParm(chbSParam.isChecked());
            settings.setUseSParamChanged(true);
        } else if (changedView == spinnerAverCount) {
            // The average-count position is stored and flagged as changed; the result unit below
            // is stored without any changed flag.
            settings.setAverageCount(spinnerAverCount.getSelectedItemPosition());
            settings.setAverageCountChanged(true);
        } else if (changedView == spinnerResultUnit) {
            settings.setResultUnit(spinnerResultUnit.getSelectedItemPosition());
        }
        if (changedView == spinnerSParam) {
            // Stores the item text, which findIndexOfSParam later matches to restore the
            // selection.
            settings.setsParam(spinnerSParam.getSelectedItem().toString());
            settings.setsParamChanged(true);
        }
    }

    private void setReturnValue() {
        // Create intent to deliver some kind of result data
        Intent returnIntent = new Intent();
        returnIntent.putExtra(MeasureActivity.SENSOR_THREAD_NR, threadNr);
        setResult(RESULT_OK, returnIntent);
    }

    private void showValue(double value) {
        // In Watt, findBestWUnit receives the previous unit, -1 when there is none, and returns an
        // index into result_units_w. Otherwise the value is converted with watt2dBm and labelled
        // with dBm entry 0, and old_unit is reset so the next switch to Watt starts with no
        // previous unit.
        SettingsContAv settings = sensorInfo.getSettingsContAv();
        // RESULT_W shows the value in Watt. Every other index of result_units shows dBm.
        if (settings.getResultUnit() == SensorInfo.RESULT_W) {
            int unit = UnitCalculation.findBestWUnit(value, old_unit);
            setValueToTextView(UnitCalculation.getWValueInUnit(value, unit));
            setWattUnitToTextView(unit);
            old_unit = unit;
        } else {
            setValueToTextView(UnitCalculation.watt2dBm(value));
            setdBmUnitToTextView(0);
            old_unit = -1;
        }
    }

    private void setValueToTextView(double value) {
        // Width 9 with three decimals and a '.' separator; 12.5 becomes "   12.500".
        txtValue.setText(String.format(Locale.ENGLISH, "%9.3f", value));
    }

    private void setWattUnitToTextView(int unit) {
        String[] strUnits = res.getStringArray(R.array.result_units_w);
        txtValueUnit.setText(strUnits[unit]);
    }

    private void setdBmUnitToTextView(int unit) {
        String[] strUnits = res.getStringArray(R.array.result_units_dBm);
        txtValueUnit.setText(strUnits[unit]);
    }

    /**
     * Reached from onPause, back, Up and timeout.
     */
    private void finishActivity() {
        globalApplication.unregisterOutputToThread(threadNr);
        finish();
    }

    /**
     * Any pause closes the activity without calling saveActVals, so only values already saved by
     * earlier listeners are kept.
     */
    @Override
    public void onPause() {
        super.onPause();
        finishActivity();
    }

    @Override
    public void updateValue(final double value) {
        // Views may only be changed on the UI thread, so the reading is posted there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showValue(value);
            }
        });

    }

    @Override
    public void updateValueArray(Double[] values) {

    }

    @Override
    public void updateAverageCount(double count) {

    }

    @Override
    public void updateTriggerLevel() {

    }

    @Override
    public void onTimeoutError() {
        // Closes without saving the currently focused field.
        finishActivity();
    }

    @Override
    public void onWaitForTrigger() {

    }

    @Override
    public void onIllegalValue() {
        // Reloads every field from the settings on the UI thread, replacing whatever is shown.
        this.runOnUiThread(new Runnable() {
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
    public void onPress(int i) {

    }

    @Override
    public void onRelease(int i) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        final View focusCurrent = this.getWindow().getCurrentFocus();
        // Keys apply only when the focused view's class is exactly AppCompatEditText; anything
        // else, including no focus, ignores the key.
        if (focusCurrent == null || focusCurrent.getClass() != AppCompatEditText.class) {
            return;
        }
        EditText edittext = (EditText) focusCurrent;
        Editable editable = edittext.getText();
        int start = edittext.getSelectionStart();

        // Apply the key to the edittext
        if (primaryCode >= KEY_0 && primaryCode <= KEY_9) {
            // Digit codes are character codes, so 55 - 48 inserts "7" at the cursor.
            editable.insert(start, String.valueOf(primaryCode - KEY_0));
            return;
        } else {
            switch (primaryCode) {
                case KEY_DOT:
                    editable.insert(start, ".");
                    break;
                case KEY_MINUS:
                    // Toggles a leading sign wherever the cursor is: "-5" becomes "5", "5" becomes
                    // "-5" and "" becomes "-".
                    if (editable.length() > 0) {
                        if (editable.charAt(0) == '-') {
                            editable.delete(0, 1);
                        } else {
                            editable.insert(0, "-");
                        }
                    } else {
                        editable.insert(0, "-");
                    }
                    break;
                case KEY_DEL:
                    // Deletes the character before the cursor; with the cursor at the start
                    // nothing happens.
                    if (editable != null && start > 0) {
                        editable.delete(start - 1, start);
                    }
                    break;
                //2. Einheiten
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
                // dBm, dB, Hz, s and percent are all index 0. setUnitForView only acts on the
                // frequency, aperture and offset fields, so on the duty-cycle field the percent
                // key just saves.
                case KEY_dBm:
                    setUnitForView(edittext, 0);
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

                case KEY_percent:
                    setUnitForView(edittext, 0);
                    finishTextInput(edittext);
                    break;
            }
        }
    }

    private void finishTextInput(View v) {
        hideCustomKeyboard(v);
    }

    /**
     * This helper Method is used, if the unit was changed from the Keyboard
     * @param txt the Txt-Field
     * @param unit unit constant
     */
    private void setUnitForView(EditText txt, int unit) {
        // The old unit is recorded before the new one is set, so a failed parse can restore it,
        // and the label changes at once.
        SettingsContAv settings = sensorInfo.getSettingsContAv();
        int id = txt.getId();
        if (id == R.id.edTxtFrequency) {
            String units[] = getResources().getStringArray(R.array.frequency_units);
            txtFrequencyUnit.setText(units[unit]);
            oldFrequencyUnit = settings.getFrequencyUnit();
            settings.setFrequencyUnit(unit);
        } else if (id == R.id.edTxtAperTime) {
            String units[] = getResources().getStringArray(R.array.aper_time_units);
            txtAperTimeUnit.setText(units[unit]);
            oldAperTimeUnit = settings.getApertureTimeUnit();
            settings.setApertureTimeUnit(unit);
        } else if (id == R.id.edTxtOffset) {
            String units[] = getResources().getStringArray(R.array.offset_units);
            txtOffsetUnit.setText(units[unit]);
            oldOffsetUnit = settings.getOffsetUnit();
            settings.setOffsetUnit(unit);
        }
    }

    @Override
    public void onText(CharSequence charSequence) {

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
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // All three checkboxes share this path, and saveActVals tells them apart by instance.
        saveActVals(compoundButton);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btSensorInfo:
                viewSensorInfo();
                break;
            // Calibration is started on the thread first, then a background task waits for it to
            // finish.
            case R.id.btZeroCalibration:
                globalApplication.startZeroCalibOnThread(threadNr);
                WaitUntilZeroing wait = new WaitUntilZeroing();
                wait.execute();
                break;
        }
    }

    private void viewSensorInfo() {
        FragmentManager fm = getSupportFragmentManager();
        SensorInfoDialogFragment alertDialog = SensorInfoDialogFragment.newInstance(sensorInfo.getResString(), sensorInfo.getSystemInfo());
        alertDialog.show(fm, "fragment_alert");
    }

    /**
     * Shows a dialog that cannot be dismissed by the user while the background step waits for the
     * thread to report zeroing done, then dismisses it on the UI thread and shows an alert if the
     * thread reports an error.
     */
    private class WaitUntilZeroing extends AsyncTask<Object, Object, Object> {
        Resources res;
        ProgressDialog dialog;
        AlertDialog alert;

        @Override
        protected void onPreExecute() {
            res = getResources();
            dialog = new ProgressDialog(SettingsContAvActivity.this);
            dialog.setTitle(res.getString(R.string.title_wait_dialog_zero_calib));
            dialog.setMessage(res.getString(R.string.text_wait_dialog_zero_calib));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Checks the ready flag repeatedly with nothing in between, and returns only once the
            // thread reports it is ready.
            while (!globalApplication.isZeroCalibReadyOnThread(threadNr)) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            dialog.dismiss();
            // The error flag is read only after the ready flag has turned true.
            if (globalApplication.isZeroCalibErrorOnThread(threadNr)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsContAvActivity.this);
                builder.setMessage(R.string.text_wait_dialog_zero_error).setTitle(R.string.title_wait_dialog_zero_error);
                builder.setPositiveButton(R.string.text_wait_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The alert field is assigned below, before the dialog is shown, so it is
                        // set by the time the button can be pressed.
                        alert.dismiss();
                    }
                });
                alert = builder.create();
                alert.show();
            }
        }
    }
}
