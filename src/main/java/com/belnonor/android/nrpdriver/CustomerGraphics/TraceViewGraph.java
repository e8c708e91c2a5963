/*
 * Maps converted trace samples into pixel coordinates inside a given drawing rectangle and derives
 * the positions of the zero line, trigger-level line and trigger-time line. setVals must come
 * before CalcPointsPositions, which sets drawArea and the scale factors. calcTriggerLine then
 * reuses those factors. The point array is swapped under a lock so readers see either the old
 * array or the fully built new one.
 */
package com.belnonor.android.nrpdriver.CustomerGraphics;

import android.graphics.PointF;
import android.graphics.RectF;

public class TraceViewGraph {

	double xMinVal = 0.0;
	double xMaxVal = 0.0;
	double yMinVal = 0.0;
	double yMaxVal = 0.0;
	double triggerDelay = 0.0;
	double traceTime = 0.0;
	double triggerVal = 0.0;
	Double[] measureValues;
	
	PointF[] graphPoints;
	RectF drawArea;
	
	float scaleX;
	float scaleY;
	
	boolean usedBm;
	
	PointF triggerLineStart = new PointF();
	PointF triggerLineEnd = new PointF();

	PointF triggerTimeLineStart = new PointF();
	PointF triggerTimeLineEnd = new PointF();

	PointF zeroLinePoint = new PointF();
	
    /**
     * Guards only the graphPoints reference, not the other fields.
     */
    private final Object lock = new Object();
    
	TraceViewGraph() {
	}
	

	public PointF getTriggerLineStart() {
		return triggerLineStart;
	}

	
	public PointF getTriggerLineEnd() {
		return triggerLineEnd;
	}

	public PointF getZeroLinePoint() {
		return zeroLinePoint;
	}

	public PointF getTriggerTimeLineStart() {
		return triggerTimeLineStart;
	}

	public PointF getTriggerTimeLineEnd() {
		return triggerTimeLineEnd;
	}

	
	public PointF[] getGraphPoints() {
        synchronized(lock)
        {
    		return graphPoints;
        }
	}

	public void setVals(Double[] val, boolean usedBm, double yMin, double yMax, double triggerVal, double triggerDelay, double traceTime) {
		this.measureValues = val;
		this.usedBm = usedBm;
		this.yMinVal = yMin;
		this.yMaxVal = yMax;
		// The x axis counts sample indices, so n samples span 0 to n-1.
		this.xMaxVal = val.length-1;
		xMinVal = 0.0;
		this.triggerVal = triggerVal;
		this.triggerDelay = triggerDelay;
		this.traceTime = traceTime;
	}

	/**
	 * Each sample maps to x = left + i·scaleX and y = height − (v − yMin)·scaleY. For example,
	 * with height 400 and y range −60 to −10, scaleY is 8, so −30 maps to 400 − 240 = 160.
	 */
	public void CalcPointsPositions(RectF traceArea) {
		float x;
		float y;
		
		drawArea = traceArea;
		
		double xLength = xMaxVal - xMinVal;
		double yLength = yMaxVal - yMinVal;

        scaleX = (float) (drawArea.width() / xLength);
        scaleY = (float) (drawArea.height() / yLength);

        PointF newPoints[] = new PointF[measureValues.length];
        		
        for (int i=0; i<measureValues.length; i++){

            x = i;
            y = (float) (measureValues[i] - yMinVal);

            // now scale
            x = x * scaleX;
            y = y * scaleY;
            
            //invert y values
            y = drawArea.height() - y;

            // translate to d. graph x0,y0
            x = x + drawArea.left;
            
            newPoints[i] = new PointF(x,y);
        }
        
        
		//
		// Calculate ZeroLine
		//
		x = 0;
        y = (float) (0.0 - yMinVal);
        y = y * scaleY;
        y = drawArea.height() - y;
        x = x + drawArea.left;

		zeroLinePoint.x = x;
		zeroLinePoint.y = y;
		
		//
		// Calculate Trigger Time Line
		//
        x = (int)(-triggerDelay/traceTime * xLength);
        x = x * scaleX;
        x = x + drawArea.left;
        y = drawArea.bottom;
		triggerTimeLineStart.x = x;
		triggerTimeLineStart.y = y;

        y = drawArea.top;
		triggerTimeLineEnd.x = x;
		triggerTimeLineEnd.y = y;

        // Publishes the finished array in one step for getGraphPoints.
        synchronized(lock)
        {
            graphPoints = newPoints;
        }
	}
	
	/**
	 * Uses drawArea and scaleY from the last CalcPointsPositions call and applies the same y
	 * mapping as the samples.
	 */
	public void calcTriggerLine(double triggervalue) { 
		float x,y;
        
        y = (float) (triggervalue - yMinVal);
        // now scale
        y = y * scaleY;
        //invert y values
        y = drawArea.height() - y;

        x = drawArea.left;
		triggerLineStart.x = x;
		triggerLineStart.y = y;
		
		triggerLineEnd.x = drawArea.right;
		triggerLineEnd.y = y;
	}
	
}
