/*
 * Counts wall squats from hip, knee and ankle landmarks and times each repetition. Each call to
 * exercise records the time and may start the timer in the same way as the climbers handler. It
 * then reads ConstantValues.isFirstStep to look either for the low position or for the return to
 * standing. Only the return raises COUNTER, records a pace through calculatePace and updates the
 * display. Pace state stays in this object between calls.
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

object WallSquatsHandler {
    private var startTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    private var lastTickMillis: Long = Calendar.getInstance().timeInMillis

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        // Needs a start time and a nonzero COUNTER.
        if (ConstantValues.COUNTER != 0 && startTime != null) {
            val delta = lastTickMillis - startTime!!
            // Rounded to tenths of a second: 980 ms gives 9.8, which rounds to 10 and becomes 1.0.
            val currentPace = (Math.round((delta.toDouble() / 1000) * 10) / 10.0)
            exercise.exersizePaces.add(currentPace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Cleared so the next repetition's time starts on the following exercise call.
            startTime = null

            val fastPace = exercise.exersizePaces.minOrNull()
            // Mean of all recorded paces, rounded to one decimal place like each entry.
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
        // A new ExerciseData instance starts its timer from scratch.
        if (timedExercise !== exercise) { startTime = null; timedExercise = exercise }
        if (startTime == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1)
                startTime = lastTickMillis
        }

        // While isFirstStep is true the code waits for the squat down. It turns false there and
        // true again on standing, so one count needs both.
        if (ConstantValues.isFirstStep) {
            val rightHipAngle =
                ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
            val leftHipAngle =
                ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            // Both hip-knee-ankle angles under 120 mark the low position; this step counts nothing
            // and only returns true.
            val firstStepDone = rightHipAngle < 120 && leftHipAngle < 120

            if (firstStepDone)
                ConstantValues.isFirstStep = false
            return firstStepDone

        } else if (!ConstantValues.isFirstStep) {
            val rightHipAngle =
                ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
            val leftHipAngle =
                ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            // Requiring more than 150 here, while the low mark is under 120, leaves a gap: an
            // angle of 135 keeps the current step.
            val secondStepDone = rightHipAngle > 150 && leftHipAngle > 150

            if (secondStepDone) {
                ConstantValues.isFirstStep = true
                // Raised before calculatePace so that method's nonzero check holds.
                ConstantValues.COUNTER += 1

                calculatePace(widgetsVariables, exercise)

                // Runs on the main dispatcher; here the announcement for every fifth count also
                // runs inside this coroutine.
                MainScope().launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits.apply {
                        widgetsVariables.apply {
                            counterTv.text = ConstantValues.COUNTER.toString()
                            if (ConstantValues.COUNTER % 5 == 0) {
                                PoseActivity.announce(
                                    context,
                                    ConstantValues.COUNTER.toString(),
                                    voiceLocale
                                )
                            }
                        }
                    }
                }
            }
            // True only when a repetition was counted.
            return secondStepDone
        }
        return false
    }
}
