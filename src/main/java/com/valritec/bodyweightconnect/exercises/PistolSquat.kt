/*
 * Counts pistol squats from pose landmarks and times each rep. The caller runs exercise once per
 * pose frame. It stamps the frame time and may start a rep timer. It rejects frames that fail the
 * side alignment check, then moves a two-phase state held in ConstantValues.isFirstStep: a deep
 * single-leg squat sets it to false, and standing back up sets it to true and counts a rep. Each
 * counted rep calls calculatePace, which turns the timer into a pace, stores it on the exercise
 * and posts the fastest and mean paces to the UI.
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
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Calendar

object PistolSquat {

    /**
     * Frame time at which the current rep's timer started, or null while no timer runs;
     * calculatePace clears it after each counted rep.
     */
    private var stepStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Time of the latest frame, set at the top of exercise. calculatePace reads it, so it must run
     * after exercise has stamped the frame; otherwise it measures against the time this object was
     * loaded.
     */
    private var nowMillis = Calendar.getInstance().getTimeInMillis()
    fun calculatePace(
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData,
    ) {

        // Skips when no rep has been counted.
        if (ConstantValues.COUNTER != 0) {
            if (stepStart == null) return              // inget start tecken

            // Pace runs from the timer start to the frame that completed the rep. A start at 1000
            // ms and a rep at 3460 ms give 2460 ms, which is 24.6 tenths, rounded to 25, so 2.5 s.
            val dtMs = nowMillis - stepStart!!
            val pace = Math.round(dtMs / 1000.0 * 10) / 10.0  // sek med 1-dec.
            exercise.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Clearing the start lets a later frame of exercise restart the timer for the next
            // rep.
            stepStart = null

            // Smallest stored pace, shown as the fastest; it is not null here because a pace was
            // just added.
            val minPace = exercise.exersizePaces.minByOrNull { it }
            // The mean of the stored paces. Paces [2.3, 2.7] give 2.5.
            val average =
                (Math.round(exercise.exersizePaces.average() * 10) / 10.0).also { average ->
                    widgetsVariables.uiThread.launch {
                        // update only the UI text
                        widgetsVariables.fastPaceTv.text = "${minPace}s"
                        widgetsVariables.avgPaceTv.text = "${average}s"
                    }
                }
        }


    }

    /**
     * Returns true only on a frame that changes phase, either by reaching the bottom or by
     * completing a rep. Every other frame returns false, including frames rejected by the
     * alignment check.
     */
    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        var isGoodRep: Boolean
        nowMillis = Calendar.getInstance().timeInMillis

        /* --- timer-start -------------------------------------------------------- */
        if (timedExercise !== exercise) { stepStart = null; timedExercise = exercise }
        // The timer starts only when none is running, posture in front of the camera is okay and
        // TIMERSIZE is below 1.
        if (stepStart == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1)  stepStart =
            nowMillis

        // A failed alignment check returns before any angle is read, so the rep phase and counter
        // stay as they were.
        if (!PoseChecks.isHipsAndShouldersAlignedNarrow()) {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.VISIBLE
                widgetsVariables.strokesMessage.text = widgetsVariables.context.getString(R.string.side_pose_stand)
            }
            return false
        }else{
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.GONE
                widgetsVariables.strokesMessage.text = ""
            }
        }

        // Bottom phase: one of two angle patterns must hold, and both need the wrists above the
        // hips (smaller y). For example, hipAngleLEFT 100, hipAngleRIGHT 130 and kneeAngleRIGHT
        // 160 fail the first pattern, because 130 is not below 120, but pass the second.
        if (ConstantValues.isFirstStep) {
            val hipAngleLEFT    = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)
            val hipAngleRIGHT    = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)
            val kneeAngleLEFT    = ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
            val kneeAngleRIGHT    = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            if (
                (hipAngleLEFT < 120f && hipAngleRIGHT < 120f
                        && ConstantValues.wristL.y < ConstantValues.hipL.y
                        && ConstantValues.wristR.y < ConstantValues.hipR.y
                        && kneeAngleLEFT > 150f)

                ||
                (hipAngleLEFT < 120f && hipAngleRIGHT < 150f
                        && ConstantValues.wristL.y < ConstantValues.hipL.y
                        && ConstantValues.wristR.y < ConstantValues.hipR.y
                        && kneeAngleRIGHT > 150f)

            ) {
                isGoodRep = true
                ConstantValues.isFirstStep = false
            } else isGoodRep = false

        } else if (!ConstantValues.isFirstStep) {

            val hipAngleLEFT    = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)
            val hipAngleRIGHT    = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)

            // Top phase: both hip angles above 150 count the rep and rearm the bottom phase, so a
            // rep needs a bottom before each stand.
            if (hipAngleLEFT > 150f && hipAngleRIGHT > 150f) {

                isGoodRep = true
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER++
                calculatePace( widgetsVariables, exercise)

                // UI work runs in a new MainScope for each rep. The count is spoken aloud at every
                // fifth rep, so COUNTER 10 is announced and 11 is not.
                MainScope().launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    if (ConstantValues.COUNTER % 5 == 0) PoseActivity.announceCount(
                        mContext,
                        ConstantValues.COUNTER.toString(),
                        widgetsVariables.voiceLocale
                    )
                }
            } else {
                isGoodRep = false
            }
        } else isGoodRep = false

        return isGoodRep

    }
}
