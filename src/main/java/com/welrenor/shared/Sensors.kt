/*
 * Holds the sensor type names as strings. Each value is its constant's name in lowercase, such as
 * "step_counter".
 */
package com.welrenor.shared

/** Sensor type names. */
object Sensors {
    const val HEART_RATE = "heart_rate"
    const val STEP_COUNTER = "step_counter"
    const val ACCELEROMETER = "accelerometer"
    const val PPG = "ppg"
    const val ECG = "ecg"
}
