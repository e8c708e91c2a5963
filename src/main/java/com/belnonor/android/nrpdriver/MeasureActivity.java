/*
 * Shows the list of measuring sensors and ties the measurement threads to whether this screen is
 * visible. onCreate picks the theme from the application object, builds the RecyclerView with
 * SensorListElementAdapter and prepares a local-broadcast receiver. onStart registers that
 * receiver and starts all threads through PowerViewerApplication, and onStop stops them and
 * unregisters it. Each thread-list broadcast refreshes the list and the empty-list picture. Theme
 * switching and writing sensor settings to the database set a one-shot flag in the application, so
 * the stop that follows leaves the threads running.
 */
package com.belnonor.android.nrpdriver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.belnonor.android.nrpdriver.CustomerGraphics.DividerItemDecoration;
import com.belnonor.android.nrpdriver.ListAdapter.SensorListElementAdapter;

public class MeasureActivity extends AppCompatActivity {
    private static final boolean EN_DEBUG_OUT = false;

    /**
     * Extra key of the result intent read in onActivityResult; a missing value yields the default
     * -1, and then nothing is written.
     */
    public static final String SENSOR_THREAD_NR = "SENSOR_THREAD";
    public static final String THREAD_ID = "THREAD_ID";
    private final static int SENSOR_ASSIGNMENT_REQUEST = 1;
    /**
     * Only this request code is acted on in onActivityResult; results for
     * SENSOR_ASSIGNMENT_REQUEST fall through and are ignored.
     */
    public static final int SETTINGS_RETURN_REQUEST = 2;

    PowerViewerApplication globalApplication;

    public RecyclerView sensorListRecyclerView;
    private RecyclerView.LayoutManager sensorListLayoutManager;
    private RecyclerView.Adapter sensorListAdapter;

    private ImageView imEmptyList;

    private BroadcastReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cast needs the manifest to declare PowerViewerApplication as the application class,
        // or it throws ClassCastException.
        globalApplication = (PowerViewerApplication) getApplication();
        // setTheme has to run before super.onCreate and setContentView so that the inflated views
        // take the chosen light or dark style.
        setTheme(globalApplication.isUseLightTheme() ?  R.style.MyAppThemeLight : R.style.MyAppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure);
        SimpleEula eula = new SimpleEula(this);
        eula.show();

        imEmptyList = this.findViewById(R.id.imageViewEmptyList);

        sensorListRecyclerView = findViewById(R.id.sensor_list_recycle_view);
        sensorListRecyclerView.setHasFixedSize(true);
        //set layoutmanager
        sensorListLayoutManager= new LinearLayoutManager(this);
        sensorListRecyclerView.setLayoutManager(sensorListLayoutManager);
        //set Adapter output Channels
        sensorListAdapter=new SensorListElementAdapter(this);
        sensorListRecyclerView.setAdapter(sensorListAdapter);
        //create a divider between list-entrys
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(getDrawable(R.drawable.line_divider_sensorlist));
        sensorListRecyclerView.addItemDecoration(dividerItemDecoration);

        initToolbar();

        globalApplication.visa.viEnableBackgroundScan();

        // This first check sees the thread count before any threads start; onStart checks again
        // after startMeasuring.
        checkShowHideEmptyListPicture();

        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this exact message text triggers a refresh; it must match what
                // PowerViewerApplication.notifyActivityUpdate puts in the "message" extra.
                if (intent.getStringExtra("message").equals("Threadlist Changed")) {
                    recreateSensorList();
                }
            }
        };

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Registering before startMeasuring lets the broadcast that startAllThreads sends reach
        // this receiver, so the list is rebuilt for the new threads.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.belnonor.android.nrpdriver.ThreadsListChanged"));
        startMeasuring();

        checkShowHideEmptyListPicture();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops and joins every measurement thread unless the application's keep-alive flag was
        // set, in which case that call only clears the flag.
        pauseMeasuring();

        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        boolean retVal = true;
        // Handled items return true; unknown ids go to the superclass, which covers the Home/Up
        // button.
        switch(item.getItemId()) {
            case R.id.men_sensor_assignment:
                startSensorAssignment();
                break;
            case R.id.men_inv_display:
                invertDisplay();
                break;
            case R.id.men_about:
                openAboutDialog();
                break;
            case R.id.men_quit:
                finish();
                // Ends the whole process after finishing, which also ends any measurement threads
                // that killAllThreads would otherwise have to join.
                System.exit(0);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The sensor settings are written to the database only when the intent carries a
        // non-negative thread index, and that write runs in the background through
        // UpdateSensorToDB.
        if (requestCode == SETTINGS_RETURN_REQUEST) {
            if (data != null) {
                int mySensorThread = data.getIntExtra(SENSOR_THREAD_NR, -1);
                if (mySensorThread > -1) {
                    new UpdateSensorToDB().execute(mySensorThread);
                }
            }
        }
    }

    /**
     * Can be called from any thread, such as the broadcast receiver; the work is posted to the UI
     * thread. Clearing the recycled view pool keeps cached holders for the old thread order from
     * being reused.
     */
    public void recreateSensorList() {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sensorListRecyclerView.getRecycledViewPool().clear();
                sensorListAdapter.notifyDataSetChanged();
                checkShowHideEmptyListPicture();
            }
        });
    }

    /******** start and stop scanning etc. *******/
    private void startMeasuring(){
        // startAllThreads creates threads only when none exist, so a restart after a skipped kill
        // keeps the threads that are already running.
        globalApplication.startAllThreads();
    }

    private void pauseMeasuring() {
        globalApplication.killAllThreads();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar =getSupportActionBar();
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        actionBar.setIcon(R.drawable.ic_rs_logo);
    }

    private void startSensorAssignment() {
        final Intent intent = new Intent(this, SensorAssignmentActivity.class);
        startActivityForResult(intent, SENSOR_ASSIGNMENT_REQUEST);
    }

    /**
     * Counts running threads, not detected sensors: with zero threads the placeholder picture
     * shows; otherwise it is hidden.
     */
    private void checkShowHideEmptyListPicture() {
        if(this.globalApplication.getNumberOfActiveSensors() < 1)
            this.showEmptyListPic();
        else
            this.hideEmptyListPic();
    }

    /**
     * The flag makes the onStop of this finishing instance skip the kill. The new instance then
     * finds threads already present in onStart and keeps them, while its onCreate applies the
     * toggled theme.
     */
    private void invertDisplay() {
        if(globalApplication.isUseLightTheme())
            globalApplication.setUseLightTheme(false);
        else
            globalApplication.setUseLightTheme(true);
        globalApplication.keepThreadsAliveForNextKill();
        this.restartActivity();
    }

    public void restartActivity() {
        // Reuses the launching intent so that the restarted instance receives the same action and
        // extras.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /*********************************
     * About Dialog
     ********************************/
    private void openAboutDialog(){
        try{
            // The "$version" placeholder in the resource text is replaced with the package version
            // name, and the result is rendered as HTML. Any exception, such as failing package
            // lookup, is swallowed and no dialog appears.
            String messageString = getResources().getString(R.string.about_message);
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            messageString = messageString.replace("$version", version);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.about_title)
                    .setMessage(Html.fromHtml(messageString))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNeutralButton("Homepage", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://www.powersensor.example"));
                            startActivity(i);
                        }
                    })
                    .setIcon(R.drawable.ic_rs_logo)
                    .create();
            alertDialog.show();
        }catch(Exception ignored){
        }
    }
    /*********************************** ABOUT DIALOG END **************************************/

    private void showEmptyListPic() {
        this.imEmptyList.setVisibility(View.VISIBLE);
    }

    private void hideEmptyListPic() {
        this.imEmptyList.setVisibility(View.GONE);
    }

    /**
     * Writes one thread's SensorInfo to the database off the UI thread. onPreExecute shows a
     * non-cancelable progress dialog on the UI thread, doInBackground does the write, and
     * onPostExecute dismisses the dialog and rebinds the list.
     */
    private class UpdateSensorToDB extends AsyncTask<Integer, Object, Object>
    {
        ProgressDialog dialog;
        Resources res;

        @Override
        protected void onPreExecute()
        {
            res = getResources();
            dialog=new ProgressDialog(MeasureActivity.this);
            dialog.setTitle(res.getString(R.string.title_wait_dialog_write_db));
            dialog.setMessage(res.getString(R.string.text_wait_dialog_write_db));
            dialog.setCancelable(false);

            // Sets the one-shot flag, so the next killAllThreads leaves the threads running and
            // only resets the flag.
            globalApplication.keepThreadsAliveForNextKill();

            dialog.show();

        }

        @Override
        protected Object doInBackground(Integer[] threadNr)
        {
            // threadNr[0] is the single index passed to execute; an index at or beyond the thread
            // count writes nothing.
            globalApplication.databaseUpdateSensor(threadNr[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            dialog.dismiss();
            // Runs on the UI thread after the write, so the adapter rebinds with the stored
            // settings.
            sensorListAdapter.notifyDataSetChanged();
        }
    }

}
