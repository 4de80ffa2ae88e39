/*
 * Counts squats from pose joints and times each rep, in the same way as the band tricep tracker.
 * detectRep is called once per pose reading and moves through two phases held in the shared
 * ConstantValues.isFirstStep: first a bent hip with the wrists above the hips, then standing
 * upright. The second phase increments the shared COUNTER and calls calculatePace, which stores
 * the rep time on the exercise and updates the pace views. This object keeps its own timer fields.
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

object SquatTracker {



    /**
     * Start of the running rep timer in epoch milliseconds. Null means no timer is running; it is
     * cleared after each stored pace and whenever the exercise changes.
     */
    private var paceStartTime: Long?=null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Refreshed at the start of every detectRep call, so it marks the pose reading that completed
     * the rep.
     */
    private var lastRepTime = Calendar.getInstance().timeInMillis

    /**
     * Stores a pace only when COUNTER is non-zero and a timer is running. Example: a timer started
     * at 4000 ms and a rep at 6960 ms give 2.96 s, stored as 3.0.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if(ConstantValues.COUNTER != 0 && paceStartTime != null) {
            val paceElapsedTime = lastRepTime - paceStartTime!!
            // seconds, rounded to one decimal place
            val pace = Math.round(paceElapsedTime.toDouble() / 1000.0 * 10.0) / 10.0
            exercise.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            paceStartTime = null
            // The list has just grown by one, so minByOrNull cannot return null.
            val fastestPace = exercise.exersizePaces.minByOrNull { it }
            // The mean of the stored paces; reps that have no stored pace do not lower it.
            val averagePace =
                Math.round(exercise.exersizePaces.average() * 10.0) / 10.0
            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = "${fastestPace}s"
                widgetsVariables.avgPaceTv.text = "${averagePace}s"

            }
        }
    }
    fun detectRep(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        lastRepTime = Calendar.getInstance().timeInMillis
        var isRepCounted = false
        if (timedExercise !== exercise) { paceStartTime = null; timedExercise = exercise }
        //start timer condition
        if(paceStartTime == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1){
            paceStartTime = lastRepTime
        }
        if (ConstantValues.isFirstStep) {

            val rightbodyAngle =
                ConstantValues.getAngle(
                    ConstantValues.shoulderR,
                    ConstantValues.hipR,
                    ConstantValues.kneeR,
                )
            val leftbodyAngle =
                ConstantValues.getAngle(
                    ConstantValues.shoulderL,
                    ConstantValues.hipL,
                    ConstantValues.kneeL,
                )

            // Both shoulder-hip-knee angles must be below 120. Each wrist's y must be smaller than
            // its hip's y, which in image coordinates places it higher. Reaching this returns true
            // without changing COUNTER.
            if ((rightbodyAngle < 120 && leftbodyAngle < 120) && (ConstantValues.wristL.y < ConstantValues.hipL.y) && (ConstantValues.wristR.y < ConstantValues.hipR.y)) {
                ConstantValues.isFirstStep = false
                isRepCounted = true
            }
        } else {
            if(!ConstantValues.isFirstStep){
                val rightbodyAngle =
                    ConstantValues.getAngle(
                        ConstantValues.shoulderR,
                        ConstantValues.hipR,
                        ConstantValues.kneeR,

                    )
                val leftbodyAngle =
                    ConstantValues.getAngle(
                        ConstantValues.shoulderL,
                        ConstantValues.hipL,
                        ConstantValues.kneeL,

                    )


                // Standing back up with both hip angles above 150 finishes the rep. The counter is
                // raised before calculatePace so that its non-zero check passes.
                if (rightbodyAngle > 150 && leftbodyAngle > 150) {
                    ConstantValues.isFirstStep = true
                    ConstantValues.COUNTER++
                    calculatePace(widgetsVariables, exercise )
                    isRepCounted = true
                    MainScope().launch {
                        ConstantValues.blink(
                            widgetsVariables.colorTransitionLayout,
                            widgetsVariables.context,
                            widgetsVariables.isFlickering,
                        )

                        widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                        exercise.exerciseLimits
                        // The count is spoken by voice only on multiples of five. The counter view
                        // itself is updated on every rep.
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
