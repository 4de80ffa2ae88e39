/*
 * Counts alternating rope-jump reps from pose landmarks held in ConstantValues, and records the
 * time between counts as paces. A caller feeds detectJump each pose frame. It stamps the frame
 * time and starts a pace timer when posture is okay and TIMERSIZE is below 1. It then uses
 * ConstantValues.isFirstStep to require the ankles to trade places in y before the next count.
 * Each count calls calculatePace, which reads the shared paceStart and timestampMillis fields,
 * appends a pace to the exercise and clears the timer.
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

//noinspection ALL
object AlternateRopJump{

    /**
     * Set by detectJump from a frame time and cleared by calculatePace; null means no interval is
     * being timed.
     */
    private var paceStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest detectJump frame; calculatePace measures up to this value, so it is only
     * current once detectJump has run.
     */
    private var timestampMillis : Long = Calendar.getInstance().timeInMillis

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {

        if (ConstantValues.COUNTER != 0) {
            paceStart?.let { paceStartTime ->
                // Seconds since the pace start, rounded to one decimal
                val durationMillis = timestampMillis - paceStartTime
                val durationSeconds = durationMillis.toDouble() / 1000
                // Example: paceStart 1000 and timestampMillis 2234 give 1.234 s; 12.34 rounds to
                // 12, so 1.2 is added.
                val duration = Math.round(durationSeconds * 10) / 10.0
                exercise.exersizePaces.add(duration)
                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                // Clearing the start lets the next detectJump frame begin timing the following
                // rep, so each pace runs from the frame after one count to the next count.
                paceStart = null
                // The list was just appended to, so it is never empty here and the shortest pace
                // is not null.
                val fastPace = exercise.exersizePaces.minByOrNull { it }
                // The mean of the recorded paces. Example: paces [1.2, 0.8] give 1.0.
                var avgPace: Double = exercise.exersizePaces.average()
                avgPace = Math.round(avgPace * 10) / 10.0

                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "$fastPace" + "s"
                    widgetsVariables.avgPaceTv.text = "$avgPace" + "s"
                }
            }
        }

    }


    fun detectJump(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {

        timestampMillis = Calendar.getInstance().timeInMillis

        // The check is by identity, so a different ExerciseData object drops any running timer
        // even if its contents match.
        if (timedExercise !== exercise) { paceStart = null; timedExercise = exercise }
        if (paceStart == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                paceStart = timestampMillis
            }
        }

        if (ConstantValues.isFirstStep) {
            val angleL = ConstantValues.getAngle(
                ConstantValues.kneeL,
                ConstantValues.hipL,
                ConstantValues.shoulderL
            )
            val angleR = ConstantValues.getAngle(
                ConstantValues.kneeR,
                ConstantValues.hipR,
                ConstantValues.shoulderR
            )

            // A count needs the left ankle's y to be more than 40 below the right's, with the body
            // straight. The else branch needs the mirrored offset, so there is one count per
            // switch of feet.
            if ((ConstantValues.ankleL.y < ConstantValues.ankleR.y - 40) && PoseChecks.isBodyStraight()) {

                ConstantValues.isFirstStep = false
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables, exercise)
                // Speech is requested here on the calling thread, while the else branch asks for
                // it inside the UI coroutine; both speak on every fifth count.
                if (ConstantValues.COUNTER % 5 == 0) PoseActivity.speak(mContext, "${ConstantValues.COUNTER}", widgetsVariables.voiceLocale)

                MainScope().launch {
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                }
                return true
            }
        } else {
            val angleL = ConstantValues.getAngle(
                ConstantValues.kneeL,
                ConstantValues.hipL,
                ConstantValues.shoulderL
            )
            val angleR = ConstantValues.getAngle(
                ConstantValues.kneeR,
                ConstantValues.hipR,
                ConstantValues.shoulderR
            )

            if ((ConstantValues.ankleL.y - 40 > ConstantValues.ankleR.y) && PoseChecks.isBodyStraight()) {
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER++

                calculatePace(widgetsVariables, exercise)
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context,
                        widgetsVariables.isFlickering
                    )
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    if (ConstantValues.COUNTER % 5 == 0) PoseActivity.speak(mContext, "${ConstantValues.COUNTER}", widgetsVariables.voiceLocale)

                }
                return true
            }
        }
        return false
    }
}
