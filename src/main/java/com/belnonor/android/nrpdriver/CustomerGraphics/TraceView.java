/*
 * Draws a measured power trace as a line graph with axes, a dashed trigger-level line, a dashed
 * zero line in dBm mode and a triangle mark for a negative trigger delay, plus an optional short
 * bitmap animation. showValues takes raw samples and settings. It converts the samples in place to
 * dBm or a chosen watt unit through calculateUnitBounds. It then sends the y range to coorSys and
 * the converted samples to traceViewGraph, which turns them into pixel points. onSizeChanged and
 * showValues both recompute the coorSys layout from paintArea, and onDraw paints everything from
 * the state those calls stored.
 */
package com.belnonor.android.nrpdriver.CustomerGraphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.belnonor.android.nrpdriver.DataObjects.SensorInfo;
import com.belnonor.android.nrpdriver.DataObjects.SettingsTrace;
import com.belnonor.android.nrpdriver.DataObjects.UnitCalculation;
import com.belnonor.android.nrpdriver.R;


public class TraceView extends View {

	Paint mCordSysPaintX;
	Paint mCordSysPaintY;
	Paint mTraceLinePaint;

	Paint mTriggerLinePaint;
	Paint mTriggerTimeMarkPaint;
	Paint mTriggerTextPaint;

	Paint mZeroLinePaint;
	
	Paint mCordSysTextPaint;
	Paint mBackgroundPaint;
	
	/**
	 * Filled in the constructor before init runs, because init copies it into mBackgroundPaint.
	 */
	int activityBackgroundColor = 0;
	
	/**
	 * The view size minus padding. onSizeChanged sets it, and coorSys lays out axes and labels
	 * inside it.
	 */
	Rect paintArea = new Rect();
	
	TraceViewGraph traceViewGraph = new TraceViewGraph(); 

	/**
	 * True when the result unit is RESULT_dBm. Otherwise the y axis uses a watt unit.
	 */
	boolean usedBm = false;

	/**
	 * Animation state: animationPicture cycles through the eight swans frames, while
	 * animationAktStep counts frames up to animationMaxStep and then ends the animation.
	 */
	boolean easterEgg = false;
	Bitmap swans[] = new Bitmap[8];
	int animationPicture = 0;
	/**
	 * Frame delay is 1000/16 = 62 ms with integer division, so 50 steps last about 3.1 s.
	 */
	int framesPerSecond = 16;
	int animationMaxStep = 50;
	int animationAktStep = 0;
	
	Resources res = getResources();

    /**
     * Stays null until the first showValues call, so the paint methods that read it check for null
     * first.
     */
    SettingsTrace settings;
	
	CoordinateSystemValues coorSys;

	
	public TraceView(Context context, AttributeSet attrs ) {
		super(context, attrs);
		
		activityBackgroundColor = getBackgroundColor();
		
		coorSys = new CoordinateSystemValues(res);
		
		init();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // account for padding
        paintArea.left = getPaddingLeft();
        paintArea.top = getPaddingTop();
        paintArea.right = w - getPaddingRight();
        paintArea.bottom = h - getPaddingBottom();
		
        // The axis layout is recomputed for the new size from the current text and axis paints.
        coorSys.calculateValues(mCordSysTextPaint,mCordSysPaintX,mCordSysPaintY,paintArea);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// draw background
        canvas.drawRect(paintArea, mBackgroundPaint);
        paintCoorDSys(canvas);
		paintTrace(canvas);
		paintTriggerLine(canvas);
		paintZeroLine(canvas);
		paintTriggerTimeLine(canvas);
		if(easterEgg) {
			paintEasterEgg(canvas);
		}
	}

	
	
	
	/**
	 * These getters return the bounds and unit from the most recent calculateUnitBounds call.
	 */
	public double getMinBound() {
		return minBound;
	}

	public double getMaxBound() {
		return maxBound;
	}

	/**
	 * Stays 0 in dBm mode, because only the watt path picks units.
	 */
	public int getyMaxUnit() {
		return yMaxUnit;
	}

	/**
	 * The val array is overwritten in place by calculateUnitBounds, so the caller gets converted
	 * values back, not the raw ones. RESULT_W scales y in a watt unit; any other value takes
	 * the dBm path for the y range.
	 */
	public void showValues(Double[] val, SettingsTrace settings) {

		this.settings = settings;
		
		// Every later y value (samples, trigger level, bounds) uses this mode, so it is set first.
		usedBm = (settings.getResultUnit()==SensorInfo.RESULT_dBm);
		
		coorSys.setXRange(settings.getTriggerDelay(),settings.getTriggerDelayUnit(),settings.getTraceTime(),settings.getTraceTimeUnit());
		
		if(settings.getResultUnit()==SensorInfo.RESULT_W) {
			calculateUnitBounds(settings, val, false);
			// In watt mode, coorSys gets the chosen watt unit so it can label the axis.
			coorSys.setYRange(minBound, maxBound, yUnit, false);
		}
		else {
			calculateUnitBounds(settings, val, true);
			coorSys.setYRange(minBound, maxBound, 0, true);		
		}
		
        // Recomputed here because the axis labels depend on the new x and y ranges, not only on
        // the view size.
        coorSys.calculateValues(mCordSysTextPaint,mCordSysPaintX,mCordSysPaintY,paintArea);
		
        // The trigger level is converted into the same unit as the already converted samples, so
        // its line lands on the same scale. The delay and trace time share one unit, so only their
        // ratio matters later.
        if(!usedBm)
            traceViewGraph.setVals(val, false,
                minBound,
				maxBound,
                UnitCalculation.getWValueInUnit(settings.getTriggerLevel(),yUnit),
				UnitCalculation.getSValueInUnit(settings.getTriggerDelay(),settings.getTraceTimeUnit()),
				UnitCalculation.getSValueInUnit(settings.getTraceTime(),settings.getTraceTimeUnit()) );
        else
            traceViewGraph.setVals(val, true,
                minBound,
				maxBound,
                UnitCalculation.watt2dBm(settings.getTriggerLevel()),
				UnitCalculation.getSValueInUnit(settings.getTriggerDelay(),settings.getTraceTimeUnit()),
				UnitCalculation.getSValueInUnit(settings.getTraceTime(),settings.getTraceTimeUnit()) );

		// Needs the coorSys layout above, because the trace area comes from it.
		traceViewGraph.CalcPointsPositions(coorSys.getTraceArea());
		
		// While the animation runs it already posts a redraw every frame, so no extra invalidate
		// is issued.
		if(!easterEgg)
			invalidate();
	}
	
	private void paintCoorDSys(Canvas canvas) {
		canvas.drawLine(coorSys.axisX1.x,coorSys.axisX1.y, coorSys.axisX2.x,coorSys.axisX2.y,mCordSysPaintX);
		canvas.drawLine(coorSys.axisY1.x,coorSys.axisY1.y, coorSys.axisY2.x,coorSys.axisY2.y,mCordSysPaintY);

	    canvas.drawText(coorSys.axXLeftLabel,coorSys.axXLeftLabelPos.x,coorSys.axXLeftLabelPos.y,mCordSysTextPaint);
	    canvas.drawText(coorSys.axXRightLabel,coorSys.axXRightLabelPos.x,coorSys.axXRightLabelPos.y,mCordSysTextPaint);
	    canvas.drawText(coorSys.axYTopLabel,coorSys.axYTopLabelPos.x,coorSys.axYTopLabelPos.y,mCordSysTextPaint);
	    canvas.drawText(coorSys.axYBottomLabel,coorSys.axYBottomLabelPos.x,coorSys.axYBottomLabelPos.y,mCordSysTextPaint);
	}

	private void paintZeroLine(Canvas canvas) {
		// Only dBm mode has a zero line. 0 dBm is 1 mW, which lies inside the range, while the
		// watt range always starts at 0.
		if(!usedBm)
			return;

		PointF zeroLinePoint = traceViewGraph.getZeroLinePoint();
		
        Path p = new Path();
        p.moveTo(zeroLinePoint.x, zeroLinePoint.y);
        // The control point lies on the same y as both ends, so the curve is a straight horizontal
        // line.
        p.quadTo(paintArea.width()/2, zeroLinePoint.y, paintArea.width(), zeroLinePoint.y);
		canvas.drawPath(p, mZeroLinePaint);
	}
	
	private void paintTriggerTimeLine(Canvas canvas) {
		int markHeight = 20;
		
		if(settings==null)
			return;
		// Only a negative delay puts the trigger instant inside the trace, so no mark is drawn
		// otherwise.
		if(!(settings.getTriggerDelay()<0))
			return;
		
		PointF start = traceViewGraph.getTriggerTimeLineStart();
		PointF end = traceViewGraph.getTriggerTimeLineEnd();

		Path p = new Path();
        p.moveTo(start.x, start.y);
        p.lineTo(end.x, end.y);
		canvas.drawPath(p, mTriggerLinePaint);
		
		p.reset();
        p.moveTo(start.x, start.y);
        // Filled triangle with its tip on the axis point, 20 px tall and 20 px wide, drawn
        // downward from the bottom edge of the trace area.
        p.lineTo(start.x - (markHeight/2), start.y + markHeight);
        p.lineTo(start.x + (markHeight/2), start.y + markHeight);
        p.lineTo(start.x, start.y);
		canvas.drawPath(p, mTriggerTimeMarkPaint);
		
	}
	
	private void paintTriggerLine(Canvas canvas) {
		if(settings != null) {

		    // The trigger line is recomputed on every draw from the current settings. In watt mode
		    // the level goes through dBm and back to watts, and then into yUnit.
		    double triggerValdBm = UnitCalculation.watt2dBm(settings.getTriggerLevel());
			if(usedBm)
				traceViewGraph.calcTriggerLine(triggerValdBm);
			else
				traceViewGraph.calcTriggerLine(UnitCalculation.getWValueInUnit(UnitCalculation.dBm2watt(triggerValdBm), yUnit));
		}
		
		PointF start = traceViewGraph.getTriggerLineStart();
		PointF end = traceViewGraph.getTriggerLineEnd();
		// A y under 5 px means the level is at or above the top edge, so only a text hint is drawn
		// at a quarter of the height. This includes the default (0,0) before any settings arrive.
		if(start.y<5) {
			canvas.drawText("Trigger ^",start.x,paintArea.height()/4,mTriggerTextPaint);
		}
		else {
	        Path p = new Path();
	        p.moveTo(start.x, start.y);
	        // The control point sits at the same y as the end, so the path is a straight dashed
	        // line.
	        p.quadTo(end.x/2, end.y, end.x, end.y);
		    canvas.drawText("Trigger",start.x,start.y,mTriggerTextPaint);
			canvas.drawPath(p, mTriggerLinePaint);
		}
	}
	
	private void paintTrace(Canvas canvas) {
		// Null until showValues has run once, so nothing is drawn before the first data.
		PointF[] val = traceViewGraph.getGraphPoints();		
		if(val==null)
			return;
		
        Path p = new Path();
		for(int i=0; i<val.length; i++) {
			PointF point = val[i];
			//ToDo evtl. hier auch Steigungen für Kurve berechnen.
			if(i==0)
		        p.moveTo(point.x,point.y);
			else
		        p.lineTo(point.x,point.y);
		}
		canvas.drawPath(p, mTraceLinePaint);
	}
	
	private void paintEasterEgg(Canvas canvas) {
		int startX;
		
		// The x-axis length is split into animationMaxStep equal parts, and the bitmap moves one
		// part per frame.
		float strecke = coorSys.axisX2.x - coorSys.axisX1.x; 
		float part = strecke/animationMaxStep;
		
		Rect src = new Rect(0,0,swans[animationPicture].getWidth()-1, swans[animationPicture].getHeight()-1);
		
		startX = (int)(coorSys.axisX1.x + animationAktStep * part);
		// The 125×100 destination box sits right on top of the x axis.
		int startY = (int)coorSys.axisX1.y-100;
		Rect dst = new Rect(startX,startY,startX+125,startY+100);
		
		canvas.drawBitmap(swans[animationPicture], src, dst, null);
		
		animationPicture++;
		if(animationPicture >= swans.length)
			animationPicture = 0;
		
		animationAktStep++;
		// After the last step the bitmaps are released and the state is reset. The delayed redraw
		// below then paints without the animation.
		if(animationAktStep >= animationMaxStep)
			deactivateEasterEgg();
		
		postInvalidateDelayed(1000 / framesPerSecond);
	}
	
	
    private void init() {        
    	
    	// Text sizes and stroke widths are raw pixel values, not scaled by screen density.
    	mCordSysTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mCordSysTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
    	mCordSysTextPaint.setTextSize(30);
    	
    	mCordSysPaintX = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mCordSysPaintX.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
    	mCordSysPaintX.setStyle(Paint.Style.STROKE);
    	mCordSysPaintX.setStrokeWidth(3);
    	mCordSysPaintX.setStrokeCap(Paint.Cap.ROUND);

    	mCordSysPaintY = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mCordSysPaintY.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
    	mCordSysPaintY.setStyle(Paint.Style.STROKE);
    	mCordSysPaintY.setStrokeWidth(3);
    	mCordSysPaintY.setStrokeCap(Paint.Cap.ROUND);
    	
    	mTraceLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTraceLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    	mTraceLinePaint.setStyle(Paint.Style.STROKE);
    	mTraceLinePaint.setStrokeWidth(5);
    	mTraceLinePaint.setStrokeCap(Paint.Cap.ROUND);

    	mTriggerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTriggerLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
    	mTriggerLinePaint.setStyle(Paint.Style.STROKE);
    	mTriggerLinePaint.setStrokeWidth(2);
    	mTriggerLinePaint.setStrokeCap(Paint.Cap.ROUND);
    	// Pattern of 10 px dash and 10 px gap. The zero line uses the same pattern.
    	mTriggerLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
    	
    	mTriggerTimeMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTriggerTimeMarkPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    	mTriggerTimeMarkPaint.setStyle(Paint.Style.FILL);
    	
    	mTriggerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTriggerTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
    	mTriggerTextPaint.setTextSize(20);

    	mZeroLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mZeroLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
    	mZeroLinePaint.setStyle(Paint.Style.STROKE);
    	mZeroLinePaint.setStrokeWidth(2);
    	mZeroLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
    	
    	mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mBackgroundPaint.setColor(activityBackgroundColor);
    	mBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    
    private int getBackgroundColor() {
    	TypedValue typedValue = new TypedValue();
    	getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
    	
    	// The check accepts any of the color-int value types, because only those carry the color
    	// in data.
    	if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
    	    return typedValue.data;
    	} else {
    	    // windowBackground is not a color, probably a drawable; fall back to white
    	    return -1;
    	}
    }

	

	/**
	 * Results of calculateUnitBounds, which showValues and paintTriggerLine read back.
	 */
	private int yUnit;
	private int yMinUnit, yMaxUnit;
	private double minValue;
	private double maxValue;
    private double minBound;
	private double maxBound;
    
	public void calculateUnitBounds(SettingsTrace set, Double[] val, boolean usedBm) {
		//
		// Bestimme min/max Werte der darzustellenden Werte
		//
		maxValue = -Double.MAX_VALUE;
		minValue = Double.MAX_VALUE;
		int i;
		for(i=0;i<val.length;i++) {
			if(val[i] > maxValue)
				maxValue = val[i];				
			if(val[i] < minValue)
				minValue = val[i];
		}
		//
		// Bestimme Einheiten (dBm, W, mW usw)
		//
		yMinUnit=0; yMaxUnit=0;
		if(!usedBm) {
			yMinUnit = UnitCalculation.findBestWUnit(minValue,-1);
			yMaxUnit = UnitCalculation.findBestWUnit(maxValue,-1);
		}
		// The smaller of the two unit codes is used for the whole axis.
		yUnit = yMinUnit;
		if(yMaxUnit<yMinUnit)
			yUnit = yMaxUnit;
		//
		//  Bestimme obere und untere Begrenzung in yUnit
		//
		maxValue = -Double.MAX_VALUE;
		minValue = Double.MAX_VALUE;
		// The samples are overwritten here, and the caller's array then holds the converted
		// values.
		if(usedBm) {
			for(i=0;i<val.length;i++) {
				val[i] = UnitCalculation.watt2dBm(val[i]);
				if(val[i] > maxValue)
					maxValue = val[i];				
				else if(val[i] < minValue)
					minValue = val[i];
			}
		}
		else {
			for(i=0;i<val.length;i++) {
				val[i] = UnitCalculation.getWValueInUnit(val[i], yUnit);
				if(val[i] > maxValue)
					maxValue = val[i];				
				else if(val[i] < minValue)
					minValue = val[i];
			}
		}
		if(usedBm) {
			// The maximum is rounded up to a multiple of 5 dB, for example -12.3 gives -12 and
			// then ceil(-2.4)·5 = -10.
			maxBound = (float) Math.ceil(maxValue);
			maxBound = (float)(Math.ceil((maxBound/5.0))*5.0);
			// The lower bound is the settings' minimum trace level in dBm, minus a 20 dB margin.
			minBound = UnitCalculation.watt2dBm(set.getMinTraceValue()) + (-20.0);
		}
		else {
			// The maximum is rounded up to 2, 3, 5 or 10 times a power of ten, chosen by the
			// fractional part of log10. For example 420 gives 2.623, so zehner is 2 and the
			// fraction 0.623 picks group 5, which sets maxBound to 500.
			double x = Math.log10(maxValue);
			int zehner = (int)x;
			double groupD = x-zehner;
			int group = 10;
			if(groupD < 0.658f)
				group = 5;
			if(groupD < 0.477f)
				group = 3;
			if(groupD < 0.3f)
				group = 2;
			
			maxBound =  (float) (group*Math.pow(10,zehner));
			minBound = 0;
		}
	}

	
	/**
	 * The frames load as 0,1,2,3,4,3,2,1, so cycling through the array moves back and forth.
	 */
	public void activateEasterEgg() {
		swans[0] = BitmapFactory.decodeResource(res, R.drawable.swans0);
		swans[1] = BitmapFactory.decodeResource(res, R.drawable.swans1);
		swans[2] = BitmapFactory.decodeResource(res, R.drawable.swans2);
		swans[3] = BitmapFactory.decodeResource(res, R.drawable.swans3);
		swans[4] = BitmapFactory.decodeResource(res, R.drawable.swans4);
		swans[5] = BitmapFactory.decodeResource(res, R.drawable.swans3);
		swans[6] = BitmapFactory.decodeResource(res, R.drawable.swans2);
		swans[7] = BitmapFactory.decodeResource(res, R.drawable.swans1);
		
		postInvalidate();
		easterEgg = true;
	}

	
	/**
	 * The bitmaps are dropped and both counters reset, so the next activation starts from the
	 * first frame.
	 */
	public void deactivateEasterEgg() {
		swans[0] = null;
		swans[1] = null;
		swans[2] = null;
		swans[3] = null;
		swans[4] = null;
		swans[5] = null;
		swans[6] = null;
		swans[7] = null;
		animationAktStep = 0;
		animationPicture = 0;
		easterEgg = false;
	}

}
