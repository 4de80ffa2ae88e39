/*
 * Counts mountain climbers from knee angles in ConstantValues, one pose frame per exercise call,
 * and times each counted knee drive. The parity of ConstantValues.COUNTER picks which leg must be
 * drawn in next, so each count flips the side checked on the following frame. Every count
 * increments COUNTER, calls calculatePace and updates the counter view; calculatePace stores a
 * rounded pace in the exercise and shows the fastest and average values. Timer fields are held in
 * this object and shared by all callers.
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

object MountainClimbersCounter {
    /**
     * Start frame time of the running pace timer; it is null when no timer runs and is cleared
     * after each recorded pace.
     */
    private var lastStepTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest exercise call, the end point calculatePace measures to.
     */
    private var lastUpdateMillis = Calendar.getInstance().timeInMillis

    /**
     * Adds a pace only if COUNTER is non-zero and a timer is running; exercise calls it right
     * after each increment of COUNTER.
     */
    fun calculatePace(
        widgetsVariables: WidgetsVariables,
    exercise: ExerciseData
    ) {
        if (ConstantValues.COUNTER != 0) {
            if (lastStepTime != null) {
                // Seconds rounded to one decimal: 1260 ms gives 12.6, rounded to 13, so 1.3.
                val pace = Math.round((lastUpdateMillis - lastStepTime!!).toDouble() / 1000 * 10.0) / 10.0
                exercise.exersizePaces.add(pace)
                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                // Resetting lets the next frame start timing the next knee drive.
                lastStepTime = null
                // Paces are seconds per count, so the smallest value is the fastest.
                val fastPace = exercise.exersizePaces.minByOrNull { value -> value }
                // The mean pace, e.g. paces 1.0 and 2.0 give 1.5.
                val avgPace = Math.round(exercise.exersizePaces.average() * 10.0) / 10.0
                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "${fastPace}s"
                    widgetsVariables.avgPaceTv.text = "${avgPace}s"
                }
            }
        }
    }

    /**
     * Returns true only on a frame that adds a count; a frame whose knee angles do not match the
     * side that is due returns false.
     */
    fun exercise(
        mContext: Context,
        widgetsVariables: WidgetsVariables,
    exercise: ExerciseData
    ): Boolean {
        lastUpdateMillis = Calendar.getInstance().timeInMillis
        // Identity check: a new ExerciseData object resets the timer even if its contents are
        // equal.
        if (timedExercise !== exercise) { lastStepTime = null; timedExercise = exercise }
        // The timer starts only while isOkayPostureInfrontOfCamera holds and TIMERSIZE is below 1.
        if(lastStepTime==null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE<1)
            lastStepTime = lastUpdateMillis
        // Legs alternate: on even counts the right knee is drawn in, on odd counts the left one
        if (ConstantValues.COUNTER % 2 == 0) {
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.ankleR, ConstantValues.kneeR,
                ConstantValues.hipR
            )

            val leftKneeAngle = ConstantValues.getAngle(
                ConstantValues.ankleL, ConstantValues.kneeL,
                ConstantValues.hipL
            )

            // Needs one knee under 80 degrees and the other over 100; a knee between 80 and 100
            // matches neither side, so a half-bent stance is not counted.
            if (rightKneeAngle < 80 && leftKneeAngle > 100) {
                // isFirstStep is false after a right-knee count and true after a left-knee count.
                ConstantValues.isFirstStep = false
                ConstantValues.COUNTER += 1
                calculatePace(widgetsVariables,exercise)
                // Announced directly from the calling thread on every fifth count, e.g. COUNTER
                // going from 4 to 5 speaks 5.
                if (ConstantValues.COUNTER %5==0) {
                    PoseActivity.announceCount(
                        mContext, ConstantValues.COUNTER.toString(),
                        voiceLocale = widgetsVariables.voiceLocale
                    )
                }
                // COUNTER is read when the coroutine runs.
                widgetsVariables.uiThread.launch {
                    widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context, widgetsVariables.isFlickering
                    )
                }

                return true
            }
        } else {

            // Mirror of the even branch, where the left knee must now be drawn in: after a right
            // drive takes COUNTER from 4 to 5, only a left drive such as left 70 and right 120
            // makes it 6.
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.ankleR, ConstantValues.kneeR,
                ConstantValues.hipR
            )

            val leftKneeAngle = ConstantValues.getAngle(
                ConstantValues.ankleL, ConstantValues.kneeL,
                ConstantValues.hipL
            )

            if (rightKneeAngle > 100 && leftKneeAngle < 80) {
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER += 1

                calculatePace(widgetsVariables,exercise)
                if (ConstantValues.COUNTER %5==0) {
                    PoseActivity.announceCount(
                        mContext, ConstantValues.COUNTER.toString(),
                        voiceLocale = widgetsVariables.voiceLocale
                    )
                }
                widgetsVariables.uiThread.launch {
                    widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context, widgetsVariables.isFlickering
                    )
                }


                return true
            }
        }


        // Reached when the knee angles do not match the side due on this frame.
        return false
    }
}
