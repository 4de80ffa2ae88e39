/*
 * Holds the mutable state of one exercise. Name, limit and time are required, while counts, timer,
 * progress, flags and the list of Double paces start at zero, false or empty.
 */
package com.valritec.bodyweightconnect.data

data class ExerciseData(
    var exerciseName: String,
    val exerciseLimits: Int,
    var exerciseTime: Int,
    var exerciseFinalCount: Int = 0,
    var exerciseTimeCount: Double = 0.0,
    var exerciseTimer: Long = 0L,
    val startTime: Int = 0,
    var isCompleted: Boolean = false,
    var isStarted: Boolean = false,
    var progress: Int = 0,
    var exersizePaces: ArrayList<Double> = ArrayList()
)
