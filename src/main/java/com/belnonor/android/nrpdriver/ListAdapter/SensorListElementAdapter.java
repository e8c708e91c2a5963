/*
 * Builds the list of active sensors for MeasureActivity, one row per sensor, each row holding a
 * two-page ViewPager of measurement fragments. The row count, sensor names and each row's measure
 * mode come from PowerViewerApplication, indexed by adapter position. Swiping runs onPageSelected,
 * which stores the new page as that sensor's measure mode, pauses the old fragment and resumes the
 * new one. Binding works the other way and moves the pager to the stored mode. Row height is the
 * recycler's height minus the action bar, split evenly among rows but never below a minimum
 * dimension.
 */
package com.belnonor.android.nrpdriver.ListAdapter;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonor.android.nrpdriver.CustomerGraphics.CustomViewPager;
import com.belnonor.android.nrpdriver.CustomerGraphics.ZoomOutPageTransformer;
import com.belnonor.android.nrpdriver.Fragments.ContAvMeasureFragment;
import com.belnonor.android.nrpdriver.Fragments.TraceMeasureFragment;
import com.belnonor.android.nrpdriver.Fragments.ViewPagerFragmentLifeCycle;
import com.belnonor.android.nrpdriver.MeasureActivity;
import com.belnonor.android.nrpdriver.PowerViewerApplication;
import com.belnonor.android.nrpdriver.R;

public class SensorListElementAdapter extends RecyclerView.Adapter<SensorListElementAdapter.MyViewHolder>
{
	private static final boolean EN_DEBUG_OUT = false;

	private Activity mActivity;
	private PowerViewerApplication globalApplication;
	private FragmentManager fragmentManager;

	public SensorListElementAdapter(Activity activity)
	{
		super();
		mActivity = activity;
		// The activity must be a FragmentActivity for this cast. The support FragmentManager it
		// returns is shared by the pager adapters of every row.
		fragmentManager = ((FragmentActivity) mActivity).getSupportFragmentManager();
		globalApplication = (PowerViewerApplication) activity.getApplication();
	}

	/**
	 * Owns one row's pager, its adapter and the two page fragments; the pager adapter reads and
	 * rewrites this holder's fragments array.
	 */
	protected class MyViewHolder extends RecyclerView.ViewHolder implements	ViewPager.OnPageChangeListener
	{
		private TextView txtSensorName;
		private ImageView[] screenIndicators;
		private CustomViewPager viewPager;
		private SensorViewPagerPagerAdapter viewPagerPagerAdapter;

		/**
		 * Index 0 holds the ContAvMeasureFragment page and index 1 the TraceMeasureFragment page;
		 * getItem casts each entry by its position.
		 */
		Fragment[] fragments = new Fragment[2];
		/**
		 * Page shown before the latest selection; onPageSelected uses it to find the fragment to
		 * pause.
		 */
		int currentPosition = 0;
		LinearLayout container;

		private MyViewHolder(View v)
		{
			super(v);

			ImageView indicator0 = v.findViewById(R.id.intro_indicator_0);
			ImageView indicator1 = v.findViewById(R.id.intro_indicator_1);

			txtSensorName = v.findViewById(R.id.textView_sensor_name);
			screenIndicators = new ImageView[]{indicator0, indicator1};
			viewPager = v.findViewById(R.id.SensorViewPager);

			// each pager needs a unique id for its fragments
			viewPager.setId(View.generateViewId());

			viewPager.addOnPageChangeListener(this);
			viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
			viewPagerPagerAdapter = new SensorViewPagerPagerAdapter(fragmentManager,this);
			viewPager.setAdapter(viewPagerPagerAdapter);

			// Highlights page 0 before any selection has happened, matching currentPosition 0.
			updateIndicators(0);

			// getItem casts these entries, so both must be set before the pager asks for a page.
			fragments[0] = new ContAvMeasureFragment();
			fragments[1] = new TraceMeasureFragment();

			container = v.findViewById(R.id.entry_container);

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int newPosition)
		{
			updateIndicators(newPosition);

			//notify application about change
			globalApplication.setMeasureModeForThread(getAdapterPosition(), newPosition);

			//switch between fragments
			// The old page is paused before the new one resumes, using currentPosition, which
			// still holds the previous page until the end of this method.
			ViewPagerFragmentLifeCycle fragmentToHide = (ViewPagerFragmentLifeCycle) viewPagerPagerAdapter.getItem(currentPosition);
			fragmentToHide.onPauseFragment();

			ViewPagerFragmentLifeCycle fragmentToShow = (ViewPagerFragmentLifeCycle) viewPagerPagerAdapter.getItem(newPosition);
			fragmentToShow.onResumeFragment();


			currentPosition = newPosition;
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{

		}


		/**
		 * Highlights the indicator at pos and clears the other; a pos outside 0..1 leaves both
		 * unselected.
		 */
		private void updateIndicators(int pos)
		{
			for (int i = 0; i < screenIndicators.length; i++)
			{
				screenIndicators[i].setBackgroundResource(
						i == pos ? R.drawable.indicator_selected : R.drawable.indicator_unselected);
			}
		}
	}


	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sensor_list_item, parent, false);
		return new MyViewHolder(v);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position)
	{
		// The adapter is set again on every bind, because a recycled holder may now stand for
		// another sensor, whose position getItem passes on.
		holder.viewPager.setAdapter(holder.viewPagerPagerAdapter);
		int measureMode = globalApplication.getMeasureModeFromThread(position);
		// A negative mode skips the page, name and height updates, so the holder keeps what it
		// showed before.
		if (measureMode >= 0)
		{
			holder.viewPager.setCurrentItem(measureMode);
			String name = globalApplication.getSensorNameFromThread(position);
			holder.txtSensorName.setText(name);

			// The cast needs MeasureActivity because containerHeight reads its
			// sensorListRecyclerView field.
			int h = containerHeight((MeasureActivity)mActivity);
			CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
					ViewPager.LayoutParams.MATCH_PARENT, h);

			holder.container.setLayoutParams(lp);
		}

	}

	// number of active sensors
	@Override
	public int getItemCount()
	{
		return globalApplication.getNumberOfActiveSensors();
	}


	/**
	 * Example: a 1200 px recycler, a 168 px action bar and 3 sensors give 1032 / 3 = 344 px per
	 * row, raised to the minimum entry height if that is larger.
	 */
	private int containerHeight(MeasureActivity activity)
	{
		int ActionBarHeight = 0;
		int elementHeight;
		elementHeight = (int)activity.getResources().getDimension (R.dimen.sensor_list_entry_min_height);
		TypedValue tv = new TypedValue();
		// complexToDimensionPixelSize converts the resolved theme dimension into pixels for this
		// display.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			ActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());

		// fall back to the app's own action bar size attribute
		if (ActionBarHeight == 0)
		{

			if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
				ActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());

		}

		// getHeight is 0 before layout; the difference is then negative, and the minimum height
		// below takes over.
		int availableHeight = activity.sensorListRecyclerView.getHeight()
						 - ActionBarHeight;

		int height = 0;

		try
		{
			// With no active sensors, the integer division throws ArithmeticException; height
			// stays 0 and is raised to the minimum below.
			height = availableHeight / getItemCount();
		}
		catch (java.lang.ArithmeticException e)
		{

		}

		if (height < elementHeight)
			height = elementHeight;

		return height;
	}



	/**
	 * Serves the holder's two fragments as pages. Before returning one, it sets the fragment's
	 * sensor thread number to the row's current adapter position.
	 */
	private class SensorViewPagerPagerAdapter extends FragmentPagerAdapter
	{
		MyViewHolder viewHolder;

		private SensorViewPagerPagerAdapter(FragmentManager fragmentManager, MyViewHolder viewHolder)
		{
			super(fragmentManager);
			this.viewHolder = viewHolder;
		}

		@Override
		public Fragment getItem(int pos)
		{
			Fragment ret=null;
			switch (pos)
			{
				case 0:
					ContAvMeasureFragment contFrag = (ContAvMeasureFragment) viewHolder.fragments[pos];
					contFrag.setSensorThreadNr(viewHolder.getAdapterPosition());
					ret=contFrag;
					break;
				case 1:
					TraceMeasureFragment traceFrag = (TraceMeasureFragment) viewHolder.fragments[pos];
					traceFrag.setSensorThreadNr(viewHolder.getAdapterPosition());
					ret=traceFrag;
					break;
				default:

					break;
			}

			// For positions 0 and 1, this writes back the same object that was read from the array
			// above.
			viewHolder.fragments[pos] = ret;
			return ret;
		}

		@Override
		public int getCount()
		{
			// Fixed at two pages, matching the fragments array and the two indicators.
			return 2;
		}
	}
}
