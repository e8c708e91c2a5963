/*
 * Shows sensors as checkboxes in a RecyclerView and lets the user select at most maxCheckCount of
 * them. The SensorInfo objects in the shared vector hold the selection. onBindViewHolder copies
 * each entry's reachable and selected flags into its checkbox, and a click writes the new state
 * back. When the limit is reached, the box is unchecked again and a Snackbar explains why.
 */
package com.belnonor.android.nrpdriver.ListAdapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.R;

import java.util.Vector;

public class SensorAssignmentElementAdapter extends RecyclerView.Adapter<SensorAssignmentElementAdapter.MyViewHolder>
{

	/**
	 * These are the caller's own objects, stored by reference, so selections made here are visible
	 * through the same vector.
	 */
	Vector<SensorInfo> sensorInfos;
	Context context;
	/**
	 * Upper bound on selected entries; with 0, every attempt to check a box is rejected.
	 */
	private int maxCheckCount;

	private CoordinatorLayout coordinatorLayout;

	public SensorAssignmentElementAdapter(Context context,CoordinatorLayout coordinatorLayout,Vector<SensorInfo> sensorInfos,int maxCheckCount)
	{
		super();
		this.context = context;
		this.sensorInfos = sensorInfos;
		this.maxCheckCount = maxCheckCount;
		this.coordinatorLayout = coordinatorLayout;
	}


	public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		CheckBox chbSensorInfo;

		public MyViewHolder(View v)
		{
			super(v);

			chbSensorInfo = v.findViewById(R.id.chbSensorInfo);
			chbSensorInfo.setOnClickListener(this);
		}

		@Override
		public void onClick (View view)
		{
			int pos = getAdapterPosition();
			switch (view.getId()) {
				case R.id.chbSensorInfo:
					// The checkbox has already toggled when onClick runs, so isChecked reports the
					// new state.
					if(((CheckBox)view).isChecked())
					{
						// The count does not yet include this entry. With maxCheckCount 2 and two
						// entries selected, the count is 2 and the third check is undone.
						if(getCountCheckedSensors()>=maxCheckCount)
						{
							warnTooManySelected();
							((CheckBox)view).setChecked(false);
						}
						else
						{
							sensorInfos.get(pos).setSelected(true);
						}
					}
					else
					{
						sensorInfos.get(pos).setSelected(false);
					}
					break;
			}
		}

		/**
		 * Scans the whole vector on every click.
		 */
		private int getCountCheckedSensors()
		{
			int count=0;
			for(int i=0;i<sensorInfos.size();i++)
			{
				if(sensorInfos.get(i).isSelected()) count++;
			}
			return count;
		}

		private void warnTooManySelected()
		{
			Resources res = context.getResources();
			Snackbar snackbar = Snackbar.make(coordinatorLayout,
					res.getText(R.string.sensor_assignment_too_mutch_sensors_selected), Snackbar.LENGTH_LONG);
			snackbar.show();
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sensor_assignment_list_entry, parent, false);
		return new MyViewHolder(v);
	}


	@Override
	public void onBindViewHolder(MyViewHolder holder, int pos)
	{
		holder.chbSensorInfo.setText(sensorInfos.get(pos).getResString());
		// Unreachable sensors are shown unchecked and disabled, but their stored selected flag is
		// left as it was.
		if(sensorInfos.get(pos).isReachable())
		{
			holder.chbSensorInfo.setChecked(sensorInfos.get(pos).isSelected());
			holder.chbSensorInfo.setEnabled(true);
		}
		else
		{
			holder.chbSensorInfo.setChecked(false);
			holder.chbSensorInfo.setEnabled(false);
		}
	}

	@Override
	public int getItemCount()
	{
		return sensorInfos.size();
	}


}
