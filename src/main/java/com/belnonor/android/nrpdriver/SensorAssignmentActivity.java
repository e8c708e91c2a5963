package com.belnonor.android.nrpdriver;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.ListAdapter.SensorAssignmentElementAdapter;
import com.belnonor.visadroid.ViRetInt;
import com.belnonor.visadroid.Visa;

import java.util.Vector;

/**
 * @brief This class represents the settings activity of the sensors. Here are all available sensors displayed in a
 *        list. You can choose there up to four sensors, which you want to use.
 * @class SensorAssignmentActivity
 * @extends AppCompatActivity
 */
public class SensorAssignmentActivity extends AppCompatActivity {
  Resources res;
  PowerViewerApplication globalApplication;

  static final boolean EN_DEBUG = false;

  private CoordinatorLayout coordinatorLayout;
  private RecyclerView sensorAssignmentRecyclerView;
  private RecyclerView.Adapter sensorAssignmentAdapter;
  private RecyclerView.LayoutManager sensorAssignmentLayoutManager;

  private boolean useLightTheme;

  /**
   * @var maxSensorCount
   * @brief This value represents the maximum count, which the user can activate
   */
  private int maxSensorCount;

  Vector<SensorInfo> sensorInfos = new Vector<SensorInfo>();
  /** Filled by LoadSensorList off the UI thread, then copied into sensorInfos on it. */
  private Vector<SensorInfo> foundSensorInfos = new Vector<SensorInfo>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    globalApplication = (PowerViewerApplication) getApplication();
    useLightTheme = globalApplication.isUseLightTheme();
    setTheme(useLightTheme ? R.style.MyAppThemeLight : R.style.MyAppThemeDark);
    setContentView(R.layout.activity_sensor_assignment);

    // This must be set before initRecyclerView(), because the adapter receives this count when it
    // is constructed.
    maxSensorCount = PowerViewerApplication.MAX_COUNT_SENSORS;

    res = getResources();

    coordinatorLayout = findViewById(R.id.sensor_assignment_coordinatorLayout);

    initToolbar();
    initRecyclerView();

    new LoadSensorList().execute();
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
  public void onBackPressed() {
    // Back does not call super, so the screen does not close at once. The selection is stored
    // first, then LoadSensorInfoFromDB reloads the database and closes the activity when it is
    // done.
    saveValue();
    new LoadSensorInfoFromDB().execute();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_settings_sensor_assignment, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.men_refresh_sensors:
        new LoadSensorList().execute();
        return true;
      default:
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * @fn private void initRecyclerView()
   * @brief This function initialize the RecyclerView
   */
  private void initRecyclerView() {
    sensorAssignmentRecyclerView = findViewById(R.id.sensor_assignment_recycler_view);
    sensorAssignmentRecyclerView.setHasFixedSize(true);
    sensorAssignmentLayoutManager = new LinearLayoutManager(this);
    sensorAssignmentRecyclerView.setLayoutManager(sensorAssignmentLayoutManager);

    // The adapter gets the same sensorInfos Vector instance. LoadSensorList refills that Vector
    // and then calls notifyDataSetChanged, so assigning a new Vector to the field would leave the
    // list showing stale data.
    sensorAssignmentAdapter = new SensorAssignmentElementAdapter(
        this, coordinatorLayout, sensorInfos, maxSensorCount);
    sensorAssignmentRecyclerView.setAdapter(sensorAssignmentAdapter);
  }

  /**
   * @fn private void initToolbar()
   * @brief This function initialize the toolbar
   */
  private void initToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar_sensor_assignment);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The toolbar's up arrow behaves like Back: it saves the selection, reloads from the
        // database, and finishes only after that load completes.
        saveValue();
        new LoadSensorInfoFromDB().execute();
      }
    });
  }

  private void loadAvailableSensors() {
    StringBuffer dev = new StringBuffer();
    Vector<String> ret = new Vector<String>();
    ViRetInt count = new ViRetInt(0);

    // The pattern ".*" asks for every VISA resource. The first match is written to dev and the
    // number of matches to count; viFindNext returns VI_SUCCESS while further matches remain.
    globalApplication.visa.viFindRsrc(globalApplication.viMainSession, ".*", ret, count, dev);
    if (count.getMyValue() > 0) {
      // The resource string serves as both the display name and the resource string.
      addSensorToList(dev.toString(), dev.toString());
      // The buffer is emptied after each use, so every lookup starts with an empty dev.
      dev.setLength(0);

      while (globalApplication.visa.viFindNext(ret, dev) == Visa.VI_SUCCESS) {
        addSensorToList(dev.toString(), dev.toString());
        dev.setLength(0);
      }
    }
  }

  private void addSensorToList(String resString, String name) {
    // An entry the application already holds is reused as the same object, so its state appears in
    // this list. Only resources not found there get a new SensorInfo.
    SensorInfo sens = globalApplication.searchSensorInList(resString);
    if (sens == null) {
      sens = new SensorInfo();
      sens.setName(name);
      sens.setResString(resString);
    }
    // Reachability is checked again on every load and written into the shared object.
    if (globalApplication.visa.isRessourceReachable(resString))
      sens.setReachable(true);
    else
      sens.setReachable(false);
    foundSensorInfos.add(sens);
  }

  private void saveValue() {
    // clear the NRPV user sensor list and use the sensor list from this activity
    globalApplication.clearSensorList();
    for (int i = 0; i < sensorInfos.size(); i++) {
      if (sensorInfos.get(i).isSelected())
        globalApplication.addToSensorList(sensorInfos.get(i));
    }
  }

  private class LoadSensorList extends AsyncTask<Integer, Object, Object> {
    ProgressDialog dialog;
    Resources res;

    @Override
    /**
     * @fn protected void onPreExecute()
     * @brief This function will be called before the begin of doInBackground() and initialize the progress dialog
     */
    protected void onPreExecute() {
      res = getResources();
      dialog = new ProgressDialog(SensorAssignmentActivity.this);
      dialog.setTitle(res.getString(R.string.title_wait_dialog_write_db));
      dialog.setMessage(res.getString(R.string.text_wait_dialog_write_db));
      // The dialog cannot be cancelled, so the user cannot act on the list while it is being
      // rebuilt.
      dialog.setCancelable(false);
      dialog.show();
    }

    /**
     * @fn protected Object doInBackground(Integer[] threadNr)
     * @brief This function load all available sensors for VISA in the RecyclerView
     * @param threadNr The thread number
     * @return null
     */
    @Override
    protected Object doInBackground(Integer[] threadNr) {
      // Clearing here prevents duplicate entries when the refresh menu item runs the scan again.
      foundSensorInfos.clear();
      loadAvailableSensors();
      return null;
    }

    @Override
    /**
     * @fn protected void onPostExecute(Object o)
     * @brief This function will be called at the end of doInBackground() and close the progress dialog. At the end,
     *        the output in the list will be updated
     * @param o The result of the operation computed by doInBackground()
     */
    protected void onPostExecute(Object o) {
      dialog.dismiss();
      // The list the adapter reads changes only here, on the UI thread.
      sensorInfos.clear();
      sensorInfos.addAll(foundSensorInfos);
      sensorAssignmentAdapter.notifyDataSetChanged();
    }
  }

  private class LoadSensorInfoFromDB extends AsyncTask<Object, Object, Object> {
    ProgressDialog dialog;
    Resources res;

    @Override
    protected void onPreExecute() {
      res = getResources();
      dialog = new ProgressDialog(SensorAssignmentActivity.this);
      dialog.setTitle(res.getString(R.string.title_wait_dialog_read_db));
      dialog.setMessage(res.getString(R.string.text_wait_dialog_read_db));
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override
    protected Object doInBackground(Object[] o) {
      globalApplication.databaseLoadInfoToSensorList();
      return null;
    }

    @Override
    protected void onPostExecute(Object o) {
      dialog.dismiss();
      // The activity closes only after the database contents have been reloaded into the
      // application's sensor list.
      finish();
    }
  }
}
