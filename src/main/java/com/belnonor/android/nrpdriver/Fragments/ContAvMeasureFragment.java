/*
 * Shows a continuous-average power reading, together with the settings it was taken with, for the
 * measurement thread whose number is held in threadNr. When the page is resumed while visible, or
 * the pager reports that it became the current page, the fragment registers itself with
 * PowerViewerApplication as the output for that thread. It stores the SensorInfo that comes back
 * and fills the settings views from it. Readings then arrive through the MeasureOutput callbacks,
 * which post to the UI thread before touching any view. Pausing or leaving the page unregisters
 * the thread, and tapping anywhere on the page opens the settings screen for the same thread.
 */
package com.belnonor.android.nrpdriver.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.DataObjects.SettingsContAv;
import com.belnonor.android.nrpdriver.DataObjects.UnitCalculation;
import com.belnonor.android.nrpdriver.MeasureActivity;
import com.belnonor.android.nrpdriver.MeasureOutput;
import com.belnonor.android.nrpdriver.PowerViewerApplication;
import com.belnonor.android.nrpdriver.R;
import com.belnonor.android.nrpdriver.SettingsContAvActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ContAvMeasureFragment extends Fragment implements View.OnClickListener, MeasureOutput, ViewPagerFragmentLifeCycle

{

    /**
     * Stays -1 until setSensorThreadNr is called or onCreateView restores it from saved state. The
     * same number is used to register, to unregister and as the extra for the settings screen, so
     * it must be set before the page is activated.
     */
    int threadNr = -1;
    PowerViewerApplication globalApplication;
    Activity activity;

    /**
     * Holds the last watt unit index and is handed back to findBestWUnit on the next reading. The
     * dBm branch resets it to -1, so the watt branch never receives a unit left over from a dBm
     * display.
     */
    private int old_unit = -1;
    Resources res;
    TextView txtValue;        //text for values e.g. 11.134
    TextView txtValueUnit;    //text for unit e.g. uV, mV, dBm


    TextView txtFrequency;
    TextView txtAperTime;
    TextView txtOffset;
    TextView txtSParam;
    TextView txtFrequencyUnit;
    TextView txtAperTimeUnit;
    TextView txtOffsetUnit;
    TextView txtAverCount;

    SensorInfo sensorInfo;

    /**
     * Keeps up to three fraction digits and drops trailing zeros, so 2.5 shows as "2.5" and
     * 1.23456 as "1.235".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.###");


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_avercount, container, false);

        // On recreation the thread number comes from the bundle written by onSaveInstanceState,
        // not from setSensorThreadNr.
        if(saveInstanceState != null){
            threadNr = saveInstanceState.getInt("THREAD_NR");
        }

        res = getResources();
        // With English symbols the separator is always '.', whatever the device locale is.
        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

        // The whole page is the click target, so a tap anywhere opens the settings screen.
        rootView.setOnClickListener(this);
        initTextViews(rootView);
        // Callbacks use this cached activity to reach the UI thread, and it stays null until this
        // point, so readings that arrive earlier are dropped.
        activity = getActivity();
        globalApplication = (PowerViewerApplication)getActivity().getApplication();


        return rootView;
    }

    @Override
    public void onClick(View v) {
        startSettingsActivity();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("THREAD_NR", threadNr);
    }

    /**
     * The pager owner calls this when the page stops being current; onResume and onPause cover
     * only the page that is visible at that moment.
     */
    @Override
    public void onPauseFragment() {
        deactivateOutput();
    }

    @Override
    public void onResumeFragment() {
        activateOutput();
    }




    @Override
    public void onResume() {
        super.onResume();


        // Neighbouring pages that the pager keeps resumed but hidden do not register, so only the
        // visible page claims the thread.
        if(getUserVisibleHint()) {

            activateOutput();

        }

    }



    @Override
    public void onPause(){
        super.onPause();
        // The visible page registered in onResume, so it lets go of the thread here.
        if(getUserVisibleHint()) {
            deactivateOutput();
        }
    }


    /**
     * Does nothing while detached from an activity. Otherwise it stores the SensorInfo returned by
     * registration and draws the settings only when that value is not null.
     */
    private void activateOutput(){
        if(getActivity() != null && getActivity().getApplication() != null) {
            sensorInfo = ((PowerViewerApplication) getActivity().getApplication()).registerOutputOnThread(threadNr, this);
            if (sensorInfo != null) {
                setValuesToViews();
            }
        }
    }

    private void deactivateOutput(){
        if(getActivity() != null && getActivity().getApplication() != null) {
            ((PowerViewerApplication) getActivity().getApplication()).unregisterOutputToThread(threadNr);
        }
    }


    private void initTextViews(View v){
        txtFrequency            = v.findViewById(R.id.textView_frequency);
        txtAverCount            = v.findViewById(R.id.textView_aver_count);
        txtAperTime             = v.findViewById(R.id.textView_aperture_time);

        txtOffset               = v.findViewById(R.id.textView_offset);
        txtSParam               = v.findViewById(R.id.textView_s_param);

        txtFrequencyUnit        = v.findViewById(R.id.textView_frequency_unit);
        txtAperTimeUnit         = v.findViewById(R.id.textView_aperture_time_unit);
        txtOffsetUnit           = v.findViewById(R.id.textView_offset_unit);
        txtValue                = v.findViewById(R.id.txtValue);
        txtValueUnit            = v.findViewById(R.id.txtValueUnit);
    }

    /**
     * The average count and the offset unit are indices into string arrays, so they must lie
     * within the bounds of those arrays.
     */
    private void setValuesToViews(){
        if(sensorInfo == null){
            onSensorInfoNull();
        } else {


            SettingsContAv settings = sensorInfo.getSettingsContAv();

            String[] averCounts = getResources().getStringArray(R.array.aver_count_entries_contav);
            String[] offsetUnits = getResources().getStringArray(R.array.offset_units);

            loadFrequency(settings);

            loadApertureTime(settings);

            // Here the average count is a position in the entries array, not a number. It is shown
            // as that entry's text until updateAverageCount replaces it with a numeric count.
            txtAverCount.setText(averCounts[settings.getAverageCount()]);

            // When no offset is in use, a placeholder replaces the number, while the unit label
            // below is still set.
            if (settings.isUseOffset()) {
                txtOffset.setText(decimalFormat.format((settings.getOffset())));//Value
            } else {
                txtOffset.setText(" ---");
            }

            if (settings.isUseSParm()) {
                txtSParam.setEnabled(true);
            } else {
                txtSParam.setEnabled(false);
            }

            // The S-parameter text is always filled in; only the enabled state of the view shows
            // whether it is in use.
            txtSParam.setText(settings.getsParam());
            txtOffsetUnit.setText(offsetUnits[settings.getOffsetUnit()]);//Unit
        }
    }


    private void loadFrequency(SettingsContAv settings){

        String[] frequencyUnits = getResources().getStringArray(R.array.frequency_units);
        // One unit index both scales the value and picks the label, so the order of
        // frequency_units must match the indices that UnitCalculation uses.
        int unit = UnitCalculation.findBestHzUnit(settings.getFrequency());

        txtFrequency.setText(decimalFormat.format(UnitCalculation.getHzValueInUnit(settings.getFrequency(),unit)));//Value
        txtFrequencyUnit.setText(frequencyUnits[unit]);//Unit

    }

    private void loadApertureTime(SettingsContAv settings){

        String[] aperTimeUnits = getResources().getStringArray(R.array.aper_time_units);
        // Aperture time uses the seconds helpers, and its unit index also selects the
        // aper_time_units label.
        int unit = UnitCalculation.findBestSUnit(settings.getApertureTime());

        txtAperTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(settings.getApertureTime(), unit)));//Value
        txtAperTimeUnit.setText(aperTimeUnits[unit]);//Unit
    }


    public void setSensorThreadNr(int nr){
        threadNr = nr;
    }


    private void startSettingsActivity() {
        Intent intent = new Intent(getContext(), SettingsContAvActivity.class);

        intent.putExtra(MeasureActivity.THREAD_ID, threadNr);

        // Started from the activity with SETTINGS_RETURN_REQUEST, so the result reaches the activity
        // and not this fragment.
        getActivity().startActivityForResult(intent, MeasureActivity.SETTINGS_RETURN_REQUEST);

        globalApplication.keepThreadsAliveForNextKill();
    }






    ///// call Back methods from PowerViewerApplication


    private void showValue(double value){

        // Runs on the UI thread, posted by updateValue. The incoming value is in watts, because it
        // is either scaled as watts or converted to dBm.
        if(sensorInfo == null){
            onSensorInfoNull();

        } else {
            SettingsContAv settings = sensorInfo.getSettingsContAv();

            // watt, otherwise dBm
            if (settings.getResultUnit() == SensorInfo.RESULT_W) {
                // The previous unit is passed in alongside the value. The same index then scales
                // the number and picks the label from result_units_w.
                int unit = UnitCalculation.findBestWUnit(value, old_unit);

                setValueToTextView(UnitCalculation.getWValueInUnit(value, unit));
                setWattUnitToTextView(unit);

                old_unit = unit;
            } else {
                // In dBm mode the value is converted from watts, and entry 0 of result_units_dBm
                // is always the label.
                setValueToTextView(UnitCalculation.watt2dBm(value));
                setdBmUnitToTextView(0);

                old_unit = -1;
            }
        }

    }

    @Override
    public void updateValue(final double value) {


        // A reading that arrives before onCreateView has cached the activity is discarded rather
        // than queued.
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showValue(value);
                }
            });
        }

    }

    @Override
    public void updateValueArray(Double[] values) {
        ///not required in contav
    }

    @Override
    public void updateAverageCount(final double count) {
        // Like updateValue, a count arriving before onCreateView is dropped.
        if(activity != null){
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The count is cut to an int before formatting, so 4.7 is shown as
                            // "4".
                            txtAverCount.setText(decimalFormat.format((int)count));
                        }
                    });
        }
    }

    @Override
    public void updateTriggerLevel() {
        ///not required in contav
    }

    @Override
    public void onTimeoutError() {
        ///not required in contav
    }

    @Override
    public void onWaitForTrigger() {
        ///not required in contav
    }

    @Override
    public void onIllegalValue() {

        ///not required in contav
    }

    /**
     * Only logs the event; the page and its views are left unchanged.
     */
    @Override
    public void inIllegalMeasureMod() {
        System.out.println("Illegal Mode Contav");
    }


    @Override
    public void onDisconnect() {


    }


    private void setValueToTextView(double value){
        // Always shows three decimals, padded to nine characters, so 1.5 becomes "    1.500".
        txtValue.setText(String.format(Locale.ENGLISH,"%9.3f", value));
    }

    private void setWattUnitToTextView(int unit){
        // The index must come from findBestWUnit so that it lines up with the entries of this
        // array.
        String[] strUnits = res.getStringArray(R.array.result_units_w);
        txtValueUnit.setText(strUnits[unit]);
    }

    private void setdBmUnitToTextView(int unit){
        String[] strUnits = res.getStringArray(R.array.result_units_dBm);
        txtValueUnit.setText(strUnits[unit]);
    }

    private void onSensorInfoNull(){

    }
}
