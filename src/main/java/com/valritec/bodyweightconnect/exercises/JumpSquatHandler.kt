/*
 * Counts jump squats as a two-phase cycle: a crouched down position with the hands above the hips,
 * then an upright position with the left ankle lifted above where it was. Each call to exercise
 * handles one pose sample, switches the shared ConstantValues.isFirstStep flag, and on a completed
 * rep raises COUNTER. It then has calculatePace store the rep's time, measured from startTime to
 * timestamp. UI changes run within the uiThread scope of widgetsVariables.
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

object JumpSquatHandler {
    private var timestamp: Long = Calendar.getInstance().timeInMillis
    /**
     * Start of the rep being timed; null means calculatePace skips recording.
     */
    private var startTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    // Left ankle height in the down position; the jump must rise above it
    private var ankleStartY: Float = 0.0f
    fun calculatePace(
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData,
    ) {
        if (ConstantValues.COUNTER != 0 && startTime != null) {
            // Milliseconds to seconds at one decimal: 1860 ms gives 18.6, which rounds to 19, so
            // the pace is 1.9.
            val pace = Math.round((timestamp - startTime!!) / 1000.0 * 10.0) / 10.0
            exercise.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            startTime = null
            // Not null, since a pace was added just above.
            val fastPace = exercise.exersizePaces.minOrNull()
            val avgPace = Math.round(exercise.exersizePaces.average() * 10.0) / 10.0
            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = "${fastPace}s"
                widgetsVariables.avgPaceTv.text = "${avgPace}s"
            }
        }
    }

    /**
     * Returns true both when the down position is reached and when a jump completes the rep; only
     * the latter adds to COUNTER.
     */
    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        var isRep = false
        timestamp = Calendar.getInstance().timeInMillis
        if (timedExercise !== exercise) { startTime = null; timedExercise = exercise }
        if (startTime == null && ConstantValues.isOkayPostureInfrontOfCamera &&
            ConstantValues.TIMERSIZE < 1
        ) {
            startTime = timestamp
        }
        if (ConstantValues.isFirstStep) {
            // Overwritten on every call in the first phase, so the baseline is the ankle height at
            // the very call that finds the down position.
            ankleStartY = ConstantValues.ankleL.y

            // Both sides must pass, using the hip angle between shoulder and knee.
            val isUserInDownPosition = (
                ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR) < 120 &&
                    (ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL) < 120)
                )
            // Each wrist needs a smaller y than the hip on its own side.
            if (isUserInDownPosition &&
                (ConstantValues.wristL.y < ConstantValues.hipL.y) && (ConstantValues.wristR.y < ConstantValues.hipR.y)
            ) {
                isRep = true
                ConstantValues.isFirstStep = false
            }
        } else if (!ConstantValues.isFirstStep) {
            val isUserInUpPosition = (
                ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR) > 150 &&
                    (ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL) > 150)
                )
            // With a baseline of 400, the ankle's y must fall below 385; only the left ankle is
            // checked.
            val areUserFeetOffGround = (ConstantValues.ankleL.y < (ankleStartY - 15))

            // Both must hold on the same call; straightening without the ankle rising leaves the
            // phase unchanged.
            if (isUserInUpPosition && areUserFeetOffGround) {
                isRep = true
                ConstantValues.isFirstStep = true
                // COUNTER must be incremented before calculatePace, which skips at 0.
                ConstantValues.COUNTER += 1
                calculatePace(widgetsVariables, exercise)
                widgetsVariables.uiThread.launch {
                    // The blink runs in the same UI scope as the counter update.
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    val exerciseLimit = exercise.exerciseLimits
                    widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                    // The count is announced at every multiple of five.
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announce(mContext, "${ConstantValues.COUNTER}", widgetsVariables.voiceLocale)
                    }
                }
            }
        }
        return isRep
    }
}
