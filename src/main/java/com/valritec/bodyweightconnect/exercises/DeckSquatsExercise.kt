/*
 * Counts deck-squat repetitions from pose landmarks, with one processFrame call per camera frame,
 * and times each repetition. The state moves through two phases on ConstantValues.isFirstStep.
 * First it needs straight legs with tightly bent elbows. Then it needs deeply bent knees, hips and
 * elbows, and that frame completes a repetition. Completing a repetition increments
 * ConstantValues.COUNTER, records a pace through calculatePace, and posts the flash, counter text
 * and spoken milestones to the main thread. Timer state is private to this object, and
 * calculatePace depends on the frame time that processFrame has just stamped.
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

object DeckSquatsExercise {
    /**
     * Null while no repetition is being timed. It is set from lastStepMillis and cleared by
     * calculatePace.
     */
    private var pendingStartMillis: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Overwritten at the start of every processFrame call, so calculatePace measures up to the
     * current frame.
     */
    private var lastStepMillis: Long = Calendar.getInstance().timeInMillis


    fun processFrame(
        mContext: Context,
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData
    ): Boolean {
        lastStepMillis = Calendar.getInstance().timeInMillis
        var isCount = false

        // The reference check means any new ExerciseData instance drops a running timer.
        if (timedExercise !== exercise) { pendingStartMillis = null; timedExercise = exercise }
        // The timer starts only when none is running, the posture check passes and TIMERSIZE is
        // below 1. A repetition finishing on that same frame records 0.0 seconds.
        if (pendingStartMillis == null && ConstantValues.isOkayPostureInfrontOfCamera) {
            if (ConstantValues.TIMERSIZE < 1) {
                pendingStartMillis = lastStepMillis

            }
        }

        // Knee angles use hip-knee-ankle and elbow angles use shoulder-elbow-wrist, on both sides.
        if (ConstantValues.isFirstStep) {
            val leftKneeAngle = ConstantValues.getAngle(
                ConstantValues.hipL,
                ConstantValues.kneeL,
                ConstantValues.ankleL
            )
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.hipR,
                ConstantValues.kneeR,
                ConstantValues.ankleR
            )

            val leftElbowAngle = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.elbowL,
                ConstantValues.wristL
            )
            val rightElbowAngle = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.elbowR,
                ConstantValues.wristR
            )

            // Both knees must be nearly straight and both elbows sharply bent. Knees at 172 and
            // 175 with elbows at 60 and 65 pass. A knee at 168 fails.
            isCount =
                leftKneeAngle > 170 && rightKneeAngle > 170 && leftElbowAngle < 70 && rightElbowAngle < 70
            if (isCount) {
                ConstantValues.isFirstStep = false
            }


        } else {
            if (!ConstantValues.isFirstStep) {
                val leftKneeAngle = ConstantValues.getAngle(
                    ConstantValues.hipL,
                    ConstantValues.kneeL,
                    ConstantValues.ankleL
                )
                val rightKneeAngle = ConstantValues.getAngle(
                    ConstantValues.hipR,
                    ConstantValues.kneeR,
                    ConstantValues.ankleR
                )
                val leftElbowAngle = ConstantValues.getAngle(
                    ConstantValues.shoulderL,
                    ConstantValues.elbowL,
                    ConstantValues.wristL
                )
                val rightElbowAngle = ConstantValues.getAngle(
                    ConstantValues.shoulderR,
                    ConstantValues.elbowR,
                    ConstantValues.wristR
                )

                // The hip angle is shoulder-hip-knee and is checked only in the second phase.
                val rightHipAngle = ConstantValues.getAngle(
                    ConstantValues.shoulderR,
                    ConstantValues.hipR,
                    ConstantValues.kneeR
                )
                val leftHipAngle = ConstantValues.getAngle(
                    ConstantValues.shoulderL,
                    ConstantValues.hipL,
                    ConstantValues.kneeL
                )
                // All six angles must be low at once. Knees at 85, hips at 50 and elbows at 80
                // count. A hip at 65 keeps the state waiting.
                isCount =
                    (leftKneeAngle < 90 && rightKneeAngle < 90) && (rightHipAngle < 60 && leftHipAngle < 60) && leftElbowAngle < 90 && rightElbowAngle < 90
                if (isCount) {
                    ConstantValues.isFirstStep = true

                    // Incremented before calculatePace, which skips a zero count.
                    ConstantValues.COUNTER++
                    calculatePace(widgetsVariables, exercise)


                    // A new MainScope each repetition runs the view updates on the main thread.
                    // blink is called before the counter text changes.
                    MainScope().launch {
                        ConstantValues.blink(
                            widgetsVariables.colorTransitionLayout,
                            widgetsVariables.context, widgetsVariables.isFlickering
                        )
                        if (ConstantValues.COUNTER == exercise.exerciseLimits) {
                        }
                        widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()

                        // Announces 5, 10, 15 and so on; other counts only update the text.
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

        // Also true when the first phase matches, which leaves COUNTER unchanged.
        return isCount
    }

    /**
     * Converts the running timer into one pace sample in seconds, appends it to
     * exercise.exersizePaces, and shows the fastest and mean samples.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        // Without a running timer, a completed repetition adds no sample.
        if (ConstantValues.COUNTER != 0 && pendingStartMillis != null) {

            val diff =
                (lastStepMillis - pendingStartMillis!!).toDouble()
            // Milliseconds to seconds at one decimal: 4850 ms gives 48.5, which Math.round takes
            // to 49, giving 4.9.
            val exercisePace =
                Math.round((diff / 1000) * 10).toDouble() / 10
            exercise.exersizePaces.add(exercisePace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Cleared so the next qualifying frame starts timing the following repetition.
            pendingStartMillis = null
            // The smallest sample is the fastest. The list holds at least the sample just added.
            val fastPace = exercise.exersizePaces.minOrNull()
            // Mean pace to one decimal: [4.8, 5.0] gives 4.9.
            val average = Math.round(exercise.exersizePaces.average() * 10)
                .toDouble() / 10
            // Both pace labels are set through uiThread, not on the calling thread.
            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = "${fastPace}s"
                widgetsVariables.avgPaceTv.text = "${average}s"
            }


        }


    }
}
