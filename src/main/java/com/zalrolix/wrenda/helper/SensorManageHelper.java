/*
 * Detects a shake from the default accelerometer and calls the OnShakeListener. The constructor
 * registers the listener at game rate right away. Each reading taken at least 50 ms after the last
 * accepted one is compared with that one, and a fast enough change triggers onShake. stop
 * unregisters the listener.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorManageHelper implements SensorEventListener {

    private Sensor sensor;//加速度传感器

    private SensorManager sensorManager;//传感器管理器

    private Context context;

    /**
     * Compared against the size of the acceleration change divided by the elapsed milliseconds,
     * times 10000.
     */
    private static final int SPEED_SHRESHOLD = 5000;  //摇一摇的速度阈值

    private static final int UPTATE_INTERVAL_TIME = 50;// 两次检测的时间间隔

    private float lastX;

    private float lastY;

    private float lastZ;

    private long lastUpdateTime;// 上次检测时间

    private OnShakeListener onShakeListener;

    public SensorManageHelper(Context context) {

        this.context = context;

        start();
    }


    public void start() {

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);// 获得传感器管理器

        if (sensorManager != null) {// 根据不同类型获得相应的默认的传感器
            sensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER);
        }

        // 判断是否支持该传感器
        if (sensor != null) {
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * 停止检测
     */
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * 设置加速度回调接口
     * @param onShakeListener
     */
    public void setOnShakeListener(OnShakeListener onShakeListener) {
        this.onShakeListener = onShakeListener;
    }


    /**
     * 实现自定义的加速度回调接口
     */
    public interface OnShakeListener {
        void onShake();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        long currentUpdateTime = System.currentTimeMillis();
        // 两次检测的时间间隔
        long timeInterval = currentUpdateTime - lastUpdateTime;
        // 判断是否达到了检测时间间隔
        if (timeInterval < UPTATE_INTERVAL_TIME) {
        	// Readings under 50 ms apart are dropped without updating lastX, lastY and lastZ, so
        	// the next change spans the whole gap.
        	return;
        }
        // 现在的时间变成last时间
        lastUpdateTime = currentUpdateTime;

        // 获得x,y,z坐标
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // 获得x,y,z的变化值
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        // 将现在的坐标变成last坐标
        lastX = x;
        lastY = y;
        lastZ = z;

        // Example: a change of 30 over 60 ms gives 30 / 60 × 10000 = 5000, exactly the threshold.
        // The first reading compares against zeros with lastUpdateTime 0, so the huge interval
        // keeps its speed near zero.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
                * deltaZ) / timeInterval * 10000;
        // 达到速度阈值，发出提示
        if (speed >= SPEED_SHRESHOLD) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	
    }
}
