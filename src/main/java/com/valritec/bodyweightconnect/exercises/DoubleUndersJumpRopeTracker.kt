/*
 * Counts jump-rope jumps from per-frame ankle positions, toggling the shared
 * ConstantValues.isFirstStep flag between waiting for take-off and waiting for landing. exercise
 * runs once per frame, stamps the frame time and may start a jump timer; each take-off adds one to
 * COUNTER and calls calculatePace, which stores the timed span as a pace and clears the timer so a
 * later frame restarts it.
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

object DoubleUndersJumpRopeTracker {

    /**
     * Null means no jump is being timed; exercise sets it and calculatePace clears it.
     */
    private var lastJumpStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the most recent frame; used as the end of the measured jump interval.
     */
    private var lastEventMillis: Long = Calendar.getInstance().timeInMillis


    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {

        if (ConstantValues.COUNTER != 0) {
            val startTime = lastJumpStartTime ?: return
            val endTime = lastEventMillis
            // Calculate pace
            val pace = Math.round((endTime - startTime).toDouble() / 1000 * 10) / 10.0


            exercise.exersizePaces.add(pace)

            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")

            // Clearing here means the next pace is timed from the next frame that meets the start
            // condition in exercise.
            lastJumpStartTime = null

            val fastestPace = exercise.exersizePaces.minOrNull()

            // Mean of all stored paces, rounded to a tenth; for example, paces 1.2 and 1.6 give
            // 1.4.
            val avgPace =
                Math.round(exercise.exersizePaces.average() * 10.0) / 10.0




            widgetsVariables.uiThread.launch {

                widgetsVariables.fastPaceTv.text = "${fastestPace}s"
                widgetsVariables.avgPaceTv.text = "${avgPace}s"
            }


        }
    }


    fun exercise (context: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        val now = Calendar.getInstance().timeInMillis
        lastEventMillis = now
        if (timedExercise !== exercise) { lastJumpStartTime = null; timedExercise = exercise }
        if (lastJumpStartTime == null) {
            // The timer starts only while posture is okay and TIMERSIZE is below 1; otherwise a
            // take-off finds no start time and records no pace.
            if (ConstantValues.isOkayPostureInfrontOfCamera && (ConstantValues.TIMERSIZE < 1)) {
                lastJumpStartTime = now
            }
        }


        // Distance the ankles must be above the floor line to count as lifted
        val tolerance = 10

        if (ConstantValues.isFirstStep) {
            ConstantValues.getAngle(ConstantValues.kneeL, ConstantValues.hipL, ConstantValues.shoulderL)
            ConstantValues.getAngle(ConstantValues.kneeR, ConstantValues.hipR, ConstantValues.shoulderR)

            // Both ankles above the floor line: take-off
            val inAir = ConstantValues.ankleL.y < ConstantValues.FLOORy!! - tolerance &&
                    ConstantValues.ankleR.y < ConstantValues.FLOORy!! - tolerance

            if (inAir) {
                ConstantValues.isFirstStep = false
                // The count is raised before calculatePace, so the COUNTER check there sees this
                // jump.
                ConstantValues.COUNTER += 1
                // Pace is taken at take-off only, one per jump.
                calculatePace(widgetsVariables, exercise)

                // Announced at counts 5, 10, 15 and so on, outside the UI coroutine.
                if (ConstantValues.COUNTER % 5 == 0) {
                    PoseActivity.announceCount(context, ConstantValues.COUNTER.toString(), widgetsVariables.voiceLocale)
                }

                MainScope().launch {
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                }
            }

            // True only on the take-off frame.
            return inAir
        } else {
            ConstantValues.getAngle(ConstantValues.kneeL, ConstantValues.hipL, ConstantValues.shoulderL)
            ConstantValues.getAngle(ConstantValues.kneeR, ConstantValues.hipR, ConstantValues.shoulderR)

            // Both ankles back on the floor line: landing
            val onFloor = ConstantValues.ankleL.y >= ConstantValues.FLOORy!! - tolerance &&
                    ConstantValues.ankleR.y >= ConstantValues.FLOORy!! - tolerance

            // Landing only re-arms take-off detection and refreshes the display; COUNTER is
            // unchanged here.
            if (onFloor) {
                ConstantValues.isFirstStep = true

                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)


                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                }
            }

            return onFloor
        }
    }






}
