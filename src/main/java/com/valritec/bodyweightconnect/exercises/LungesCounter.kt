/*
 * Counts lunges from pose landmarks held in ConstantValues, one frame per call to exercise, and
 * times each repetition. exercise stamps the frame time and starts a timer when none is running.
 * While hips and shoulders are aligned narrow, it moves a two-phase state in
 * ConstantValues.isFirstStep from standing to lowered and back; the return to standing increments
 * ConstantValues.COUNTER and calls calculatePace. calculatePace turns the elapsed time into a
 * pace, stores it in the exercise and shows the fastest and average paces. The timer fields live
 * in this object, so every caller shares them and they outlive a single set.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import android.view.View
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.R
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.launch
import java.util.Calendar

object LungesCounter {
    /**
     * Frame time at which the current repetition timer started; null means no timer is running,
     * and calculatePace clears it after each recorded pace.
     */
    private var lastStepTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest exercise call; calculatePace measures up to it rather than reading the
     * clock itself.
     */
    private var lastUpdateMillis = Calendar.getInstance().timeInMillis

    /**
     * Records a pace only when COUNTER is non-zero and a timer is running, so a frame before any
     * repetition or before the timer started adds nothing.
     */
    fun calculatePace(
        widgetsVariables: WidgetsVariables,
    exercise: ExerciseData
    ) {
        if (ConstantValues.COUNTER != 0) {
            if (lastStepTime != null) {
                // Elapsed seconds rounded to one decimal, e.g. 2345 ms gives 2.345 * 10 = 23.45,
                // rounded to 23, then 2.3.
                val pace = Math.round((lastUpdateMillis - lastStepTime!!).toDouble() / 1000 * 10.0) / 10.0
                exercise.exersizePaces.add(pace)
                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                // Clearing the timer lets the next exercise call start timing the following
                // repetition from that frame.
                lastStepTime = null
                // Paces are seconds per repetition, so the smallest value is the fastest.
                val fastPace = exercise.exersizePaces.minByOrNull { value -> value }
                // The mean of the stored paces, e.g. paces 2.0 and 3.0 give 2.5.
                val avgPace = Math.round(exercise.exersizePaces.average() * 10.0) / 10.0

                // Text views are changed inside uiThread.launch rather than directly on the
                // calling thread.
                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "${fastPace}s"
                    widgetsVariables.avgPaceTv.text = "${avgPace}s"
                }
            }
        }
    }

    /**
     * Handles one pose frame and returns true when the frame moves the phase, either by reaching
     * the lowered position or by completing a repetition; otherwise it returns false.
     */
    fun exercise(
        mContext: Context,
        widgetsVariables: WidgetsVariables,
    exercise: ExerciseData
    ): Boolean {
        lastUpdateMillis = Calendar.getInstance().timeInMillis
        // The check is by identity, so a different ExerciseData object resets the timer even if
        // its contents are equal.
        if (timedExercise !== exercise) { lastStepTime = null; timedExercise = exercise }
        // The timer starts only while isOkayPostureInfrontOfCamera holds and TIMERSIZE is below 1;
        // otherwise a later frame tries again.
        if(lastStepTime==null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE<1)
            lastStepTime = lastUpdateMillis

        // Outside this pose no phase change can happen, and the side-stance message is shown
        // instead.
        if (PoseChecks.isHipsAndShouldersAlignedNarrow()){
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.GONE
                widgetsVariables.strokesMessage.text = ""
            }

            // isFirstStep true means waiting for the lowered position; false means waiting to
            // stand back up.
            if (ConstantValues.isFirstStep) {
                val rightKneeAngle = ConstantValues.getAngle(
                    ConstantValues.ankleR, ConstantValues.kneeR,
                    ConstantValues.hipR
                )

                val leftKneeAngle = ConstantValues.getAngle(
                    ConstantValues.ankleL, ConstantValues.kneeL,
                    ConstantValues.hipL
                )

                var leftElbowAngle = ConstantValues.getAngle(
                    ConstantValues.wristL, ConstantValues.elbowL,
                    ConstantValues.shoulderL
                )

                var rightElbowAngle = ConstantValues.getAngle(
                    ConstantValues.wristR, ConstantValues.elbowR,
                    ConstantValues.shoulderR
                )

                // Lowered position: both knees bent below 100 degrees
                if(leftKneeAngle<100 && rightKneeAngle<100) {
                    ConstantValues.isFirstStep = false
                    return true
                }
            } else if (!ConstantValues.isFirstStep) {
                // Knee angles between 100 and 160 degrees move neither phase, so a repetition
                // needs a full descent and a full rise.
                val rightKneeAngle = ConstantValues.getAngle(
                    ConstantValues.ankleR, ConstantValues.kneeR,
                    ConstantValues.hipR
                )

                val leftKneeAngle = ConstantValues.getAngle(
                    ConstantValues.ankleL, ConstantValues.kneeL,
                    ConstantValues.hipL
                )


                var leftElbowAngle = ConstantValues.getAngle(
                    ConstantValues.wristL, ConstantValues.elbowL,
                    ConstantValues.shoulderL
                )


                var rightElbowAngle = ConstantValues.getAngle(
                    ConstantValues.wristR, ConstantValues.elbowR,
                    ConstantValues.shoulderR
                )

                // Back up: both legs nearly straight, which completes a repetition
                if (leftKneeAngle > 160 && rightKneeAngle > 160) {
                    ConstantValues.isFirstStep = true
                    ConstantValues.COUNTER += 1

                    // Called after the increment, so COUNTER is non-zero.
                    calculatePace(widgetsVariables,exercise)
                    widgetsVariables.uiThread.launch {
                        ConstantValues.blink(
                            widgetsVariables.colorTransitionLayout,
                            widgetsVariables.context, widgetsVariables.isFlickering
                        )

                        if (exercise.exerciseLimits != 0) {
                            // COUNTER is read when the coroutine runs, not when it was launched.
                            widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                        }else{
                            widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                        }
                        // A spoken count is given on every fifth repetition, e.g. at 5, 10 and 15.
                        if (ConstantValues.COUNTER %5==0) {
                            PoseActivity.announceCount(
                                mContext, ConstantValues.COUNTER.toString(),
                                voiceLocale = widgetsVariables.voiceLocale
                            )
                        }
                    }
                    return true
                }
            }
        }
        else{
            // Shown while the body is not in the narrow hips-and-shoulders pose; the frame then
            // returns false without touching the phase.
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.VISIBLE
                widgetsVariables.strokesMessage.text =
                    widgetsVariables.context.getString(R.string.side_pose_stand)
                Log.d("Lunges","exercise: ${widgetsVariables.context.getString(R.string.side_pose_stand)}")
            }
        }


        return false
    }
}
