/*
 * Registers the device's motion and environment sensors on one dedicated handler thread and turns
 * their events into listener callbacks, JSON records inserted into LocalCloud, and a buffered
 * JSONArray of filtered, rounded accelerometer samples. start, stop, restart and destroy manage
 * registration, with verifyCapability creating the thread once and registering each sensor
 * present. Accelerometer readings pass through MistMotionFilter at the sample rate measured by
 * updateSampleRateCounters. Magnetic field events combine with the latest gravity vector into a
 * smoothed compass heading, and pressure events become an altitude. The getters trim the buffer to
 * its newest 60 entries and leave it empty, and most of them hold both the object monitor and the
 * ReentrantLock.
 */
package com.dranotia.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.WindowManager;

import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.filters.MistMotionFilter;
import com.dranotia.android.logging.MistLog;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * The MistSensorManager is a class that when instantiated controls what happens with the sensors while
  * our library is collecting and generating aggregate data.
  *
  */
class MistSensorManager implements SensorEventListener {

	/**
	 * The accelerometer event count is turned into Hz once per window of this many seconds.
	 */
	private static final int SAMPLE_RATE_UPDATE_INTERVAL_SEC = 3;
	private static final int SAMPLE_RATE_UPDATE_INTERVAL_MS = SAMPLE_RATE_UPDATE_INTERVAL_SEC * 1000;
	/**
	 * Default rate argument for registerListener; 2 equals the value of
	 * SensorManager.SENSOR_DELAY_UI.
	 */
	private static final int SCAN_DURATION = 2;
	private static final int SEND_DURATION = 100;
	private static final int HISTORY_FOR_SECS = 1;
	/**
	 * Used as decimal places, not significant digits: accelerometer values are scaled by 10^2,
	 * rounded and scaled back, so they keep two decimals.
	 */
	private static final int NUM_OF_SIGNIFICANT_DIGITS = 2;
	/**
	 * Volatile and set to null by destroy.
	 */
	private volatile MistMotionFilter motionFilter;
	/**
	 * Buffer of filtered accelerometer objects with Time, X, Y and Z, plus anything added through
	 * putSensorInformation; getSensorInformation empties it and destroy sets it to null.
	 */
	private JSONArray sensorInformation;
	/**
	 * sampleRateHz is the last computed rate; sampleRateCount counts accelerometer events since
	 * the window began.
	 */
	private int sampleRateHz, sampleRateCount;
	/**
	 * Start of the current sample-rate window; null after destroy, which makes
	 * updateSampleRateCounters return at once.
	 */
	private volatile Date sampleRateLastSecond;
	private JSONObject aggregateData;
	/**
	 * Rate argument passed to registerListener for every sensor except pressure; it is read only
	 * when verifyCapability registers.
	 */
	private int scanDuration = SCAN_DURATION;
	private Context context;
	/**
	 * The thread whose looper receives every sensor callback; it lives across stop and start and
	 * is quit only by destroy.
	 */
	private HandlerThread sensorHandlerThread;
	private Handler sensorHandler;
	/**
	 * Null whenever listeners are unregistered, so repeated unregisterListeners calls do nothing.
	 */
	private SensorManager sensorManager;
	private String tag;

	//Sensors
	private Sensor accelerometer,
	magneticField,
	gravity,
	pressure,
	gyroscope,
	rotationVector,
	gameRotationVector,
	geomagneticRotationVector,
	gyroscopeUncalibrated;

	// Values used for the heading and altitude calculations
	private double[] gravityValues;
	/**
	 * Latest gravity and magnetic vectors for getRotationMatrix; both stay all zeros until their
	 * first events arrive.
	 */
	private float[] mGravity;
	private float[] mGeomagnetic;
	/**
	 * Last pressure in hPa; 0 means no reading yet, and extractPressure then reports nothing.
	 */
	private float mPressure;
	/**
	 * Compass smoothing state: the filtered sine and cosine of the azimuth, moved 7.5% of the way
	 * toward each new reading.
	 */
	private float mCompassSin;
	private float mCompassCos;
	private float mCompassRate;

	/**
	 * Set true by verifyCapability once a SensorManager is obtained, and false by stop.
	 */
	private boolean isSensorCollectionOn;
	private MistSensorManagerListener mistSensorManagerListener;
	private final TriggerListener triggerListener=new TriggerListener();

	/**
	 * Used together with synchronized; both are reentrant, so nested getter and setter calls on
	 * one thread do not deadlock.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Magnetic field accuracy from 0 (unreliable) to 3 (high), reported along with each heading.
	 */
	private int magneticAccuracy;


	//Constructors
	protected MistSensorManager(MSTCentralManager mistManager, Context context, String tag,
								MistSensorManagerListener mistSensorManagerListener)
	{
		gravityValues = new double[]{0.0, 0.0, 0.0}; // x, y, z axis
		mGravity = new float[]{0, 0, 0};
		mGeomagnetic = new float[]{0, 0, 0};
		mPressure = 0.0f;
		// Sine 0 and cosine 1 start the smoothed compass at azimuth 0 degrees.
		mCompassSin = 0.0f;
		mCompassCos = 1.0f;
		mCompassRate = 0.075f;
		this.magneticAccuracy = 0;

		this.context = context;
		this.aggregateData = new JSONObject();
		this.tag = tag;
		this.motionFilter = new MistMotionFilter();
		this.mistSensorManagerListener = mistSensorManagerListener;
		// The first sample-rate window starts when the object is built, not when sensors start.
		this.sampleRateLastSecond = new Date();
		this.sampleRateCount = 0;
		this.sampleRateHz = 0;
		this.scanDuration = SCAN_DURATION;
	}

	/**
	 * Same as the other constructor except that the registration rate comes from the caller.
	 */
	protected MistSensorManager(MSTCentralManager mistManager, Context context, String tag,
								MistSensorManagerListener mistSensorManagerListener, int scanDuration)
	{
		gravityValues = new double[]{0.0, 0.0, 0.0}; // x, y, z axis
		mGravity = new float[]{0, 0, 0};
		mGeomagnetic = new float[]{0, 0, 0};
		mPressure = 0.0f;
		mCompassSin = 0.0f;
		mCompassCos = 1.0f;
		mCompassRate = 0.075f;
		this.magneticAccuracy = 0;

		this.context = context;
		this.aggregateData = new JSONObject();
		this.tag = tag;
		this.motionFilter = new MistMotionFilter();
		this.mistSensorManagerListener = mistSensorManagerListener;
		this.sampleRateLastSecond = new Date();
		this.sampleRateCount = 0;
		this.sampleRateHz = 0;
		this.scanDuration = scanDuration;
	}

	public boolean isSensorCollectionOn() {
		return this.isSensorCollectionOn;
	}

	/**
	 * Replaces the buffer, turning null into an empty array so later length and put calls have an
	 * array to work on.
	 */
	protected synchronized void setSensorInformation(JSONArray jsObject)
	{
		try
		{
			lock.lock();
			if (jsObject !=null) {
				this.sensorInformation =jsObject ;
			}
			else
				this.sensorInformation = new JSONArray();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Appends one object, creating the buffer first if there is none.
	 */
	protected synchronized void putSensorInformation(JSONObject jsObject)
	{
		try
		{
			lock.lock();
			if (this.sensorInformation !=null) {
				this.sensorInformation.put(jsObject);
			}
			else
			{
				this.sensorInformation = new JSONArray();
				this.sensorInformation.put(jsObject);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Stays 0 until the first three-second window after construction has ended.
	 */
	public int getSensorSampleRate() {
		return sampleRateHz;
	}

	/**
	 * Takes the condensed buffer through getSensorInformation(), which also empties it. If "Date"
	 * occurs anywhere in the serialized array, each entry is rebuilt: for every key other than
	 * "Date" whose value is a JSONObject, that nested object becomes the output entry. For
	 * example, {"Date":"...","Acc":{"X":1}} becomes {"X":1}. Otherwise the array is returned
	 * unchanged.
	 */
	private JSONArray removeRedundantFields()
	{
		JSONArray currentInformation = this.getSensorInformation();
		// A substring test on the whole JSON text, so "Date" in any key or string value leads to
		// the rebuild.
		boolean field = currentInformation.toString().contains("Date");
		if (field)
		{
			JSONArray finalSensorArray = new JSONArray();
		 	JSONArray sensorInformation = currentInformation;
			for (int i = 0; i < sensorInformation.length(); i++)
			{
				JSONObject map = null;
				JSONObject mapfinal = new JSONObject();
				try
				{
					map = sensorInformation.getJSONObject(i);
				}
				catch(JSONException e)
				{
					if (MSTCentralManager.ERROR) {
						MistLog.e(MSTCentralManager.tag, "JSONException in removeRedundantFields");
					}
				}
				if (map != null)
				{
					Iterator<String> keySet = map.keys();
					while (keySet.hasNext())
					{
						String key = keySet.next();
						if ((!key.equalsIgnoreCase("Date"))) {
							try {
								if (map.get(key) instanceof JSONObject) {
									// When several keys hold objects, the last one iterated
									// becomes the entry.
									mapfinal = (JSONObject) map.get(key);
								}
							}
							catch (JSONException e)
							{
									if (MSTCentralManager.ERROR) {
										MistLog.e(MSTCentralManager.tag, "JSONException in removeRedundantFields");
									}
							}
						}
					}
				}
				// Entries with no nested object are dropped instead of added as empty objects.
				if (mapfinal.length() > 0) {
					finalSensorArray.put(mapfinal);
				}
			}
			return finalSensorArray;
		}
		else
			return currentInformation;
	}

	// Keeps only the most recent 60 records
	private JSONArray condenseSensorInformation()
	{
		// With 75 entries this copies indices 15 to 74; with 60 or fewer it returns the buffer
		// object itself rather than a copy.
		JSONArray newSensorInformation = new JSONArray();
		if (sensorInformation.length() > 60) {
			for (int i = sensorInformation.length()-60; i < sensorInformation.length(); i++) {
				try {
					newSensorInformation.put(sensorInformation.get(i));
				} catch (JSONException e) {
					if (MSTCentralManager.ERROR) {
						MistLog.e(MSTCentralManager.tag, "JSONException in condenseSensorInformation");
					}
				}
			}
			return newSensorInformation;
		}
		else {
			return sensorInformation;
		}
	}

	/**
	 * Calculate motion using accelerometer data.
	 *
	 * @return True if more than 8 samples within the sensor data array show significant motion. False otherwise
	 */
	private boolean calculateMotion() {
		int numOfMotion = 0;
		boolean isMoving;
		JSONArray sensorDataArray;

		// get local copy of sensor data array now so that we can unlock it. Then do processing later
		try
		{
			lock.lock();
			// This keeps a reference to the same array object, not a copy of its entries.
			sensorDataArray = sensorInformation;
		}
		finally
		{
			lock.unlock();
		}

		// simple process to determine if there is a significant movement observed
		if (sensorDataArray != null && sensorDataArray.length() > 0)
		{
			// A sample counts as motion when sqrt(x²+y²+z²) is above 0.1. For example, (0.06,
			// 0.06, 0.06) gives about 0.104 and counts. Entries without X, Y or Z throw, so they
			// stay false.
			boolean[] motionMadeArray = new boolean[sensorDataArray.length()];
			// iterate over the sensor array to perform filtering
			for (int i = 0; i < sensorDataArray.length(); i++) {
				try {
					JSONObject entry = sensorDataArray.getJSONObject(i);

					double compositeX = entry.getDouble("X");
					double compositeY = entry.getDouble("Y");
					double compositeZ = entry.getDouble("Z");
					double vectorLength = Math.sqrt(Math.pow(compositeX, 2) + Math.pow(compositeY, 2) + Math.pow(compositeZ, 2));
					boolean motionMade = (vectorLength > 0.1);
					// we record if we detect motion made on each sample, regardless of its previous state
					// in case we have a bit of noise that would give us a false positive
					motionMadeArray[i] = motionMade;
				} catch (JSONException e) { ; }
			}
			for (int i = 0; i < motionMadeArray.length ;  i++)
				numOfMotion = numOfMotion + (motionMadeArray[i]?1:0);
		}
		// At least 9 moving samples are needed whatever the array length, so 9 of 60 gives true. A
		// null or empty buffer gives 0 and therefore false.
		if (numOfMotion > 8) {
			isMoving = true;
		}
		else
			isMoving = false;

		return isMoving;
	}

	/**
	 * The array from the first condense is replaced. The returned array comes from
	 * removeRedundantFields after removeOldData has filtered by time, and because that step takes
	 * the buffer through getSensorInformation(), the buffer is empty when this returns. The nested
	 * calls take the lock and monitor again on the same thread.
	 */
	protected synchronized JSONArray getSensorInformation(Date time) {
		try
		{
			JSONArray sensorInformationArray;
			lock.lock();

			// condense data set before removing old data
			// we have to limit the number of sensor records to send if we are collecting sensor data within short scan/waking period
			// we are thinning the sensorInformation here before we remove any data based on the 'time' because we want to get the most
			// recent data anyway.
			sensorInformationArray = condenseSensorInformation();

			// remove old data based on time so that we can set it as the new data
			removeOldData(time);

			// remove redundant fields to conform to a stand format
			sensorInformationArray = removeRedundantFields();

			return sensorInformationArray;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Convenience method to get the (condensed) items of the sensorInformation array and clear
	 * the array.
	 *
	 */
	protected synchronized JSONArray getSensorInformation() {
		try
		{
			lock.lock();
			JSONArray sensorDataArray = condenseSensorInformation();
			sensorInformation = new JSONArray();
			return sensorDataArray;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Takes the buffer (condensed and emptied), marks the index of each entry whose "Date" parses
	 * earlier than time minus one second, puts the full list back and lets removeElements drop the
	 * marked ones. For example, with time 12:00:05.000 the cutoff is 12:00:04.000, so an entry
	 * dated 12:00:03.900 is marked. Entries without "Date", or whose date fails to parse, are
	 * kept.
	 */
	protected void removeOldData(Date time)
	{
		JSONArray oldDataRemovedSensor = new JSONArray();
		JSONArray sensorInformation = this.getSensorInformation();
		// One slot more than the entries, all set to -1, so a negative sentinel always follows the
		// last marked index.
		int[] forDeletion = new int[sensorInformation.length() + 1];
		Arrays.fill(forDeletion, -1);
		int forDeletionIndex = 0;
		SimpleDateFormat formatter;
		Date mDate;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		// this keeps a 1 second margin to our scan duration
		calendar.setTimeInMillis(calendar.getTimeInMillis()-(1*1000));
		Date timeMinus1Sec = new Date(calendar.getTimeInMillis());
		// Dates are read as UTC with a literal Z suffix; any other layout throws ParseException
		// and that entry is left in place.
		formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
		formatter.setTimeZone(tz);

		// Remove data
		for (int i = 0; i < sensorInformation.length(); i++)
		{
			try
			{
				JSONObject map = sensorInformation.getJSONObject(i);

				if(map.length() > 0 && map.has("Date"))
				{
					mDate = formatter.parse(map.getString("Date"));

					if(mDate.before(timeMinus1Sec)) {

						forDeletion[forDeletionIndex] = i;
						forDeletionIndex++;
					}

				}
			}
			catch(JSONException e)
			{
				if (MSTCentralManager.ERROR)
				{
					MistLog.e(MSTCentralManager.tag,"JSONException in Sensor removeOldData: " + sensorInformation.toString());
				}
			} catch (ParseException e) {
				if (MSTCentralManager.ERROR)
				{
					MistLog.e(MSTCentralManager.tag,"ParseException in removeOldData");
				}
			}
		}
		setSensorInformation(sensorInformation);
		this.removeElements(forDeletion);
	}

	/**
	 * Counts the marked positions up to the first negative sentinel, then copies every entry whose
	 * index is not among them. For example, positions {0, 2, -1} over four entries keep indices 1
	 * and 3. With no marks, size stays 0 and every entry is kept.
	 */
	private void removeElements(int[] positions) {
		JSONArray newList = new JSONArray();
		// This takes the buffer again through getSensorInformation(), which also condenses and
		// empties it.
		JSONArray sensorInformation = getSensorInformation();
		boolean save = true;

		int size = 0;
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] < 0)
			{
				size = i;
				break;
			}
		}
		for (int i = 0; i < sensorInformation.length(); i++) {
			for (int j = 0; j < size; j++) {
				if (i == positions[j])
				{
					save = false;
					break;
				}
				else
					save = true;
			}
			if (save)
			{
				try
				{
					newList.put(sensorInformation.get(i));
				}
				catch(JSONException e)
				{
					if (MSTCentralManager.ERROR)
					{
						MistLog.e(MSTCentralManager.tag,"JSONException in removeElements");
					}
				}
			}
		}
		// An empty result is stored as null, which setSensorInformation turns into an empty array.
		if (newList.length() > 0)
			setSensorInformation(newList);
		else
			setSensorInformation(null);
		// end of removing data
	}

	/**
	 * Gets the SensorManager and marks collection on. It reuses the existing handler thread or
	 * creates it, then registers this listener for each sensor the device reports, so all
	 * callbacks run on that thread's looper.
	 */
	private void verifyCapability() {

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
		{
			this.isSensorCollectionOn = true;
			// Only destroy quits and clears the thread, so a restart reuses it.
			if(sensorHandlerThread == null)
			{
				sensorHandlerThread = new HandlerThread("sensorThread");
				sensorHandlerThread.start();
			}
			if(sensorHandler == null)
				sensorHandler = new Handler(sensorHandlerThread.getLooper());

			if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Accelerometer Sensor:"+"Present");
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				sensorManager.registerListener(this, accelerometer, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Accelerometer Sensor:" + "Absent");
			}


			if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null){
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Magnetic Field Sensor: "+ "Present");
				magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				sensorManager.registerListener(this,magneticField, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Magnetic Field Sensor:"+"Absent");
			}

			if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Gravity Sensor: "+"Present");
				gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
				sensorManager.registerListener(this,gravity, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Gravity Sensor: "+"Absent");
			}

			if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Pressure Sensor: "+"Present");
				pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				// Pressure is registered with a fixed rate argument of 2, not scanDuration.
				sensorManager.registerListener(this,pressure, 2, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Pressure Sensor: "+"Absent");
			}

			if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Gyroscope Sensor: "+"Present");
				gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				sensorManager.registerListener(this,gyroscope, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Gyroscope Sensor: "+"Absent");
			}

			if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Gyroscope Uncalibrated Sensor: "+"Present");
				gyroscopeUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
				sensorManager.registerListener(this,gyroscopeUncalibrated, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Gyroscope Uncalibrated Sensor: "+"Absent");
			}

			if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Rotation Vector Sensor: "+"Present");
				rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
				sensorManager.registerListener(this,rotationVector, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Rotation Vector Sensor: "+"Absent");
			}

			if (sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Geomagnetic Rotation Vector Sensor: "+"Present");
				geomagneticRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
				sensorManager.registerListener(this,geomagneticRotationVector, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Geomagnetic Rotation Vector Sensor: "+"Absent");
			}

			if (sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
				if (MSTCentralManager.DEBUG) MistLog.d(tag, "Game Rotation Vector Sensor: "+"Present");
				gameRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
				sensorManager.registerListener(this,gameRotationVector, scanDuration, sensorHandler);
			} else {
				if (MSTCentralManager.ERROR) MistLog.e(tag, "Game Rotation Vector Sensor: "+"Absent");
			}
		} else {
			if (MSTCentralManager.ERROR) MistLog.e(tag, "SensorManager is Null");
		}

	}

	/**
	 * Rounds to significant digits, not decimals. For example, 123.456f widens to about
	 * 123.45600128 and, with 2 places, becomes 1.2E+2, so the result is 120.0.
	 */
	private double round(float value, int places)
	{
		return BigDecimal.valueOf(value).round(new MathContext(places)).doubleValue();
	}

	// Accuracy of the sensor has changed.
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//accuracy = 0, unreliable
		//accuracy = 1, low accuracy
		//accuracy = 2, medium accuracy
		//accuracy = 3, high accuracy

		if( sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
		{
			// Maps the platform constants onto 3, 2, 1 and 0; any other value becomes 0. Sensors
			// other than magnetic field and pressure are ignored.
			switch (accuracy) {
				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					magneticAccuracy=3;
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					magneticAccuracy=2;
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					magneticAccuracy=1;
					break;
				case SensorManager.SENSOR_STATUS_UNRELIABLE:
					magneticAccuracy=0;
					break;
				default:
					magneticAccuracy=0;
					break;
			}
		}
		else if( sensor.getType() == Sensor.TYPE_PRESSURE )
		{
			if (MSTCentralManager.DEBUG) MistLog.d(tag, "Accuracy of the pressure sensor is " + accuracy);
		}
	}

	/* Called when sensor event occurs */
	@Override
	public void onSensorChanged(SensorEvent event) {


		// Called on the handler thread. Every event starts a record with Time and Accuracy, but
		// only branches that set Type get it sent.
		if( event != null ){

			// Wall-clock milliseconds passed to each listener callback, separate from the event's
			// own timestamp.
			double currentTimeInMillis =(double)System.currentTimeMillis();

			String mType;
			// sensor info is an array. Need to generate json here and save it every update
			JSONObject sensor = new JSONObject();

			try {
				// Adds MSTCentralManager.ToUtcNanos to the event's nanosecond timestamp.
				sensor.put("Time", (event.timestamp + MSTCentralManager.ToUtcNanos));
				sensor.put("Accuracy",event.accuracy);
			}
			catch(Exception e)
			{
				if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-record"+e.getMessage());
			}

			if (MSTCentralManager.VERBOSE) MistLog.v(tag,"Sensor Information Changed. Type = "+event.sensor.getStringType()+" values = "+ Arrays.toString(event.values));

			// Skipped when there is no listener, so after destroy no sample-rate counting or
			// buffering happens. The LocalCloud record gets the raw X, Y and Z with RemovedG
			// false, while the buffer gets the filtered copy.
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				if(event.values != null && this.mistSensorManagerListener!=null) {
					mistSensorManagerListener.didUpdateRawAcceleration(event.values.clone(),currentTimeInMillis);
					updateSampleRateCounters();
					float [] values  = event.values;
					double[] rawAccelerometerValues = new double[values.length];
					for (int i=0; i<values.length; i++)
					{
						rawAccelerometerValues[i] = values[i];
					}

					try{
						mType = "ACCELEROMETER";
						sensor.put("Type", mType);
						sensor.put("RemovedG", false);

						// Raw values from TYPE_ACCELEROMETER
						sensor.put("X", rawAccelerometerValues[0]);
						sensor.put("Y", rawAccelerometerValues[1]);
						sensor.put("Z", rawAccelerometerValues[2]);

						// Add the filtered accelerometer data to the sensor information
						double[] filteredRawAccelerometerValues = motionFilter.filter(rawAccelerometerValues, sampleRateHz);

						// For example, 0.12345 becomes 12.345, rounds to 12 and returns 0.12;
						// -0.005 becomes -0.5, and Math.round gives 0.
						double x = Math.round(filteredRawAccelerometerValues[0] * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS));
						x = x / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS);

						double y = Math.round(filteredRawAccelerometerValues[1] * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS));
						y = y / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS);

						double z = Math.round(filteredRawAccelerometerValues[2] * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS));
						z = z / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS);

						JSONObject filteredObject = new JSONObject();
						// Seconds with a fraction, so 1500 ms gives 1.5.
						filteredObject.put("Time", (double) System.currentTimeMillis() / 1000.0d);
						filteredObject.put("X", x);
						filteredObject.put("Y", y);
						filteredObject.put("Z", z);

						sensorInformation.put(filteredObject);
					}
					catch(Exception e)
					{
						if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Accelerometer"+e.getMessage());
					}
				}
			}
			else if(event.sensor.getType() == Sensor.TYPE_GRAVITY){
				if(event.values != null && this.mistSensorManagerListener!=null) {
					// Kept only for the heading calculation; gravity builds no record, so nothing
					// is sent to LocalCloud.
					mGravity = event.values.clone();
					mistSensorManagerListener.didUpdateGravity(event.values.clone(), currentTimeInMillis);
				}
			}

			else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
				if(event.values != null && this.mistSensorManagerListener!=null) {
					try{
						mType = "MAGNETICFIELD";
						sensor.put("Type", mType);

						sensor.put("X",event.values[0]);
						sensor.put("Y",event.values[1]);
						sensor.put("Z",event.values[2]);
						mGeomagnetic = event.values.clone();
						// The heading is recomputed on every magnetic event using whatever gravity
						// vector was stored last.
						extractHeading();
						if(mistSensorManagerListener!=null)
							mistSensorManagerListener.didUpdateMagneticField(event.values.clone(),currentTimeInMillis);
					}
					catch(Exception e)
					{
						if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Magnetic field"+e.getMessage());
					}
				}
			}
			else if(event.sensor.getType() == Sensor.TYPE_PRESSURE){
				// Unlike the other branches, this one does not require a listener; extractPressure
				// checks for one itself.
				if(event.values != null){
					try{
						mType = "PRESSURE";
						sensor.put("Type", mType);

						sensor.put("hPa",event.values[0]);
					}
					catch(Exception e){
						if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Pressure"+e.getMessage());
					}
					// Stored after the JSON step, so the altitude is still computed if building
					// the record fails.
					mPressure = event.values[0];
					extractPressure();
				}
			}
 			else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
				// Gyroscope values only reach the listener; no Type is set, so no record is sent.
				if(event.values != null &&this.mistSensorManagerListener!=null) {
					mistSensorManagerListener.didUpdateGyroscope(event.values.clone(),currentTimeInMillis);
				}
			}
			else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED){
				if(event.values != null && this.mistSensorManagerListener!=null) {
					 mistSensorManagerListener.didUpdateUncalibratedGyroscope(event.values.clone(),currentTimeInMillis);
				}
			}
			else if(event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR){
				// Rotation vector and geomagnetic rotation vector have no branch, so their events
				// only build a record without Type, which is never sent.
				if(event.values != null && this.mistSensorManagerListener!=null) {
					try{
					double w = 0.0d;

					// derive W from the unit quaternion when it is not supplied
					if (event.values.length > 3)
						w = event.values[3];
					else
						w = Math.sqrt(1-(event.values[0]*event.values[0]+event.values[1]*event.values[1]+event.values[2]*event.values[2]));
					mType = "QUATERNION";
					sensor.put("Type", mType);
					sensor.put("X",event.values[0]);
					sensor.put("Y",event.values[1]);
					sensor.put("Z",event.values[2]);
					sensor.put("W",w);
					}
					catch(Exception e)
					{
						if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Quaternion"+e.getMessage());
					}
					// Outside the try, so the listener is called even when building the record
					// fails.
					mistSensorManagerListener.didUpdateGameRotationVector(event.values.clone(),currentTimeInMillis);
				}
			}

			// send sensor data to localcloud if there was a change
			if (sensor.has("Type"))
				LocalCloud.getInstance().insert(sensor);
		}
	}

	/**
	 * This method processes the values collected during the
	 * onSensorChanged event to calculate the currentHeading
	 */
	private void extractHeading(){
		// Both arrays are null only after destroy.
		if(mGravity!=null && mGeomagnetic!=null){
			float R[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic);
			if (success) {
				float[] adjustedRotationMatrix = new float[9];
				// The rotation matrix is remapped by the current display rotation, so the heading
				// follows how the screen is turned.
				WindowManager windowService=((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
				int orientation = windowService.getDefaultDisplay().getRotation();

				switch (orientation) {
					case Surface.ROTATION_0:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, adjustedRotationMatrix);
						break;
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, adjustedRotationMatrix);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, adjustedRotationMatrix);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, adjustedRotationMatrix);
						break;
				}

				float[] values = new float[3];
				SensorManager.getOrientation(adjustedRotationMatrix, values);

				// low-pass filter the azimuth on its sine and cosine
				mCompassCos += mCompassRate * (Math.cos(values[0]) - mCompassCos);
				mCompassSin += mCompassRate * (Math.sin(values[0]) - mCompassSin);

				values[0] = (float) (Math.atan2(mCompassSin, mCompassCos) * (180.0f / Math.PI));

				// atan2 returns -180 to 180, so negatives are shifted into 0 to 360; -90 becomes
				// 270.
				if (values[0] < 0.0f) {
					values[0] += 360.0f;
				}

				if(mistSensorManagerListener!=null)
				{
					mistSensorManagerListener.didUpdateHeading(values[0],magneticAccuracy,mGeomagnetic);
				}
			}
		}

	}

	/**
	 * This method processes the values collected during the
	 * onSensorChanged event to calculate the altitude
	 */
	private void extractPressure(){
		// 0 is the start value, meaning no pressure has arrived yet.
		if (mPressure != 0.0f){

			// Measured against standard sea-level pressure, so a reading of 1013.25 hPa gives an
			// altitude of 0.
			float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, mPressure);

			if(mistSensorManagerListener!=null)
			{
				mistSensorManagerListener.didUpdateAltitude(mPressure,altitude);
			}
		}

	}

	/**
	 * Earlier registrations are dropped first, so each sensor ends up registered once. An existing
	 * buffer is kept. After destroy, context is null and verifyCapability cannot get a
	 * SensorManager.
	 */
	protected synchronized void start()
	{
		this.unregisterListeners();
		this.cleanUpSensors();
		if(sensorInformation==null) {
			sensorInformation = new JSONArray();
		}

		if (MSTCentralManager.INFO) MistLog.i(tag, "Starting Sensor Scan");
		this.verifyCapability();
	}


	/**
	 * Takes effect only at the next start, because registration reads scanDuration only then.
	 */
	public void setScanDuration(int scanDuration) {
		this.scanDuration = scanDuration;
	}

	/**
	 * The handler thread is kept for the next start; the buffer is emptied.
	 */
	protected synchronized void stop()
	{
		this.unregisterListeners();
		this.cleanUpSensors();
		if (MSTCentralManager.INFO) MistLog.i(tag, "Stopping Sensor Scan");
		sensorInformation = new JSONArray();
		this.isSensorCollectionOn = false;
	}

	/**
	 * Holds the lock across stop and start so getters on other threads cannot run between them.
	 */
	protected synchronized void restart()
	{
		try
		{
			lock.lock();
			this.stop();
			this.start();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Unlike stop, this quits the handler thread and nulls the listener and state arrays, so this
	 * instance cannot be started again.
	 */
	protected synchronized void destroy()
	{
		this.unregisterListeners();
		this.cleanUpHandlerThreads();
		this.cleanUpSensors();
		sensorInformation = null;
		context = null;
		aggregateData = null;
		motionFilter = null;
		mistSensorManagerListener = null;
		sampleRateLastSecond = null;
		aggregateData = null;

		gravityValues = null;
		mGravity = null;
		mGeomagnetic = null;
	}

	/**
	 * Counts each accelerometer event. Once at least three seconds have passed, it sets Hz to
	 * count / 3 using integer division and starts a new window. For example, 155 events gives 51
	 * Hz.
	 */
	private synchronized void updateSampleRateCounters() {

		if(sampleRateLastSecond==null)
			return;

		sampleRateCount++;

		Date mCurrentDate = new Date();

		if (mCurrentDate.getTime()-sampleRateLastSecond.getTime() >= MistSensorManager.SAMPLE_RATE_UPDATE_INTERVAL_MS) {
			sampleRateHz = sampleRateCount / MistSensorManager.SAMPLE_RATE_UPDATE_INTERVAL_SEC;
			sampleRateLastSecond = mCurrentDate;
			sampleRateCount = 0;
			if (MSTCentralManager.DEBUG) MistLog.d(tag, "Sensor sample rate = " + sampleRateHz + " Hz");
		}
	}

	private synchronized void unregisterListeners()
	{
		if(sensorManager!=null)
		{
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager.unregisterListener(this, gameRotationVector);
			sensorManager.unregisterListener(this, magneticField);
			sensorManager.unregisterListener(this, gravity);
			sensorManager.unregisterListener(this, pressure);
			sensorManager.unregisterListener(this, gyroscope);
			sensorManager.unregisterListener(this,gyroscopeUncalibrated);
			sensorManager.unregisterListener(this, rotationVector);
			sensorManager.unregisterListener(this, geomagneticRotationVector);
			// Clearing the manager makes later calls skip this block until verifyCapability gets a
			// new one.
			sensorManager= null;
		}
	}

	private void cleanUpSensors()
	{
		accelerometer = null;
		rotationVector = null;
		geomagneticRotationVector = null;
		magneticField = null;
		gravity = null;
		gyroscope = null;
		pressure = null;
		gyroscopeUncalibrated = null;

	}

	private void cleanUpHandlerThreads()
	{
		if(sensorHandler != null)
			sensorHandler = null;
		if(sensorHandlerThread != null){
			// quitSafely lets messages already queued on the looper finish before the thread
			// stops.
			sensorHandlerThread.quitSafely();
			sensorHandlerThread=null;
		}
	}

	/**
	 * Appends the report as the newest buffer entry, so it survives the trim to 60, then takes and
	 * empties the whole condensed buffer under the key "Sensor".
	 */
	private void sendInfo(JSONObject aggrgetedDataReport) {
		if (MSTCentralManager.DEBUG) MistLog.d(tag,"Sending Sensor Info");

		synchronized (this)
		{
			JSONObject allSensors = new JSONObject();
			try
			{
				putSensorInformation(aggrgetedDataReport);
				allSensors.put("Sensor",getSensorInformation());
		 	}
			catch(JSONException e)
			{
				if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag,"JSONException in sendInfo Sensor");
			}
		}
	}
}
