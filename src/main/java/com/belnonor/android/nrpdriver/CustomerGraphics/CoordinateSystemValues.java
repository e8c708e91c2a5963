/*
 * Formats the end labels of a time-versus-power plot's axes and lays out the axis lines, label
 * anchors and trace rectangle from the measured label text. setXRange and setYRange rewrite the
 * four label strings, taking unit names from string arrays loaded in the constructor.
 * calculateValues must run after them, because it measures those strings with the text paint to
 * size the margins. Results are stored in the public PointF fields and in traceArea, which
 * getTraceArea returns.
 */
package com.belnonor.android.nrpdriver.CustomerGraphics;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belnonor.android.nrpdriver.DataObjects.UnitCalculation;
import com.belnonor.android.nrpdriver.R;

import java.text.DecimalFormat;

public class CoordinateSystemValues {
  public float space_border_to_Label = 5;
  public float space_ax_to_label = 5;
  public float ax_overlay = 8;

  public String axXLeftLabel = "-2 ms";
  public String axXRightLabel = "18 ms";
  public String axYTopLabel = "20 mW";
  public String axYBottomLabel = "0 mW";

  public PointF axisX1 = new PointF();
  public PointF axisX2 = new PointF();
  public PointF axisY1 = new PointF();
  public PointF axisY2 = new PointF();

  public PointF axXLeftLabelPos = new PointF();
  public PointF axXRightLabelPos = new PointF();
  public PointF axYTopLabelPos = new PointF();
  public PointF axYBottomLabelPos = new PointF();

  public RectF traceArea = new RectF();

  public int yAxisUnit;

  /**
   * Shows at most two decimals and drops trailing zeros, so 2.50 becomes "2.5".
   */
  DecimalFormat df = new DecimalFormat("#.##");

  private String[] sResultValues;
  private String[] wResultValues;
  private String[] dBmResultValues;

  private Resources res;

  /**
   * Array order must match the unit indices produced by UnitCalculation and passed to setYRange.
   */
  public CoordinateSystemValues(Resources res) {
    this.res = res;
    sResultValues = res.getStringArray(R.array.trace_time_units);
    wResultValues = res.getStringArray(R.array.result_units_w);
    dBmResultValues = res.getStringArray(R.array.result_units_dBm);
  }

  public void setXRange(double start, int startUnit, double end, int endUnit) {
    StringBuffer buffer = new StringBuffer();

    // left
    int unit = UnitCalculation.findBestSUnit(start);
    // findBestSUnit picks an index into sResultValues, and the value is rescaled into that unit
    // before formatting.
    buffer.append(df.format(UnitCalculation.getSValueInUnit(start, unit)));
    buffer.append(" ");
    buffer.append(sResultValues[unit]);
    axXLeftLabel = buffer.toString();

    // right
    unit = UnitCalculation.findBestSUnit(end);
    buffer.setLength(0);
    buffer.append(df.format(UnitCalculation.getSValueInUnit(end, unit)));
    buffer.append(" ");
    buffer.append(sResultValues[unit]);
    axXRightLabel = buffer.toString();
  }

  /**
   * Values are formatted as given, without rescaling; unit indexes the dBm or W array chosen by
   * usedBm.
   */
  public void setYRange(double start, double end, int unit, boolean usedBm) {
    StringBuffer buffer = new StringBuffer();

    yAxisUnit = unit;

    // bottom
    buffer.append(df.format(start));
    buffer.append(" ");
    if (usedBm) {
      buffer.append(dBmResultValues[unit]);
    } else {
      buffer.append(wResultValues[unit]);
    }
    axYBottomLabel = buffer.toString();

    // top
    buffer.setLength(0);
    buffer.append(df.format(end));
    buffer.append(" ");
    if (usedBm) {
      buffer.append(dBmResultValues[unit]);
    } else {
      buffer.append(wResultValues[unit]);
    }
    axYTopLabel = buffer.toString();
  }

  public RectF getTraceArea() {
    return traceArea;
  }

  public void calculateValues(Paint axisTextPaint, Paint paintXAxis,
                              Paint paintYAxis, Rect paintArea) {
    Rect bounds = new Rect();

    // y axis top label
    String longerYLabel;
    // The label with more characters sets the left margin so both Y labels fit.
    if (axYBottomLabel.length() > axYTopLabel.length()) {
      longerYLabel = axYBottomLabel;
    } else {
      longerYLabel = axYTopLabel;
    }
    axisTextPaint.getTextBounds(longerYLabel, 0, longerYLabel.length(), bounds);
    // Left margin example: 5 + 40 (label width) + 5 + 8 puts the y axis at x = 58.
    axisY2.x = space_border_to_Label + bounds.width() + space_ax_to_label + ax_overlay;
    axisY2.y = paintArea.top;
    axYTopLabelPos.x = space_border_to_Label;
    axYTopLabelPos.y = paintArea.top + bounds.height();

    // x axis right label
    axisTextPaint.getTextBounds(axXRightLabel, 0, axXRightLabel.length(), bounds);
    axisX2.x = paintArea.right;
    // With a bottom of 300 and a label height of 12, the x axis sits at 300 - 5 - 12 - 5 - 8 =
    // 270.
    axisX2.y = paintArea.bottom - space_border_to_Label - bounds.height() -
        space_ax_to_label - ax_overlay;
    axXRightLabelPos.x = paintArea.right - bounds.width();
    axXRightLabelPos.y = axisX2.y + space_ax_to_label + bounds.height();

    // The x axis starts ax_overlay left of the y axis, so it crosses it (50 versus 58 in the
    // example).
    axisX1.x = axisY2.x - ax_overlay;
    axisX1.y = axisX2.y;

    axisY1.x = axisY2.x;
    // The y axis likewise extends ax_overlay below the x axis.
    axisY1.y = axisX2.y + ax_overlay;

    // x axis left label
    axisTextPaint.getTextBounds(axXLeftLabel, 0, axXLeftLabel.length(), bounds);
    // Centres the left x label under the axis origin.
    axXLeftLabelPos.x = axisY2.x - bounds.width() / 2;
    axXLeftLabelPos.y = axisX2.y + space_ax_to_label + bounds.height();

    // y axis bottom label
    axisTextPaint.getTextBounds(axYBottomLabel, 0, axYBottomLabel.length(), bounds);
    // Right-aligns the bottom y label, ending space_ax_to_label before the x axis start.
    axYBottomLabelPos.x = axisX1.x - bounds.width() - space_ax_to_label;
    axYBottomLabelPos.y = axisX1.y;

    traceArea.top = axisY2.y;
    // Insets by the stroke widths so traces do not draw over the axis lines.
    traceArea.left = axisY2.x + paintYAxis.getStrokeWidth();
    traceArea.bottom = axisX2.y - paintXAxis.getStrokeWidth();
    traceArea.right = axisX2.x;
  }
}
