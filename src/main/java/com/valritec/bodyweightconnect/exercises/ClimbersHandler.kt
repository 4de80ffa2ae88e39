/*
 * Counts climber steps from pose landmarks and times each one. Each call to exercise records the
 * current time and starts a timer once posture is okay and TIMERSIZE is below 1. It then checks
 * the angle pair that matches the parity of COUNTER. A match raises COUNTER, records a pace
 * through calculatePace, announces every fifth count and updates the counter view. The timer state
 * stays in this object between calls, while COUNTER and isFirstStep belong to ConstantValues.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.launch
import java.util.Calendar

object ClimbersHandler {
    /**
     * Time at which the current step's timer started; it is null from a recorded step until the
     * next call that can restart it.
     */
    private var startTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Set at the start of each exercise call before anything else, because calculatePace measures
     * up to this value.
     */
    private var lastTickMillis: Long = Calendar.getInstance().timeInMillis

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        // Needs a start time and a nonzero COUNTER.
        if (ConstantValues.COUNTER != 0 && startTime != null) {
            val delta = lastTickMillis - startTime!!
            // Seconds to one decimal place: a delta of 2345 ms gives 2.345 * 10 = 23.45, which
            // rounds to 23 and becomes 2.3.
            val currentPace = (Math.round((delta.toDouble() / 1000) * 10) / 10.0)
            exercise.exersizePaces.add(currentPace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Clearing the start lets the next exercise call restart the timer, so each pace runs
            // from that call to the step's call; a timer started on the same call as the step
            // gives 0.0.
            startTime = null

            // The fastest pace is the smallest number of seconds; the list cannot be empty here
            // because a value was just added.
            val fastPace = exercise.exersizePaces.minOrNull()
            val avgPace =
                (exercise.exersizePaces.average()).let { Math.round(it * 10) / 10.0 }

            widgetsVariables.uiThread.launch{
                widgetsVariables.fastPaceTv.text = "${fastPace}s"
                widgetsVariables.avgPaceTv.text = "${avgPace}s"
            }
        }
    }

    fun exercise(
        context: Context,
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData
    ): Boolean {

        lastTickMillis = Calendar.getInstance().timeInMillis
        // Compares by identity, so a different ExerciseData instance drops any running timer.
        if (timedExercise !== exercise) { startTime = null; timedExercise = exercise }
        if (startTime == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1)
                startTime = lastTickMillis
        }

        // An even COUNTER looks for the right-low, left-high pose and an odd one for the mirror
        // pose, so each counted step switches the pose looked for next.
        if (ConstantValues.COUNTER % 2 == 0) {
            val rightelbowAngle =
                ConstantValues.getAngle(ConstantValues.ankleR, ConstantValues.shoulderR, ConstantValues.wristR)
            val leftelbowAngle =
                ConstantValues.getAngle(ConstantValues.ankleL, ConstantValues.shoulderL, ConstantValues.wristL)
            // Uses the ankle-shoulder-wrist angles; an angle between 20 and 30 meets neither
            // limit, so a right angle of 25 counts nothing.
            val firstStepDone = rightelbowAngle < 20 && leftelbowAngle > 30

            if (firstStepDone){
                ConstantValues.isFirstStep = false
                // COUNTER rises before calculatePace is called, so that method's nonzero check
                // passes here.
                ConstantValues.COUNTER += 1

                calculatePace(widgetsVariables, exercise)
                // Announces 5, 10, 15 and so on.
                if (ConstantValues.COUNTER % 5 == 0) {
                    PoseActivity.announce(
                        context,
                        ConstantValues.COUNTER.toString(),
                        widgetsVariables.voiceLocale
                    )
                }

                widgetsVariables.uiThread.launch{
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                }
            }
            // True only on a call that counted a step.
            return firstStepDone

        } else {
            val rightelbowAngle =
                ConstantValues.getAngle(ConstantValues.ankleR, ConstantValues.shoulderR, ConstantValues.wristR)
            val leftelbowAngle =
                ConstantValues.getAngle(ConstantValues.ankleL, ConstantValues.shoulderL, ConstantValues.wristL)
            val secondStepDone = rightelbowAngle > 30 && leftelbowAngle < 20

            if (secondStepDone) {
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER += 1

                calculatePace(widgetsVariables, exercise)

                if (ConstantValues.COUNTER % 5 == 0) {
                    PoseActivity.announce(
                        context,
                        ConstantValues.COUNTER.toString(),
                        widgetsVariables.voiceLocale
                    )
                }

                widgetsVariables.uiThread.launch{
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                }
            }
            return secondStepDone
        }
    }
}
