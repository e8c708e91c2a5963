/*
 * Shows a power trace, an array of values per update, drawn by a TraceView, along with the trace
 * settings of the measurement thread in threadNr. Registration follows the same pattern as the
 * continuous-average page: the visible page registers itself on resume or when it becomes current,
 * stores the returned SensorInfo and fills the settings views, then unregisters on pause. Value
 * arrays come in through updateValueArray and are redrawn on the UI thread. When the thread
 * reports that trace mode is not allowed, the fragment moves the ViewPager that holds it to the
 * page for the sensor's measure mode and shows a short message.
 */
package com.belnonor.android.nrpdriver.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonor.android.nrpdriver.CustomerGraphics.TraceView;
import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.DataObjects.SettingsTrace;
import com.belnonor.android.nrpdriver.DataObjects.UnitCalculation;
import com.belnonor.android.nrpdriver.MeasureActivity;
import com.belnonor.android.nrpdriver.MeasureOutput;
import com.belnonor.android.nrpdriver.PowerViewerApplication;
import com.belnonor.android.nrpdriver.R;
import com.belnonor.android.nrpdriver.SettingsTraceActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TraceMeasureFragment extends Fragment implements View.OnClickListener, MeasureOutput, ViewPagerFragmentLifeCycle
{

    int threadNr = -1;
    PowerViewerApplication globalApplication;
    Activity activity;

    /**
     * Receives every value array together with the current trace settings.
     */
    TraceView traceView;

    TextView txtFrequency;
    TextView txtTraceTime;
    TextView txtOffset;
    TextView txtSParam;
    TextView txtFrequencyUnit;
    TextView txtTraceTimeUnit;
    TextView txtOffsetUnit;
    TextView txtAverCount;

    SensorInfo sensorInfo;

    /**
     * This is the container passed to onCreateView, cast to ViewPager, so the fragment must be
     * placed directly inside a ViewPager or the cast throws.
     */
    ViewPager myPager;

    DecimalFormat decimalFormat = new DecimalFormat("#.###");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_trace_measure, container, false);

        // The thread number is restored from the bundle written by onSaveInstanceState.
        if(saveInstanceState != null){
            threadNr = saveInstanceState.getInt("THREAD_NR");
        }

        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

        rootView.setOnClickListener(this);

        initViews(rootView);
        activity = getActivity();
        globalApplication = (PowerViewerApplication)getActivity().getApplication();
        myPager = (ViewPager)container;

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
     * The pager owner calls this when the page stops being current, which complements onPause
     * acting only for the visible page.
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


        // Only the visible page registers, so hidden neighbour pages do not take the thread.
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


    private void activateOutput(){
        if(getActivity() != null && getActivity().getApplication() != null) {
            // The returned SensorInfo is kept for later callbacks; when it is null, the settings
            // views are left as they are.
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

    public void setSensorThreadNr(int nr){
        threadNr = nr;
    }


    private void initViews(View v){

        txtFrequency            = v.findViewById(R.id.textView_frequency);
        txtAverCount            = v.findViewById(R.id.textView_aver_count);
        txtTraceTime            = v.findViewById(R.id.textView_trace_time);

        txtOffset               = v.findViewById(R.id.textView_offset);
        txtSParam               = v.findViewById(R.id.textView_s_param);

        txtFrequencyUnit        = v.findViewById(R.id.textView_frequency_unit);
        txtTraceTimeUnit        = v.findViewById(R.id.textView_trace_time_unit);
        txtOffsetUnit           = v.findViewById(R.id.textView_offset_unit);

        traceView = v.findViewById(R.id.traceView);
    }


    /**
     * The average count and the offset unit are positions in the trace and offset arrays. No
     * callback here replaces the count text later.
     */
    private void setValuesToViews(){
        if(sensorInfo == null){
            onSensorInfoNull();
        } else {
            SettingsTrace settings = sensorInfo.getSettingsTrace();

            String[] averCounts = getResources().getStringArray(R.array.aver_count_entries_trace);
            String[] offsetUnits = getResources().getStringArray(R.array.offset_units);



            txtAverCount.setText(averCounts[settings.getAverageCount()]);

            loadFrequency(settings);

            loadTraceTime(settings);

            // A disabled offset is shown as a placeholder, while the unit label is still written
            // below.
            if(settings.isUseOffset()) {
                txtOffset.setText(decimalFormat.format((settings.getOffset())));//Value
            } else {
                txtOffset.setText(" ---");
            }

            if(settings.isUseSParm()) {
                txtSParam.setEnabled(true);
            } else {
                txtSParam.setEnabled(false);
            }



            txtSParam.setText(settings.getsParam());
            txtOffsetUnit.setText(offsetUnits[settings.getOffsetUnit()]);//Unit
        }
    }


    private void loadFrequency(SettingsTrace settings){

        String[] frequencyUnits = getResources().getStringArray(R.array.frequency_units);
        // The unit index both scales the frequency and chooses its label from frequency_units.
        int unit = UnitCalculation.findBestHzUnit(settings.getFrequency());

        txtFrequency.setText(decimalFormat.format(UnitCalculation.getHzValueInUnit(settings.getFrequency(),unit)));//Value
        txtFrequencyUnit.setText(frequencyUnits[unit]);//Unit

    }

    private void loadTraceTime(SettingsTrace settings){

        String[] traceTimeUnits = getResources().getStringArray(R.array.trace_time_units);
        // Trace time uses the same seconds helpers as aperture time, and its index picks from
        // trace_time_units.
        int unit = UnitCalculation.findBestSUnit(settings.getTraceTime());

        txtTraceTime.setText(decimalFormat.format(UnitCalculation.getSValueInUnit(settings.getTraceTime(), unit)));//Value
        txtTraceTimeUnit.setText(traceTimeUnits[unit]);

    }



    private void startSettingsActivity() {
        Intent intent = new Intent(getContext(), SettingsTraceActivity.class);

        // The settings screen receives the same thread number that this page registered with.
        intent.putExtra(MeasureActivity.THREAD_ID, threadNr);

        // The request goes to the activity, so this fragment never receives the result.
        getActivity().startActivityForResult(intent, MeasureActivity.SETTINGS_RETURN_REQUEST);

        globalApplication.keepThreadsAliveForNextKill();
    }


    /**
     * Runs on the UI thread and passes the current settings with the array, so the trace is drawn
     * against them.
     */
    private void showValue(Double[] values){

        if(sensorInfo == null){
            onSensorInfoNull();
        } else {

            traceView.showValues(values, sensorInfo.getSettingsTrace());
        }
    }


    ///// call Back methods from PowerViewerApplication

    @Override
    public void updateValue(double value) {
        ///not required in trace
    }

    @Override
    public void updateValueArray(final Double[] values) {


        // An array that arrives before onCreateView has cached the activity is discarded.
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showValue(values);
                }
            });
        }

    }

    @Override
    public void updateAverageCount(double count) {
        ///not required in trace
    }

    @Override
    public void updateTriggerLevel() {

        //we don't care about trigger level
    }

    @Override
    public void onTimeoutError() {

        //we don't care
    }

    @Override
    public void onWaitForTrigger() {

        //we don't care
    }

    @Override
    public void onIllegalValue() {

        //we don't care
    }

    @Override
    public void inIllegalMeasureMod() {

        // All three of the pager, the sensor info and the activity are needed; if any of them is
        // missing, the notice is ignored.
        if(myPager != null && sensorInfo != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The measure mode number is used directly as the page index, so the page
                    // order must follow the numbering of the measure modes.
                    myPager.setCurrentItem(sensorInfo.getMeasureMod());
                    Toast.makeText(activity, "Trace mode not supported", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onDisconnect() {

    }

    private void onSensorInfoNull(){

    }
}
