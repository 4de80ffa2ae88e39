/*
 * Counts band tricep reps from pose joints and times each rep. detectRep is called once per pose
 * reading and moves through two phases held in ConstantValues.isFirstStep: first arms straight
 * with the body upright, then elbows bent past 100 degrees. COUNTER and isFirstStep live in
 * ConstantValues, so they are shared with any other tracker that uses them. The timer fields
 * belong to this object alone. Each completed rep calls calculatePace, which stores the rep time
 * on the exercise and updates the pace views.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import java.util.Calendar
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object BandTricepTracker {


    /**
     * Start of the running rep timer, in epoch milliseconds. Null means no timer is running, and a
     * rep counted then stores no pace.
     */
    private var paceStartTime: Long?=null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Set on every detectRep call, not only on counted reps, so calculatePace reads it as the
     * moment the rep ended.
     */
    private var lastRepTime = Calendar.getInstance().timeInMillis
    /**
     * Does nothing until a rep has been counted and a timer is running. Example: a timer started
     * at 10 000 ms and a rep at 12 345 ms give 2345 ms, which becomes 23.45, rounds to 23 and is
     * stored as 2.3.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if(ConstantValues.COUNTER != 0 && paceStartTime != null) {
            val paceElapsedTime = lastRepTime - paceStartTime!!
            // seconds, rounded to one decimal place
            val pace = Math.round(paceElapsedTime.toDouble() / 1000.0 * 10.0) / 10.0
            exercise.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            paceStartTime = null
            // A pace was just added, so the list is never empty here and minByOrNull never yields
            // null.
            val fastestPace = exercise.exersizePaces.minByOrNull { it }
            // The mean of the stored paces: stored paces 2.0 and 3.0 give 2.5, even after a third
            // rep that had no timer running.
            val averagePace =
                Math.round(exercise.exersizePaces.average() * 10.0) / 10.0
            // The text views are set inside the uiThread scope from widgetsVariables, not on the
            // calling thread.
            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = "${fastestPace}s"
                widgetsVariables.avgPaceTv.text = "${averagePace}s"

            }
        }
    }
    /**
     * Returns true on either phase change, so true does not always mean that COUNTER grew. Only
     * the second phase increments COUNTER, stores a pace and updates the views.
     */
    fun detectRep(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        lastRepTime = Calendar.getInstance().timeInMillis
        var isRepCounted = false
        if (timedExercise !== exercise) { paceStartTime = null; timedExercise = exercise }
        //start timer condition
        if(paceStartTime == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1){
            paceStartTime = lastRepTime
        }
        // The first phase needs both wrist-elbow-shoulder angles above 140 and both
        // shoulder-hip-knee angles above 150. Meeting it moves to the second phase.
        if (ConstantValues.isFirstStep) {
            val rightarmAngle = ConstantValues.getAngle(
                ConstantValues.wristR,
                ConstantValues.elbowR,
                ConstantValues.shoulderR
            )
            val leftarmAngle = ConstantValues.getAngle(
                ConstantValues.wristL,
                ConstantValues.elbowL,
                ConstantValues.shoulderL
            )
            val rightbodyAngle = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.hipR,
                ConstantValues.kneeR,
            )
            val leftbodyAngle = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.hipL,
                ConstantValues.kneeL,
            )

            if (rightarmAngle > 140 && leftarmAngle > 140 && rightbodyAngle > 150 && leftbodyAngle > 150) {
                ConstantValues.isFirstStep = false
                isRepCounted = true
            }
        } else {
            if(!ConstantValues.isFirstStep){
                val rightArmAngle = ConstantValues.getAngle(
                    ConstantValues.wristR,
                    ConstantValues.elbowR,
                    ConstantValues.shoulderR
                )
                val leftArmAngle = ConstantValues.getAngle(
                    ConstantValues.wristL,
                    ConstantValues.elbowL,
                    ConstantValues.shoulderL
                )
                val rightbodyAngle = ConstantValues.getAngle(
                    ConstantValues.shoulderL,
                    ConstantValues.hipL,
                    ConstantValues.kneeL,

                )
                val leftbodyAngle = ConstantValues.getAngle(
                    ConstantValues.shoulderR,
                    ConstantValues.hipR,
                    ConstantValues.kneeR,

                )

                if (rightArmAngle < 100 && leftArmAngle < 100 && (leftbodyAngle > 150) && (rightbodyAngle > 150)) {
                    ConstantValues.isFirstStep = true
                    // Incremented before calculatePace, whose COUNTER != 0 check depends on it.
                    ConstantValues.COUNTER++
                    calculatePace(widgetsVariables, exercise)
                    isRepCounted = true
                    // Runs on the main dispatcher. It blinks the layout and shows the count, and
                    // announces the count by voice only on multiples of five, such as 5, 10 or 15.
                    MainScope().launch {
                        ConstantValues.blink(
                            widgetsVariables.colorTransitionLayout,
                            widgetsVariables.context,
                            widgetsVariables.isFlickering,
                        )
                        widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                        exercise.exerciseLimits
                        if (ConstantValues.COUNTER % 5 == 0) {
                            PoseActivity.announceCount(
                                mContext,
                                ConstantValues.COUNTER.toString(),
                                widgetsVariables.voiceLocale
                            )
                        }
                    }
                }
            }
        }
        return isRepCounted
    }
}
