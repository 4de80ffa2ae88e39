/*
 * Counts standing scale reps from pose landmarks in two phases that alternate through
 * ConstantValues.isFirstStep. The first is an upright start, with legs and trunk straight and both
 * wrists near or above shoulder height. The second needs one side's shoulder-hip-knee angle to
 * stay straight while the other side's bends below 110 degrees, with that straight side's
 * shoulder, hip and ankle close in height. exercise reads the current landmarks from
 * ConstantValues on each call and returns true whenever a phase is met. Completing the second
 * phase raises the shared COUNTER, records the rep time through calculatePace and updates the
 * counter and pace views on the main thread.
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

object StandingScales {

    /**
     * Start time of the rep being timed, where null means no rep is timed. calculatePace clears it
     * after recording a pace, so the next exercise call can start a new timer.
     */
    private var stepStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest exercise call, used as the end time of a rep.
     */
    private var lastTimeMillis: Long = Calendar.getInstance().timeInMillis

    /**
     * Same pace math as Burpees. Example: 2960 ms becomes 2.96 s, which rounds to 3.0. The average
     * is the mean of the paces.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if (ConstantValues.COUNTER != 0) {
            stepStartTime?.let {
                val stepEndTime = lastTimeMillis
                val fullTime = (stepEndTime - it).toDouble() / 1000
                val latestPace = Math.round(fullTime * 10) / 10.0
                exercise.exersizePaces.add(latestPace)
                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                stepStartTime = null

                // The fastest pace is the smallest recorded time. The list holds at least the pace
                // added just above.
                val fastPace = exercise.exersizePaces.minOrNull()
                val avgPace = Math.round(exercise.exersizePaces.average() * 10) / 10.0

                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text =
                        fastPace.toString() + "s"
                    widgetsVariables.avgPaceTv.text =
                        avgPace.toString() + "s"
                }
            }
        }
    }
    
    fun exercise(mContext:Context,
                 widgetsVariables: WidgetsVariables,
                 exercise: ExerciseData
    ): Boolean {
        lastTimeMillis = Calendar.getInstance().timeInMillis

        // The comparison is by reference, so timing restarts whenever a different ExerciseData
        // object is passed in.
        if (timedExercise !== exercise) { stepStartTime = null; timedExercise = exercise }
        if (stepStartTime == null) {
            // Timing waits until posture is reported okay and TIMERSIZE is below 1. Until then no
            // pace is recorded for the rep.
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                stepStartTime = lastTimeMillis
            }
        }
        val detected: Boolean

        if (ConstantValues.isFirstStep) {
            val leftLegAngle =
                ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            val rightLegAngle =
                ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
            val leftUpperBodyAngle =
                ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)
            val rightUpperBodyAngle =
                ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)

            // All four angles must exceed 170 degrees. Example: shoulderR.y at 300 lets wristR.y
            // go up to just under 320.
            detected = leftLegAngle > 170f &&
                    rightLegAngle > 170f &&
                    leftUpperBodyAngle > 170f && rightUpperBodyAngle > 170f &&
                    ConstantValues.wristR.y < ConstantValues.shoulderR.y + 20 &&
                    ConstantValues.wristL.y < ConstantValues.shoulderL.y + 20

            if (detected) {
                ConstantValues.isFirstStep = false
            }

        } else {
            val leftLegAngle =
                ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            val rightLegAngle =
                ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
            val leftUpperBodyAngle =
                ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)
            val rightUpperBodyAngle =
                ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)
            val leftArmAngle =
                ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.elbowL, ConstantValues.wristL)
            val rightArmAngle =
                ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)

            // Each branch checks one side. That side's shoulder-hip-knee angle must be over 160
            // degrees while the other side's is under 110. Its hip y must also be below its
            // shoulder y plus 40, and its ankle y below its hip y plus 20. Example for the right
            // side: shoulderR.y at 400 allows hipR.y under 440, and a hipR.y of 430 then allows
            // ankleR.y under 450. The left side mirrors this.
            detected =
                rightUpperBodyAngle > 160f && leftUpperBodyAngle < 110f &&
                        (
                                    ConstantValues.shoulderR.y +40 > ConstantValues.hipR.y &&
                                            ConstantValues.hipR.y +20 > ConstantValues.ankleR.y ) ||
                        ( leftUpperBodyAngle > 160f && rightUpperBodyAngle < 110f &&
                                    ConstantValues.shoulderL.y +40 > ConstantValues.hipL.y &&
                                    ConstantValues.hipL.y +20 > ConstantValues.ankleL.y
                                )


            if (detected) {
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER += 1
                // Called after the increment so the COUNTER guard passes.
                calculatePace(widgetsVariables, exercise)

                // MainScope runs these view updates on the main dispatcher, where Android views
                // may be changed.
                MainScope().launch {
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context,
                        widgetsVariables.isFlickering)

                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text =
                        ConstantValues.COUNTER.toString()
                    // Speaks the count aloud on every fifth rep.
                    if (ConstantValues.COUNTER % 5 == 0) PoseActivity.announce(
                        mContext, (ConstantValues.COUNTER).toString(),
                        widgetsVariables.voiceLocale)
                }

            }
        }
        // True after either phase is met, not only when a rep is counted.
        return detected
    }
}
