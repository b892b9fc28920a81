/*
 * Registers for accelerometer readings at game rate, converts each reading to multiples of g and
 * compares its squared size with the squared threshold. Readings before nextShakeTime are dropped.
 * A shake moves nextShakeTime forward by minInterval, and resetDetector moves it to now plus the
 * shake downtime from the application's settings. startListening must run first to set the
 * threshold, and stopListening releases the sensor.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.oblenex.currencyeyes.MultilingApplication;

/**
 * Detects shakes of the device with the accelerometer and reports each one to the listener.
 * A shake is a reading whose acceleration reaches the threshold set by the sensitivity. After a
 * reported shake the next one is taken no sooner than the minimum interval; after resetDetector
 * no sooner than the shake downtime of the settings.
 */
public class ShakeDetector implements SensorEventListener
{
	public final Context context;
	public final SensorManager sensorManager;
	public final Sensor accelerometer;
	
	public ShakeListener listener = null;
	
	/** The least time in ms between two reported shakes. */
	public int minInterval = 0;
	
	/** The acceleration in g that a reading must reach to count as a shake. */
	public float threshold = 0;
	
	/** The uptime in ms before which readings are ignored. */
	public long nextShakeTime = 0;
	
	public ShakeDetector(Context context)
	{
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Without the sensor service the sensor stays null, which isAvailable reports.
		accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
	}
	
	public void setMinInterval(int minInterval)
	{
		this.minInterval = minInterval;
	}
	
	/** The device has an accelerometer. */
	public boolean isAvailable()
	{
		return accelerometer != null;
	}
	
	/**
	 * Start reading the accelerometer.
	 * @param sensitivity 2 to 100, the higher the gentler the shake: 100 needs 1.3 g, the default
	 * 70 needs 2.8 g and 2 needs 6.2 g.
	 */
	public void startListening(int sensitivity)
	{
		// Float division keeps fractional steps: each point of sensitivity below 100 adds 0.05 g.
		threshold = 1.3F + (100 - sensitivity) / 20.0F;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void stopListening()
	{
		sensorManager.unregisterListener(this);
	}
	
	/** Ignore the shakes of the next downtime, for example while a new currency is announced. */
	public void resetDetector()
	{
		// Uptime does not jump when the wall clock is changed. The downtime is in milliseconds.
		nextShakeTime = SystemClock.uptimeMillis()
			+ ((MultilingApplication) context.getApplicationContext()).getPrefs().shakeDowntime;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The same clock as resetDetector, so the two times can be compared.
		long now = SystemClock.uptimeMillis();
		if (listener == null || now < nextShakeTime)
			return;
		
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Comparing squares avoids a square root. At rest a reading is about 1 g, and 1 is below
		// 2.8 squared (7.84), so no shake is counted. A reading of (2, 2, 1) g gives 9 and counts.
		if (x * x + y * y + z * z < threshold * threshold)
			return;
		
		// Blocks further shakes for minInterval ms after this one. With 0 the very next reading
		// may count again.
		nextShakeTime = now + minInterval;
		listener.onShake();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
