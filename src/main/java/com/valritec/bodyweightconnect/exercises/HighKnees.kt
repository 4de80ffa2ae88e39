/*
 * Counts high-knee steps from pose landmarks and times each one. exercise is called once per
 * frame. It stamps the frame time and starts a step timer when posture is okay. It then checks the
 * leg that COUNTER's parity calls for. A counted step increments COUNTER, runs calculatePace,
 * speaks the count on every fifth step and updates the counter on the UI scope. calculatePace
 * turns the timer into a pace in tenths of a second, appends it to the exercise's paces and
 * refreshes the fastest and average labels. COUNTER, isFirstStep and the posture flags live in
 * ConstantValues, which HighPlankTap also reads and writes.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Calendar

object HighKnees {

    /**
     * Frame time in millis when the current step's timing began. It is null while no step is being
     * timed and is cleared after each pace is recorded.
     */
    private var pendingStepTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the frame being handled. exercise refreshes it first, and calculatePace reads it
     * instead of the clock, so a pace is only correct when computed inside an exercise call.
     */
    private var lastTimeMillis: Long = Calendar.getInstance().timeInMillis // set it to system time

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if (ConstantValues.COUNTER == 0) return
        if (pendingStepTime?.toDouble() == null) {
            return
        }

        val currentTimeMillis = lastTimeMillis
        // Elapsed time rounded to tenths of a second, e.g. a start of 1000 ms and a frame at 2340
        // ms give 1.34 s, then round(13.4) = 13, so 1.3.
        val timeInSec: Double =
                Math.round((((currentTimeMillis - (pendingStepTime!!))).toDouble() / 1000) * 10.0) / 10.0
        exercise.exersizePaces.add(timeInSec)
        Log.d("TAG", "calculatePace: " + exercise.exersizePaces)
        // Clearing lets the next exercise call start timing the following step.
        pendingStepTime = null

        // finding the fast time achieved
        val fastPace = exercise.exersizePaces.minByOrNull { it }

//            finding the average pace
        val averagePace = Math.round((exercise.exersizePaces.average()) * 10.0) / 10.0
        // The mean of the recorded paces, e.g. paces 1.0 and 1.2 give 1.1s.
        widgetsVariables.uiThread.launch {
            // The list was just appended to, so the minimum exists and shows as, e.g., "1.3s".
            widgetsVariables.fastPaceTv.text = "${fastPace}s"
            widgetsVariables.avgPaceTv.text = "${averagePace}s"
        }
    }

    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {

        lastTimeMillis = Calendar.getInstance().timeInMillis // update it to the current system time in millis

        // Compared by identity, so a new ExerciseData instance drops any pending timer even if its
        // contents match.
        if (timedExercise !== exercise) { pendingStepTime = null; timedExercise = exercise }
//     CHECKING PACE
        if (pendingStepTime == null) {
            // A step is timed only from a frame with okay posture and TIMERSIZE below 1. Otherwise
            // no start is set and calculatePace records no pace for that step.
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                pendingStepTime = lastTimeMillis
            }
        }

        // Parity picks the leg: even counts need the left ankle raised, odd counts the right. Each
        // counted step flips the leg expected next, so one leg cannot count twice in a row.
        when (ConstantValues.COUNTER % 2) {
            0 -> {
//                COUNTER % 2 = 0
                ConstantValues.getAngle(
                        ConstantValues.ankleR,
                        ConstantValues.kneeR,
                        ConstantValues.hipR
                )
                ConstantValues.getAngle(
                        ConstantValues.ankleL,
                        ConstantValues.kneeL,
                        ConstantValues.hipL
                )
                ConstantValues.getAngle(
                        ConstantValues.wristL,
                        ConstantValues.shoulderL,
                        ConstantValues.hipL
                )
                ConstantValues.getAngle(
                        ConstantValues.wristR,
                        ConstantValues.shoulderR,
                        ConstantValues.hipR
                )
                // The left ankle's y must be more than 70 below the right's, e.g. 300 vs 380
                // passes, 300 vs 360 does not, and PoseChecks must also report a straight body.
                val isRaised =
                        (ConstantValues.ankleL.y < ConstantValues.ankleR.y - 70) && PoseChecks.isBodyStraight()
                if (isRaised) {
//                     updating parametrs
                    ConstantValues.isFirstStep = false
                    ConstantValues.COUNTER++

//                     Calculating Pace
                    calculatePace(widgetsVariables, exercise)

//                    AUDIO FEEDBACK FOR COUNTS
                    if (ConstantValues.COUNTER % 5 == 0) {
                        // Spoken on every fifth count, e.g. 5 and 10.
                        PoseActivity.announce(
                                mContext,
                                ConstantValues.COUNTER.toString(),
                                widgetsVariables.voiceLocale
                        )
                    }


                    // The coroutine reads COUNTER when it runs, not when it is launched.
                    MainScope().launch { widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString() }
                }
                // True only on the frame where a step was counted.
                return isRaised
            }
            else -> {
//                COUNTER % 2 = 1
                ConstantValues.getAngle(
                        ConstantValues.ankleR,
                        ConstantValues.kneeR,
                        ConstantValues.hipR
                )
                ConstantValues.getAngle(
                        ConstantValues.ankleL,
                        ConstantValues.kneeL,
                        ConstantValues.hipL
                )
                ConstantValues.getAngle(
                        ConstantValues.wristL,
                        ConstantValues.shoulderL,
                        ConstantValues.hipL
                )
                ConstantValues.getAngle(
                        ConstantValues.wristR,
                        ConstantValues.shoulderR,
                        ConstantValues.hipR
                )
                // Mirror of the even branch: the right ankle's y must be more than 70 below the
                // left's.
                val isRaised = (ConstantValues.ankleL.y - 70 > ConstantValues.ankleR.y) && PoseChecks.isBodyStraight()
                if (isRaised) {
//                     updating parametrs
                    ConstantValues.isFirstStep = true
                    ConstantValues.COUNTER++
//                     Calculating Pace
                    calculatePace(widgetsVariables, exercise)

//                    AUDIO FEEDBACK FOR COUNTS
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announce(
                                mContext,
                                ConstantValues.COUNTER.toString(),
                                widgetsVariables.voiceLocale
                        )
                    }


//                     update the UI
                    widgetsVariables.uiThread.launch { widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString() }
                }

                // As in the even branch, the caller gets true only for a counted step.
                return isRaised
            }
        }
    }


}
