/*
 * Static helpers that pick a display unit index from 0 to 3 for a power, time or frequency value
 * and rescale values between indexes, each step being a factor of 1000. In the power helpers,
 * index UNIT_dBm (4) passes values through unscaled. findBestWUnit adds hysteresis so the chosen
 * power unit does not flip back and forth near a boundary, and watt2dBm and dBm2watt convert
 * between the two power scales.
 */
package com.belnonor.android.nrpdriver.DataObjects;

public class UnitCalculation {

	private static final int UNIT_dBm = 4;
	
	private final static int[] WATT_UNIT_VALUES = { 1, 1000, 1000000, 1000000000 };
	private final static int[] SECONDS_UNIT_VALUES = { 1, 1000, 1000000, 1000000000 };
	private final static int[] FREQUENCY_UNIT_VALUES = { 1, 1000, 1000000, 1000000000 };
	
	public static int findBestWUnit(double akt_val, int unit_old) {

		int unit_akt = 0;
		// Takes the first index whose scaled value reaches 1; 0.0005 gives 0.0005, 0.5, then 500
		// at index 2. Zero never reaches 1 and is clamped to 3.
		for (unit_akt = 0; unit_akt < 4; unit_akt++) {
			double val = akt_val * WATT_UNIT_VALUES[unit_akt];
			if (Math.abs(val) >= 1.0) {
				break;
			}
		}

		if(unit_akt == 4)
		{
			unit_akt = 3;
		}
		// hysteresis check
		if (unit_old >= 0 && unit_akt != unit_old) {
			double val = getWValueInUnit(akt_val, unit_old);
			if (unit_akt < unit_old) {
				if (val <= upperHysteresis) {
					return unit_old;
				}
			} else {
				if (val >= lowerHysteresis) {
					return unit_old;
				}
			}
		}
		
		return unit_akt;
	}

	public static int findBestHzUnit(double akt_val) {

		int unit_akt = 0;
		// 2.4e9 gives 2.4e9, 2.4e6 and 2400, then 2.4 at index 3.
		for (unit_akt = 0; unit_akt < 4; unit_akt++) {
			double val = akt_val / FREQUENCY_UNIT_VALUES[unit_akt];
			if (Math.abs(val) <= 999.0) {
				break;
			}
		}
		
		if(unit_akt == 4)
		{
			unit_akt = 3;
		}
		
		return unit_akt;
	}
	
	public static int findBestSUnit(double akt_val) {

		int unit_akt = 0;
		for (unit_akt = 0; unit_akt < 4; unit_akt++) {
			double val = akt_val * SECONDS_UNIT_VALUES[unit_akt];
			if (Math.abs(val) >= 1.0) {
				break;
			}
		}
		
		if(unit_akt == 4)
		{
			unit_akt = 3;
		}
		
		return unit_akt;
	}

	
	private final static float lowerHysteresis = 0.9f;
	private final static float upperHysteresis = 1100.0f;

	
	public static double getWValueInUnit(double value, int unit)
	{	
		if (unit == UNIT_dBm)
			return value;
		
		return value * WATT_UNIT_VALUES[unit];
	}
	
	public static double convertWValueToUnit(double value, int fromUnit, int toUnit)
	{
		double ret = value;
		if (fromUnit == UNIT_dBm)
			return value;

		int dUnit = (toUnit - fromUnit);
		// 0.5 moved from index 1 to 2 gives 500.
		if (dUnit > 0) {
			ret *= WATT_UNIT_VALUES[dUnit];
		}
		else if (dUnit < 0) {
			ret /= WATT_UNIT_VALUES[-dUnit];
		}
		
		return ret;
	}
	
	public static double convertSValueToUnit(double value, int fromUnit, int toUnit)
	{		
		double ret = value;
		int dUnit = (toUnit - fromUnit);
		if (dUnit > 0) { //milli->micro
			ret *= SECONDS_UNIT_VALUES[dUnit];
		}
		else if (dUnit < 0) { //micro->milli
			ret /= SECONDS_UNIT_VALUES[-dUnit];
		}
			
		return ret;
	}
	
	public static double convertHzValueToUnit(double value, int fromUnit, int toUnit)
	{
		double ret = value;
		int dUnit = (toUnit - fromUnit);
		// Runs opposite to the other converters: a higher index divides, so 1e6 from index 0 to 2
		// gives 1.
		if (dUnit > 0) { //kHz->Mhz
			ret /= FREQUENCY_UNIT_VALUES[dUnit];
		}
		else if (dUnit < 0) { //GHz->Mhz
			ret *= FREQUENCY_UNIT_VALUES[-dUnit];
		}
			
		return ret;
	}
	
	public static double getSValueInUnit(double value, int unit)
	{
		return value * SECONDS_UNIT_VALUES[unit];
	}
	
	public static double getHzValueInUnit(double value, int unit)
	{
		return value / FREQUENCY_UNIT_VALUES[unit];
	}
	

	public static double watt2dBm(double watt) {
		// Zero has no logarithm and maps to -70; otherwise 1e-3 gives 0 and 1 gives 30, with the
		// sign dropped and the result rounded through float.
		if (watt == 0.0)
		{
			return -70.0;
		}
		return (float)(10 * (Math.log10(Math.abs(watt)) + 3.0));
		
	}

	// in watt
	public static double dBm2watt(double dbm) {
		// 0 gives 1e-3 and 30 gives 1, rounded through float.
		return (float)Math.pow(10, dbm / 10 - 3);
	}
	
	private static double roundValueLength(double val, int length) {
		// For 3.14159 and length 2, round(314.159) = 314, which divided by 100 gives 3.14.
		double c = Math.pow(10, length);
		double ret = Math.round(val * c) / c;

		return ret;
	}
}
