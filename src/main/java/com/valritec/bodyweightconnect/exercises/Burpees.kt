/*
 * Counts burpees from pose landmarks in two phases that alternate through the shared flag
 * ConstantValues.isFirstStep. The first phase needs the hips near ankle height. The second needs a
 * shoulder angle over 120 degrees and DepthRatio in range, and it completes a rep. Each call to
 * exercise reads the current landmarks from ConstantValues, so it must run after they are updated.
 * A completed rep raises the shared COUNTER, times the rep through calculatePace and pushes the
 * count and paces to the views on widgetsVariables.uiThread.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import java.util.Calendar
import kotlinx.coroutines.launch

object Burpees {

    private var ankleY: Float = 0f
    /**
     * Start of the rep being timed, or null when no rep is timed. It is set in exercise and
     * cleared in calculatePace once the pace is recorded.
     */
    private var stepStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest exercise call. calculatePace uses it as the rep's end time.
     */
    private var lastTimeMillis: Long = Calendar.getInstance().timeInMillis


    /**
     * Records how long the finished rep took. Example: start 10000 ms and end 13450 ms give 3.45
     * s, which rounds to 3.5. The average is the mean of all paces. It does nothing while COUNTER
     * is 0, so call this only after COUNTER has been incremented.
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

                // Never null here, because a pace was added just above.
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

    fun exercise(
        mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData
    ): Boolean {

        lastTimeMillis = Calendar.getInstance().timeInMillis

        if (timedExercise !== exercise) { stepStartTime = null; timedExercise = exercise }
        // A timer starts only once posture is reported okay and TIMERSIZE is below 1. So a rep is
        // timed from the first such call after the previous rep up to the call that completes it.
        if (stepStartTime == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                stepStartTime = lastTimeMillis
            }
        }

        val detected: Boolean
        val plankMaxAngle = 150f
        val plankMaxAngleShoulder = 120f

        if (ConstantValues.isFirstStep) {
            val leftKneeAngle =
                ConstantValues.getAngle(ConstantValues.kneeL, ConstantValues.hipL, ConstantValues.shoulderL)
            val rightKneeAngle =
                ConstantValues.getAngle(ConstantValues.kneeR, ConstantValues.hipR, ConstantValues.shoulderR)

            ankleY = ConstantValues.ankleL.y
            // Example: with ankleL.y at 500, a hip y from 380 to 600 passes the height test.
            detected = ConstantValues.ankleL.y - 120 <= ConstantValues.hipL.y &&
                    ConstantValues.hipL.y <= ConstantValues.ankleL.y + 100
                    || ConstantValues.ankleL.y - 120 <= ConstantValues.hipR.y &&
                    ConstantValues.hipR.y <= ConstantValues.ankleL.y + 100
                    && leftKneeAngle > plankMaxAngle && rightKneeAngle > plankMaxAngle

            if (detected) {
                ConstantValues.isFirstStep = false
            }

        } else {
            val leftElbowAngle =
                ConstantValues.getAngle(ConstantValues.elbowL, ConstantValues.shoulderL, ConstantValues.hipL)
            val rightElbowAngle =
                ConstantValues.getAngle(ConstantValues.elbowR, ConstantValues.shoulderR, ConstantValues.hipR)
            // Either side alone can pass the angle test, but DepthRatio.isInRange must hold as
            // well.
            detected = (leftElbowAngle > plankMaxAngleShoulder ||
                    rightElbowAngle > plankMaxAngleShoulder
                    ) &&
                    DepthRatio.isInRange()
            if (detected) {
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER += 1
                // Runs after the increment, so the COUNTER != 0 guard passes.
                calculatePace(widgetsVariables, exercise)

                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context,
                        widgetsVariables.isFlickering
                    )

                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text =
                        ConstantValues.COUNTER.toString()
                    // Speaks the count at 5, 10, 15 and so on.
                    if (ConstantValues.COUNTER % 5 == 0) PoseActivity.announce(
                        mContext, (ConstantValues.COUNTER).toString(), widgetsVariables.voiceLocale
                    )
                }

            }

        }

        // True whenever either phase is met, not only when a rep is counted.
        return detected
    }
}
