/*
 * Detects a shake gesture from acceleration and runs onShakeTriggered on the main thread. It uses
 * linear acceleration when the device has that sensor. Otherwise it uses the raw accelerometer
 * with gravity removed by a low-pass filter. Each sample above the sensitivity threshold is a
 * candidate peak. Peaks within a 580 ms window are counted when they reverse direction or come at
 * least 130 ms apart. Reaching the required count fires the callback and starts an 880 ms
 * cooldown. setListeningActive must be called to register or unregister the listener. The peak
 * fields are shared state touched only by sensor events and resetPeaks.
 */
package com.daltetix.qipao.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.daltetix.qipao.model.ShakeSensitivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 摇一摇检测：统计加速度峰值的方向反转次数，达到灵敏度要求时触发回调。
 */
@SuppressWarnings("deprecation")
public final class ShakeTranslateDetector implements SensorEventListener {
  /**
   * Invoked on every sensor event, so a change in sensitivity takes
   * effect on the next sample.
   */
  private final Function0<ShakeSensitivity> sensitivityProvider;
  private final Function0<Unit> onShakeTriggered;

  private final SensorManager sensorManager;
  private final Sensor linearSensor;
  private final Sensor accelFallbackSensor;
  private final Handler mainHandler;

  private final float[] gravity = new float[3];
  private boolean gravityInitialized = false;

  private long lastTriggeredAtMs = 0L;
  private long firstPeakAtMs = 0L;
  private long lastPeakAtMs = 0L;
  private int peakCount = 0;

  private float lastPeakX = 0f;
  private float lastPeakY = 0f;
  private float lastPeakZ = 0f;

  private boolean isRegistered = false;

  private static final float LOW_PASS_ALPHA = 0.18f;
  private static final float COSINE_SIMILARITY_THRESHOLD = 0.20f;

  public ShakeTranslateDetector(
    @NonNull Context context,
    @NonNull Function0<ShakeSensitivity> sensitivityProvider,
    @NonNull Function0<Unit> onShakeTriggered
  ) {
    this.sensitivityProvider = sensitivityProvider;
    this.onShakeTriggered = onShakeTriggered;

    Object sm = context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    this.sensorManager = sm instanceof SensorManager ? (SensorManager) sm : null;
    this.linearSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) : null;
    // The accelerometer is looked up only when no linear acceleration sensor exists; at most one
    // of the two sensor fields is non-null.
    this.accelFallbackSensor = linearSensor == null && sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    this.mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Idempotent: repeated calls with the same value do nothing. Without a SensorManager or any
   * usable sensor it returns early and never registers.
   */
  public final void setListeningActive(boolean active) {
    SensorManager sm = sensorManager;
    if (sm == null) return;
    Sensor sensor = linearSensor != null ? linearSensor : accelFallbackSensor;
    if (sensor == null) return;

    if (active && !isRegistered) {
      resetPeaks();
      // Forces the next accelerometer sample to re-seed gravity rather than filtering against a
      // stale estimate.
      gravityInitialized = false;
      boolean registered;
      try {
        registered = sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
      } catch (Throwable t) {
        registered = false;
      }
      // registerListener returns false when it cannot register; a thrown exception is treated the
      // same way.
      isRegistered = registered;
    } else if (!active && isRegistered) {
      try {
        sm.unregisterListener(this);
      } catch (Throwable ignored) {
      }
      isRegistered = false;
      resetPeaks();
    }
  }

  /** Whether the listener is registered; with setListeningActive it makes Kotlin's listeningActive property. */
  public final boolean getListeningActive() {
    return isRegistered;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event == null || event.values.length < 3) return;

    float x;
    float y;
    float z;

    if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
      x = event.values[0];
      y = event.values[1];
      z = event.values[2];
    } else {
      // The first accelerometer sample only seeds the gravity estimate and is not evaluated, since
      // subtracting it from itself would give zero.
      if (!gravityInitialized) {
        gravity[0] = event.values[0];
        gravity[1] = event.values[1];
        gravity[2] = event.values[2];
        gravityInitialized = true;
        return;
      }
      // Exponential low-pass filter: gravity = 0.18·sample + 0.82·gravity. Example: gravity 9.8,
      // sample 12.0 gives 2.16 + 8.036 = 10.196, leaving x = 1.804 m/s² of motion.
      gravity[0] = LOW_PASS_ALPHA * event.values[0] + (1f - LOW_PASS_ALPHA) * gravity[0];
      gravity[1] = LOW_PASS_ALPHA * event.values[1] + (1f - LOW_PASS_ALPHA) * gravity[1];
      gravity[2] = LOW_PASS_ALPHA * event.values[2] + (1f - LOW_PASS_ALPHA) * gravity[2];

      x = event.values[0] - gravity[0];
      y = event.values[1] - gravity[1];
      z = event.values[2] - gravity[2];
    }

    float activeMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
    ShakeSensitivity sens = sensitivityProvider.invoke();
    float threshold = sens.getThresholdMps2();

    if (activeMagnitude < threshold) {
      return;
    }

    long now = System.currentTimeMillis();
    // Cooldown after a trigger; samples within 880 ms are ignored entirely, and resetPeaks leaves
    // lastTriggeredAtMs untouched.
    if (now - lastTriggeredAtMs < 880L) {
      return;
    }

    // The first peak opens a 580 ms window. A peak arriving after the window closes starts a fresh
    // count instead of extending the old one.
    if (peakCount == 0 || (now - firstPeakAtMs) > 580L) {
      firstPeakAtMs = now;
      lastPeakAtMs = now;
      peakCount = 1;
      lastPeakX = x;
      lastPeakY = y;
      lastPeakZ = z;
      return;
    }

    long gapSincePeak = now - lastPeakAtMs;
    // Samples under 55 ms after the last counted peak are treated as the same peak.
    if (gapSincePeak < 55L) {
      return;
    }

    float prevX = lastPeakX;
    float prevY = lastPeakY;
    float prevZ = lastPeakZ;
    float prevMag = (float) Math.sqrt(prevX * prevX + prevY * prevY + prevZ * prevZ);

    // The previous magnitude is clamped to at least 1 so the cosine denominator cannot become
    // tiny.
    float safePrevMag = prevMag < 1.0f ? 1.0f : prevMag;
    float dot = (x * prevX) + (y * prevY) + (z * prevZ);
    // Cosine of the angle between this and the previous peak: prev (5,0,0) against cur (-5,0,0)
    // gives -25/25 = -1, a reversal that is counted.
    float cosSim = dot / (activeMagnitude * safePrevMag);

    // 与上一峰值方向相近且间隔很短时视为同一次摆动，只更新峰值
    if (cosSim > COSINE_SIMILARITY_THRESHOLD && gapSincePeak < 130L) {
      lastPeakX = x;
      lastPeakY = y;
      lastPeakZ = z;
      return;
    }

    // The window's first peak counts as one, so with getRequiredReversals() of 3 the trigger needs
    // the opening peak plus two more counted peaks.
    peakCount++;
    lastPeakAtMs = now;
    lastPeakX = x;
    lastPeakY = y;
    lastPeakZ = z;

    if (peakCount >= sens.getRequiredReversals()) {
      lastTriggeredAtMs = now;
      resetPeaks();
      // Posted to the main looper so the callback runs on the main thread after this event has
      // been fully handled, with peaks already reset.
      mainHandler.post(() -> triggerShakeCallback(this));
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  private static final void triggerShakeCallback(@NonNull ShakeTranslateDetector detector) {
    detector.onShakeTriggered.invoke();
  }

  private void resetPeaks() {
    firstPeakAtMs = 0L;
    lastPeakAtMs = 0L;
    peakCount = 0;
    lastPeakX = 0f;
    lastPeakY = 0f;
    lastPeakZ = 0f;
  }
}
