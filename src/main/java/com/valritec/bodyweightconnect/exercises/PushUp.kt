/*
 * Counts push-ups from pose landmarks one camera frame at a time and times each repetition. Each
 * call of exercise first requires hips and shoulders to be aligned. It then advances a two-phase
 * cycle held in ConstantValues.isFirstStep: both arms bent below 80 degrees, then both extended
 * past 150, with either leg above 130 in both phases. Completing the cycle increments COUNTER and
 * calls calculatePace, which turns the time since pendingStepStart into a pace and refreshes the
 * fastest and average readouts. UI changes are launched on widgetsVariables.uiThread, and the
 * object's fields persist across calls and sets.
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

object PushUp {
    // Start time of the repetition currently being timed, null when none is pending
    private var pendingStepStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest frame. exercise sets it first, so calculatePace measures up to the frame
     * that completed the repetition.
     */
    private var lastTimeMillis = Calendar.getInstance().timeInMillis

    fun exercise(
        mContext: Context,
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData
    ): Boolean {
        lastTimeMillis = Calendar.getInstance().timeInMillis

        // The exercise is compared by reference, so a new ExerciseData instance drops any start
        // time left from the previous set, even if its contents are equal.
        if (timedExercise !== exercise) { pendingStepStart = null; timedExercise = exercise }
        if (pendingStepStart == null) {
            // A start time is taken only while posture is accepted and TIMERSIZE is below 1. Until
            // then, frames pass without starting the clock.
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                pendingStepStart = lastTimeMillis
            }
        }
        if (!PoseChecks.isHipsAndShouldersAlignedX()) {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.VISIBLE
                widgetsVariables.strokesMessage.text =
                    widgetsVariables.context.getString(R.string.side_pose_stand)
            }
            // Misaligned frames leave isFirstStep and the counter untouched, so the cycle resumes
            // where it was once alignment returns.
            return false
        } else {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.GONE
                widgetsVariables.strokesMessage.text = ""
            }
        }
        val angleLeftLowerBody = ConstantValues.getAngle(
            ConstantValues.hipL,
            ConstantValues.kneeL,
            ConstantValues.ankleL
        )
        val angleRightLowerBody = ConstantValues.getAngle(
            ConstantValues.hipR, ConstantValues.kneeR,
            ConstantValues.ankleR
        )
        if (ConstantValues.isFirstStep) {
            val angleLeftArm = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.elbowL,
                ConstantValues.wristL
            )
            val angleRightArm = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.elbowR,
                ConstantValues.wristR
            )
            val angleLeftBody = ConstantValues.getAngle(
                ConstantValues.hipL, ConstantValues.kneeL,
                ConstantValues.ankleL
            )
            // Legs stretched and both arms bent: lower position reached
            val outcome =
                ((angleLeftLowerBody > 130F || angleRightLowerBody > 130F)
                        && (angleLeftArm < 80 && angleRightArm < 80))
            // Returns true only on the frame that reaches the lower position. Later frames are
            // handled by the second phase.
            if (outcome) {
                ConstantValues.isFirstStep = !outcome
            }
            return outcome
        } else if (!ConstantValues.isFirstStep) {
            val angleLeftArm = ConstantValues.getAngle(
                ConstantValues.shoulderL,
                ConstantValues.elbowL,
                ConstantValues.wristL
            )
            val angleRightArm = ConstantValues.getAngle(
                ConstantValues.shoulderR,
                ConstantValues.elbowR,
                ConstantValues.wristR
            )
            val angleLeftBody = ConstantValues.getAngle(
                ConstantValues.hipL, ConstantValues.kneeL,
                ConstantValues.ankleL
            )
            // Legs stretched and both arms extended again: one repetition done
            val outcome = (angleLeftLowerBody > 130F || angleRightLowerBody > 130F) && (angleLeftArm > 150F && angleRightArm > 150F)
            if (outcome) {
                // Going back to the first phase means the next repetition must pass through bent
                // arms again before it can count.
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables, exercise)
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context,
                        widgetsVariables.isFlickering
                    )
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    // Only every fifth count is spoken aloud, for example 5, 10 and 15.
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.speak(
                            mContext,
                            ConstantValues.COUNTER.toString(),
                            widgetsVariables.voiceLocale
                        )
                    }
                }
            }
            return outcome
        }
        return false
    }

    fun calculatePace(
        widgetsVariables: WidgetsVariables,
        exerciseData: ExerciseData
    ) {

        if (ConstantValues.COUNTER != 0) {
            val startMillis = pendingStepStart
            // Without a recorded start time, the repetition is still counted but adds no pace.
            if (startMillis == null) return

            // Seconds rounded to one decimal: 2340 ms gives 2.34, times 10 is 23.4, which rounds
            // to 23, so the pace is 2.3.
            val paceDurationSeconds: Double =
                Math.round((lastTimeMillis - startMillis) / 1000.toDouble() * 10.0) / 10.0

            exerciseData.exersizePaces.add(paceDurationSeconds)
            Log.d("TAG", "calculatePace: ${exerciseData.exersizePaces}")
            // Cleared so the next repetition's timer starts at the next eligible frame instead of
            // reusing this start.
            pendingStepStart = null

            // Not null here, because the list holds at least the pace just added. The loop keeps
            // the smallest value, so paces 2.3, 1.9 and 2.1 give 1.9.
            var fastestDurationSeconds: Double? = exerciseData.exersizePaces.firstOrNull()

            for (it in exerciseData.exersizePaces.drop(1)) {
                if (fastestDurationSeconds!!.compareTo(it) > 0) {
                    fastestDurationSeconds = it
                }
            }
            // The mean pace: paces 2.0 and 3.0 give 2.5.
            val averageSeconds =
                Math.round(exerciseData.exersizePaces.average() * 10.0) / 10.0
            // Both readouts cover every pace recorded for this ExerciseData, not only the latest
            // repetition.
            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = "${fastestDurationSeconds}s"
                widgetsVariables.avgPaceTv.text = "${averageSeconds}s"
            }

        }
    }
}
