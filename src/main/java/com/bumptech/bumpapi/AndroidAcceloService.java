/*
 * Detects physical bumps from accelerometer samples and, on a detection, records the timestamp in
 * the shared data manager and gives delayed feedback. Each sensor event converts readings to g,
 * computes a scaled sum of per-axis changes, stores it in BUFLEN-long ring buffers, and compares
 * it with thresholds and a moving average of earlier values, all read from the data manager. A
 * detection stops listening and schedules a timer task that notifies the listener, plays a sound
 * and vibrates; listening resumes only when startListeningForBumps is called again. Buffers and
 * counters are static, so every instance shares them.
 */
package com.bumptech.bumpapi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class AndroidAcceloService implements BumpDataManagerListener {
	protected final static int BUFLEN = 100;
	/**
	 * Multiplies every difference sum; set by the constructor and updateSensitivity, and whenever
	 * the "bumpsensitivity" record changes.
	 */
	protected static float ANDROID_ACC_SCALE = 0;
	BumpAcceloListener listener;
	
	private SensorManager mSensorManager;
	private float lastX, lastY, lastZ;
	private boolean isListening;
	private final long bumpFireDelay = 30;
	private Vibrator vibrator;
	private MediaPlayer bumpSound;
	
	static int bumpcount = 0;
	static double curx = 0, cury = 0, curz = 0;
	/**
	 * cycle counts all samples and indexes the ring buffers modulo BUFLEN, bumpcycle counts
	 * samples since the last detection, and suppresshowlongago counts samples since the last
	 * reset.
	 */
	static int cycle = 0, bumpcycle, suppresshowlongago;
	static double xx[], yy[], zz[];
	static double acc1[], acc2[], ttt[];
	
	private BumpDataManager dataManager = BumpDataManager.getInstance();
	
	@Override
	public boolean recordUpdated(String recordName) {
		// Called by the data manager for the record registered in the constructor; the new scale
		// applies to all instances because the field is static.
		ANDROID_ACC_SCALE = (float) dataManager.getRecDouble("bumpsensitivity");
		return true;
	}

    public AndroidAcceloService(Context context, float sensitivity) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) (context.getSystemService(Context.VIBRATOR_SERVICE));
		dataManager.addRecListeners("bumpsensitivity", this);
		ANDROID_ACC_SCALE = sensitivity;
		bumpSound = MediaPlayer.create(context, BumpResources.raw.bump_blip);
        isListening = false;
        this.resetSensor();
    }
    
	public void resetSensor() {
		this.lastX = 0;
		this.lastY = 0;
		// The first sample's difference is measured against (0, 0, -1) g.
		this.lastZ = -1;
		// Starting at 100 lets the more-than-12-samples gap check pass for the first detection.
		bumpcycle = 100;
		// Zero here blocks detections until more than lookback+4 samples have arrived after a
		// reset.
		suppresshowlongago = 0;
		bumpcount = 0;
		xx = new double[BUFLEN];
		yy = new double[BUFLEN];
		zz = new double[BUFLEN];
		acc1 = new double[BUFLEN];
		acc2 = new double[BUFLEN];
		ttt = new double[BUFLEN];	
	}

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        double d_accel;				
		float curX;
		float curY;
		float curZ;
		
        public void onSensorChanged(SensorEvent event) {
        	
            float[] values = event.values;

		  // number of past samples used for the moving average
		  int             lookback = (int) (dataManager.getRecDouble("accelpretime") * 89.0 + 2.0);
					      
		  double          bumptrigger1 = dataManager.getRecDouble("accelbumpthresh1");            // 1st-criteria for bumpdetect
		  double          bumptrigger2 = dataManager.getRecDouble("accelbumpthresh2");             // accel value for 2nd-criteria for bumpdetect
		  double          minaccum_threshold = dataManager.getRecDouble("accelprethresh");             // moving average limit for 1st-criteria
		  
		  // convert to the unit [g]
		  curX = values[0] / 9.80665f;
		  curY = values[1] / 9.80665f;
		  curZ = values[2] / 9.80665f;
		  
		  // accel = sum of acceleration differences by 3 axes (absolute value)
          d_accel = ANDROID_ACC_SCALE * (Math.abs( curX - lastX) + Math.abs( curY - lastY) + Math.abs( curZ - lastZ));
          
          // overwrite recent values of acceleration of x, y, z
          lastX = curX;
          lastY = curY;
          lastZ = curZ;
          
		  //  log the accelerometer data in arrays
		  xx[cycle % BUFLEN] = lastX;
		  yy[cycle % BUFLEN] = lastY;  
		  zz[cycle % BUFLEN] = lastZ;  
		  acc1[cycle % BUFLEN] = d_accel;
		  ttt[cycle % BUFLEN] = System.currentTimeMillis() / 1000.0;
		  
		  //  moving average calculation 
		  double d_accel_move_avg = 0.0;
		  double moving_average_samples = 0.0;
		  // Averages acc1 from cycle-lookback-2 up to cycle-3, skipping the current sample and the
		  // two before it so the spike itself does not lift the baseline; with lookback 46 that is
		  // 46 values.
		  for (int i = -(lookback + 2); i < -2; i++)
		  {
		    int idx = (cycle+i) % BUFLEN;
		    // Java's % keeps the dividend's sign, so early negative indexes wrap by adding BUFLEN.
		    if(idx<0) idx += BUFLEN;
			double m = acc1[idx];
			d_accel_move_avg += m;
			moving_average_samples++;
		  }
		  
		  d_accel_move_avg /= moving_average_samples;
		  acc2[cycle % BUFLEN]  = d_accel_move_avg;

		  // crit1 : candidate for bump (accel>bumptrigger1) & (mave<minaccum_threshold)
		  // crit2 : candidate for bump (accel>bumptrigger2)
		  if (((d_accel > bumptrigger1) && (d_accel_move_avg < minaccum_threshold)) || (d_accel > bumptrigger2))
		  {
	        // Three gates must pass: enough total samples, enough samples since the last reset,
	        // and more than 12 samples since the last detection.
	        if (cycle > (lookback + 4)) 
	        {
	          if (suppresshowlongago > (lookback + 4)) 
	          {
	             if (bumpcycle > 12) 
	             { // bump detected
	            	 // Appends the sample's time in seconds to the space-separated record and
	            	 // marks it for sending.
	            	 String btimes = dataManager.getRecString("bumptimes");
	            	 btimes += " " + StringUtil.format(ttt[cycle % BUFLEN]);
	            	 dataManager.setRecString("bumptimes", btimes);
	            	 dataManager.setRecSendStatus("bumptimes", 1);
	            	 bumpOccured();
	            	 bumpcount++;
	            	 bumpcycle = 0;
	             }	 
	             else 
	             { 
	               // accel spike but already recently past bump 
	             }   
	          }
	          else 
	          {
	            // accel spike but already recently triggered
	          }   
	        }
	        else
	          {
	            // accel spike before enough samples were collected
	          }   		    	  
		  } // if (((d_accel > bumptrigger1) && (d_accel_move_avg < minaccum_threshold)) || (d_accel > bumptrigger2))
		  {
		    // This block is unconditional, so the counters advance on every sample, spike or not.
		    cycle++;
		    bumpcycle++;
		    suppresshowlongago++;
		  }   
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

	private Timer bumpTimer;
    
    public void setBumpListener(BumpAcceloListener l) {
    	this.listener = l;
    }
    
    public void startListeningForBumps() {
    	if (isListening) return;
    	isListening = true;
    	this.resetSensor();
        Sensor accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mSensorListener,
                accelSensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    public void stopListeningForBumps() {
    	if (!isListening) return;
    	isListening = false;
        mSensorManager.unregisterListener(mSensorListener);
    }
    
    public void updateSensitivity(float newSens) {
    	ANDROID_ACC_SCALE = newSens;
    	this.resetSensor();
    }
    
    /**
     * Synchronized so the sensor callback, fakeBumpOccured and cancelBump cannot interleave while
     * replacing the timer; any pending feedback is cancelled before a new task runs after
     * bumpFireDelay (30 ms).
     */
    private synchronized void bumpOccured() {
		if (bumpTimer != null) bumpTimer.cancel();
    	this.stopListeningForBumps();
    	final Timer timer = bumpTimer = new Timer();
    	
		// Delay the feedback a little bit
    	TimerTask bumpTask = new TimerTask() {
			@Override
			public void run() {
				// With no listener set, no sound or vibration is produced either.
				if (listener != null) {
					listener.acceloServiceBumpOccurred();
					try {
						bumpSound.start();
						vibrator.vibrate(120);
						// Keeps the timer thread alive through the 120 ms vibration before the
						// timer is cancelled.
						Thread.sleep(120);
					} catch (Exception e) {}
				}
				// One task a timer: its thread ends once the feedback is done.
				timer.cancel();
			}
    	};
    	bumpTimer.schedule(bumpTask, bumpFireDelay);
    }
    
    /**
     * Unlike a sensor detection, this replaces the record with one timestamp instead of appending.
     */
    public void fakeBumpOccured() {
    	dataManager.setRecString("bumptimes", 
    			StringUtil.format(System.currentTimeMillis()/1000.0));
    	dataManager.setRecSendStatus("bumptimes", 1);
    	
    	bumpOccured();
    }
    
	/**
	 * Stops feedback that has not fired yet; listening stays stopped.
	 */
	public synchronized void cancelBump() {
		if (bumpTimer != null) bumpTimer.cancel();
		bumpTimer = null;
	}
}
