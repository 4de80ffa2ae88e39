/*
 * Counts hip raises as a two-phase cycle driven by pose landmarks and hip angles read from
 * ConstantValues, and times each rep. exercise is called with each pose sample: while
 * ConstantValues.isFirstStep is true it waits for the raised position, then for the bent position,
 * which completes a rep and adds to the shared COUNTER. On each completed rep, calculatePace
 * stores the elapsed time from startTime to timestamp in the exercise's pace list. The UI is
 * updated through the coroutine scope in widgetsVariables. The phase flag and the counter live in
 * ConstantValues, not in this object.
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

object HipRaisesHandler {
    /**
     * Time of the latest exercise call in milliseconds; calculatePace measures against it, so its
     * pace is only current when exercise has just set it.
     */
    private var timestamp: Long = Calendar.getInstance().timeInMillis
    /**
     * Start of the rep being timed; while null, calculatePace records nothing.
     */
    private var startTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    fun calculatePace(
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData,
    ) {
        if (ConstantValues.COUNTER != 0 && startTime != null) {
            // Elapsed milliseconds become seconds rounded to one decimal: 2340 ms gives 23.4,
            // which rounds to 23, so the pace is 2.3.
            val pace = Math.round((timestamp - startTime!!) / 1000.0 * 10.0) / 10.0
            exercise.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Cleared so the next rep is timed from a start that a later exercise call sets again.
            startTime = null
            // The list has just gained an entry, so this minimum, the fastest rep, is not null
            // here.
            val fastPace = exercise.exersizePaces.minOrNull()
            // The mean of the stored paces: 2.0, 2.5 and 2.5 give 2.333, shown as 2.3.
            val avgPace = Math.round(exercise.exersizePaces.average() * 10.0) / 10.0

            // The paces are computed before launching, and the text views are then set within the
            // uiThread scope.
            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = "${fastPace}s"
                widgetsVariables.avgPaceTv.text = "${avgPace}s"
            }
        }
    }

    /**
     * Checks one pose sample against the current phase and returns true on either phase change: on
     * reaching the raised position and on completing a rep. Only the second adds to COUNTER.
     */
    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        var isRep = false
        timestamp = Calendar.getInstance().timeInMillis
        if (timedExercise !== exercise) { startTime = null; timedExercise = exercise }
        // The timer starts only when the posture flag holds and TIMERSIZE is below 1; otherwise
        // startTime stays null and the rep records no pace.
        if (startTime == null && ConstantValues.isOkayPostureInfrontOfCamera &&
            ConstantValues.TIMERSIZE < 1
        ) {
            startTime = timestamp
        }

        if (ConstantValues.isFirstStep) {
            val isLeftLegRaised =
                ConstantValues.getAngle(ConstantValues.kneeL, ConstantValues.hipL, ConstantValues.shoulderL, true) > 150
            // Knee angles are computed but not used in the check
            ConstantValues.getAngle(ConstantValues.ankleL, ConstantValues.kneeL, ConstantValues.hipL)
            ConstantValues.getAngle(ConstantValues.ankleR, ConstantValues.kneeR, ConstantValues.hipR, true)
            val isRightLegRaised =
                ConstantValues.getAngle(ConstantValues.kneeR, ConstantValues.hipR, ConstantValues.shoulderR, true) > 150
            // One side passing is enough, and on at least one side the hip must have a larger y
            // than the knee.
            if ((
                    isLeftLegRaised ||
                        isRightLegRaised
                    ) &&
                (
                    (ConstantValues.hipL.y > ConstantValues.kneeL.y) ||
                        (ConstantValues.hipR.y > ConstantValues.kneeR.y)
                    )
            ) {
                isRep = true
                ConstantValues.isFirstStep = false
            }
        } else if (!ConstantValues.isFirstStep) {
            // The 130 limit sits below the 150 used in the first phase, so an angle wavering near
            // one limit cannot flip both phases.
            val isLeftHipBent =
                ConstantValues.getAngle(ConstantValues.kneeL, ConstantValues.hipL, ConstantValues.shoulderL, true) < 130
            val isRightHipBent =
                ConstantValues.getAngle(ConstantValues.kneeR, ConstantValues.hipR, ConstantValues.shoulderR, true) < 130
            // Knee angles are computed but not used in the check
            ConstantValues.getAngle(ConstantValues.ankleL, ConstantValues.kneeL, ConstantValues.hipL, true)
            ConstantValues.getAngle(ConstantValues.ankleR, ConstantValues.kneeR, ConstantValues.hipR, true)
            // All three groups must hold on the same call, each satisfied by either the left or
            // the right side.
            if ((
                    isLeftHipBent ||
                        isRightHipBent
                    ) &&
                (
                    (ConstantValues.hipL.y > ConstantValues.kneeL.y) ||
                        (ConstantValues.hipR.y > ConstantValues.kneeR.y)
                    ) &&
                (
                    (ConstantValues.ankleL.y > ConstantValues.kneeL.y) ||
                        (ConstantValues.ankleR.y > ConstantValues.kneeR.y)
                    )
            ) {
                isRep = true
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER += 1

                // Must follow the increment: calculatePace skips when COUNTER is 0.
                calculatePace(widgetsVariables, exercise)

                widgetsVariables.uiThread.launch {
                    widgetsVariables.counterTv.text = "${ConstantValues.COUNTER}"
                    // The count is spoken at every fifth rep: 5, 10, 15.
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announce(mContext, "${ConstantValues.COUNTER}", widgetsVariables.voiceLocale)
                    }
                }
            }
        }

        return isRep
    }
}
