/*
 * Holds distance, time and speed conversion constants, with helpers for speed, miles and gradient.
 */
package oz.mobile.common;

public class UnitConverter
{
	public static final double METER2MILE = 0.0006214;
	public static final int METER2KILOMETER = 1000;
	
	public static final int NANO_PER_SECOND = 1000000000;
	public static final int MILLI_PER_SECOND = 1000;
	public static final int MILLI_PER_MINUTE = 60000;
	public static final int MILLI_PER_HOUR = 3600000;
	public static final int SECONDS_PER_MINUTE = 60;
	public static final int MINUTE_PER_HOUR = 60;
    
    /**
     * Equals 3.6, so 10 m/s becomes 36 km/h.
     */
    public static final float METER_PER_SECOND_TO_KILOMETER_PER_HOUR = (3600.0f / 1000.f);
	
	public static float meterPerSecondToKilometerPerHour(float meterPerSecond)
	{
		return (METER_PER_SECOND_TO_KILOMETER_PER_HOUR * meterPerSecond);
	}
	
	public static double meterToMile(double meter)
	{
		return (meter * METER2MILE);
	}
	
	public static double mileToMeter(double mile)
	{
		// Divides by the same factor, so meterToMile and mileToMeter undo each other.
		return (mile / METER2MILE);
	}	
	
	public static double calculateGardient(double distance, double height_change)
	{
		// Rise over run: a 5 m climb over 100 m gives 0.05. A distance of zero gives Infinity, or
		// NaN when the height change is also zero.
		return (height_change /  distance);
	}
}
