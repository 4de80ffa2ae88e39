/*
 * Counts dead-bug repetitions from pose landmarks, with one processFrame call per camera frame,
 * and times each repetition. Two phases alternate on the ConstantValues.isFirstStep flag. In the
 * first, one arm and one leg are straight while the others are bent. In the second, all four limbs
 * are bent, and that frame completes a repetition. On completion, ConstantValues.COUNTER is
 * incremented and calculatePace runs. It reads the timer that processFrame started and the frame
 * time that processFrame stamped.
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

object DeadBugExercise {
    /**
     * Start of the repetition being timed. Null means no timer is running, and processFrame starts
     * one again on a later qualifying frame.
     */
    private var pendingStartMillis: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null

    /**
     * Time of the latest frame, rewritten at the top of every processFrame call. calculatePace
     * measures up to this value.
     */
    private var lastStepMillis: Long = Calendar.getInstance().timeInMillis


    fun processFrame(
        mContext: Context,
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData
    ): Boolean {
        lastStepMillis = Calendar.getInstance().timeInMillis
        var isCount = false

        // Compared by reference, so a distinct ExerciseData instance resets the timer even if its
        // contents match.
        if (timedExercise !== exercise) { pendingStartMillis = null; timedExercise = exercise }
        // The start is this frame's time, so a repetition completing on the same frame gets a pace
        // of 0.0.
        if (pendingStartMillis == null && ConstantValues.isOkayPostureInfrontOfCamera) {
            if (ConstantValues.TIMERSIZE < 1) {
                pendingStartMillis = lastStepMillis

            }
        }

        // Angles are taken at each shoulder (hip-shoulder-wrist) and each knee (ankle-knee-hip).
        if (ConstantValues.isFirstStep) {
            val leftShoulderAngle = ConstantValues.getAngle(
                ConstantValues.hipL,
                ConstantValues.shoulderL,
                ConstantValues.wristL
            )
            val rightShoulderAngle = ConstantValues.getAngle(
                ConstantValues.hipR,
                ConstantValues.shoulderR,
                ConstantValues.wristR
            )


            val leftKneeAngle = ConstantValues.getAngle(
                ConstantValues.ankleL,
                ConstantValues.kneeL,
                ConstantValues.hipL
            )
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.ankleR,
                ConstantValues.kneeR,
                ConstantValues.hipR
            )


            // Each limb pair must be split: one side above 150 and the other below 110. Left
            // shoulder 160 with right 100, and right knee 155 with left 95, passes. Both shoulders
            // at 160 fails.
            isCount =
                ((leftShoulderAngle > 150 && rightShoulderAngle < 110) || (rightShoulderAngle > 150 && leftShoulderAngle < 110)) && ((leftKneeAngle > 150 && rightKneeAngle < 110) || (rightKneeAngle > 150 && leftKneeAngle < 110))
            if (isCount) {
                ConstantValues.isFirstStep = false
            }


        } else {
            if (!ConstantValues.isFirstStep) {


                val leftShoulderAngle = ConstantValues.getAngle(
                    ConstantValues.hipL,
                    ConstantValues.shoulderL,
                    ConstantValues.wristL
                )
                val rightShoulderAngle = ConstantValues.getAngle(
                    ConstantValues.hipR,
                    ConstantValues.shoulderR,
                    ConstantValues.wristR
                )


                val leftKneeAngle = ConstantValues.getAngle(
                    ConstantValues.ankleL,
                    ConstantValues.kneeL,
                    ConstantValues.hipL
                )
                val rightKneeAngle = ConstantValues.getAngle(
                    ConstantValues.ankleR,
                    ConstantValues.kneeR,
                    ConstantValues.hipR
                )



                // All four angles must be under 110. An angle between 110 and 150 matches neither
                // phase, so the state waits.
                isCount =
                    (leftShoulderAngle < 110 && rightKneeAngle < 110 && rightShoulderAngle < 110 && leftKneeAngle < 110)
                if (isCount) {
                    ConstantValues.isFirstStep = true

                    // Incremented before calculatePace, which needs a non-zero COUNTER.
                    ConstantValues.COUNTER++
                    calculatePace(widgetsVariables, exercise)


                    MainScope().launch {
                        ConstantValues.blink(
                            widgetsVariables.colorTransitionLayout,
                            widgetsVariables.context, widgetsVariables.isFlickering
                        )
                        if (ConstantValues.COUNTER == exercise.exerciseLimits) {
                        }
                        widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()

                        // Only multiples of five are spoken: 5 and 10 are announced, 6 to 9 are
                        // not.
                        if (ConstantValues.COUNTER % 5 == 0) {
                            PoseActivity.speak(
                                mContext,
                                ConstantValues.COUNTER.toString(),
                                widgetsVariables.voiceLocale
                            )

                        }


                    }

                }
            }
        }

        // Also true when the first phase matches, even though COUNTER is unchanged then.
        return isCount
    }

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        // With no timer running, the repetition records no pace.
        if (ConstantValues.COUNTER != 0 && pendingStartMillis != null) {

            val diff =
                (lastStepMillis - pendingStartMillis!!).toDouble()
            // Milliseconds to seconds at one decimal: 2345 ms gives 23.45, rounded to 23, then
            // 2.3.
            val exercisePace =
                Math.round((diff / 1000) * 10).toDouble() / 10
            exercise.exersizePaces.add(exercisePace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Clearing the start lets the next qualifying frame begin a new timer, so each sample
            // covers one repetition.
            pendingStartMillis = null
            // The list cannot be empty here, because a sample was just added.
            val fastPace = exercise.exersizePaces.minOrNull()
            // Mean pace, rounded to one decimal: [2.3, 3.1] gives 5.4 / 2 = 2.7.
            val average = Math.round(exercise.exersizePaces.average() * 10)
                .toDouble() / 10
            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = "${fastPace}s"
                widgetsVariables.avgPaceTv.text = "${average}s"
            }


        }


    }
}
