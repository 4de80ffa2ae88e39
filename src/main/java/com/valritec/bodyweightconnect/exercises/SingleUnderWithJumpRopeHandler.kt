/*
 * Counts single-under jump rope reps from the ankles' jumping angle against FLOOR and times each
 * one. exercise() flips the shared isFirstStep flag between an airborne and a landed phase and
 * counts a rep on landing, then calls calculatePace, which records the time since paceStartTime
 * and clears the timer. No alignment check stops a call early, so every call reaches the angle
 * test.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues.COUNTER
import com.valritec.bodyweightconnect.data.ConstantValues.FLOOR
import com.valritec.bodyweightconnect.data.ConstantValues.TIMERSIZE
import com.valritec.bodyweightconnect.data.ConstantValues.ankleL
import com.valritec.bodyweightconnect.data.ConstantValues.ankleR
import com.valritec.bodyweightconnect.data.ConstantValues.blink
import com.valritec.bodyweightconnect.data.ConstantValues.getJumpingAngle
import com.valritec.bodyweightconnect.data.ConstantValues.isFirstStep
import com.valritec.bodyweightconnect.data.ConstantValues.isOkayPostureInfrontOfCamera
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.launch
import java.util.Calendar

object SingleUnderWithJumpRopeHandler {

    /**
     * Start of the running pace timer, or null when none runs; cleared after each counted rep so
     * the next call can restart it.
     */
    private var  paceStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    private var lastStepTimeMillis = Calendar.getInstance().timeInMillis


    fun calculatePace(
        widgetsVariables: WidgetsVariables,
        exerciseData: ExerciseData,
    ) {
        if (COUNTER != 0) {

            paceStartTime?.let { startTime ->
                val paceTime =
                    (lastStepTimeMillis - startTime).toDouble() / 1000 // Convert to seconds
                // Example: 1530 ms elapsed gives 1.53 s, Math.round(15.3) = 15, so 1.5 is stored.
                val roundedPaceTime = Math.round(paceTime * 10) / 10.0 // Round to 1 decimal
                exerciseData.exersizePaces.add(roundedPaceTime)

                Log.d("TAG", "calculatePace: ${exerciseData.exersizePaces}")

                paceStartTime = null
                val fastestPace = exerciseData.exersizePaces.minByOrNull { it } // Find the lowest pace
                val averagePace = Math.round(
                    exerciseData.exersizePaces.average() * 10
                ) / 10.0 // Calculate and round average pace


                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "${fastestPace}s"
                    widgetsVariables.avgPaceTv.text = "${averagePace}s"
                }
            }

        }
    }

    fun exercise(

        context: Context,
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData
    ): Boolean {

        lastStepTimeMillis = Calendar.getInstance().timeInMillis

        // Compared by reference, so a different ExerciseData instance drops any timer left from
        // the earlier one.
        if (timedExercise !== exercise) { paceStartTime = null; timedExercise = exercise }
        if (paceStartTime == null && isOkayPostureInfrontOfCamera) {
            // A timer starts only while posture is okay and TIMERSIZE is below 1.
            if (TIMERSIZE < 1) {
                paceStartTime = lastStepTimeMillis
            }

        }


        // FLOOR must be set before this call, since the !! below throws a NullPointerException
        // while it is null.
        var isStepDone = false

        // Jump angle of the ankles relative to the floor
        val jumpingAngle = getJumpingAngle(ankleL, ankleR, FLOOR!!)


        if (isFirstStep) {

            // An angle above 25 with a straight body marks the jump; isBodyStraight must pass in
            // both phases.
            if (jumpingAngle > 25 && PoseChecks.isBodyStraight()) {

                    isFirstStep = false
                    isStepDone = true

            }


        } else if (!isFirstStep) {
            // Landing needs an angle below 10, so angles from 10 to 25 trigger neither branch and
            // one jump cannot count twice.
            if (jumpingAngle < 10 && PoseChecks.isBodyStraight()) {

                    isFirstStep = true
                    COUNTER++
                    isStepDone = true


                    // Called after the increment, so COUNTER is non-zero.
                    calculatePace(widgetsVariables, exercise) // Calculate Pace


                    // Blink and update the counter display
                widgetsVariables.uiThread.launch {
                    // Runs on uiThread after exercise() has already changed COUNTER, so the text
                    // shows the new count.
                    blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits

                    widgetsVariables.counterTv.text = COUNTER.toString()

                    if (COUNTER % 5 == 0) {
                      PoseActivity.speak(context, COUNTER.toString(), widgetsVariables.voiceLocale)

                    }
                }


            }
        }

        // True after either phase change, including the take-off that adds no count.
        return isStepDone
    }
}
