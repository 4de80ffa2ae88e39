/*
 * Counts crunches from a side view and tracks the time per rep. exercise runs once per frame. It
 * stamps the frame time, starts the pace timer when the posture allows, and stops early with a
 * side-pose hint while the hips and shoulders are not narrowly aligned. Otherwise it advances a
 * two-phase check on the shared isFirstStep flag. Only the second phase counts a rep, calls
 * calculatePace and posts the counter, blink and every-fifth-rep announcement to the UI thread.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import android.view.View
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.R
import com.valritec.bodyweightconnect.data.ConstantValues.COUNTER
import com.valritec.bodyweightconnect.data.ConstantValues.TIMERSIZE
import com.valritec.bodyweightconnect.data.ConstantValues.blink
import com.valritec.bodyweightconnect.data.ConstantValues.getAngle
import com.valritec.bodyweightconnect.data.ConstantValues.hipL
import com.valritec.bodyweightconnect.data.ConstantValues.isFirstStep
import com.valritec.bodyweightconnect.data.ConstantValues.isOkayPostureInfrontOfCamera
import com.valritec.bodyweightconnect.data.ConstantValues.kneeL
import com.valritec.bodyweightconnect.data.ConstantValues.nose
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.launch
import java.util.Calendar

object Crunches {

    /**
     * Start of the rep being timed. It stays null until an okay posture with TIMERSIZE below 1
     * sets it, and it is cleared once a pace is stored.
     */
    private var paceStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Stamped at the start of each exercise call and used as the end time of the pace.
     */
    private var frameTimeMillis: Long = Calendar.getInstance().timeInMillis

    /**
     * Stores a pace only after at least one rep and while a timer is running. 4180 ms elapsed
     * gives 41.8, which rounds to 42, so 4.2 s.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {

        if (COUNTER != 0) {
            if (paceStartTime != null) {
                val paceEndTime = frameTimeMillis

                val pace = Math.round((paceEndTime - paceStartTime!!) / 1000.0 * 10) / 10.0
                exercise.exersizePaces.add(pace)

                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                // Reset so the next rep is timed from the next frame that passes the start check
                // in exercise.
                paceStartTime = null

                val fastPace = exercise.exersizePaces.minOrNull()
                // The average is rounded to one decimal, so 3.0 and 4.2 give 3.6.
                val avgPace = Math.round(exercise.exersizePaces.average() * 10) / 10.0

                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "${fastPace}s"
                    widgetsVariables.avgPaceTv.text = "${avgPace}s"
                }
            }
        }
    }

    /**
     * Counts a crunch when the nose -> hip -> knee angle opens above 110
     * after having closed below 95, with the ankles aligned vertically.
     * @return Boolean states whether a movement phase was detected
     */
    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        frameTimeMillis = Calendar.getInstance().timeInMillis
        // Compares by identity, so a new ExerciseData instance discards a timer left running.
        if (timedExercise !== exercise) { paceStartTime = null; timedExercise = exercise }
        if (paceStartTime == null) {
            if (isOkayPostureInfrontOfCamera && TIMERSIZE < 1)
                paceStartTime = frameTimeMillis
        }

        // Frames that fail the alignment check return false before isFirstStep is read, so the
        // phase holds until the user is side-on again. The hint hides on the next passing frame.
        if (!PoseChecks.isHipsAndShouldersAlignedNarrow()) {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.VISIBLE
                widgetsVariables.strokesMessage.text =
                    widgetsVariables.context.getString(R.string.side_pose_stand)
            }

            return false
        } else {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.GONE
                widgetsVariables.strokesMessage.text = ""
            }
        }

        var isCrunch = false

        // Closing phase: this only switches the phase and counts nothing.
        if (isFirstStep) {
            val hipAngle = getAngle(nose, hipL, kneeL)
            isCrunch =
                (PoseChecks.isAnkleAlignedVertically()) && hipAngle < 95
            if (isCrunch) isFirstStep = false
        } else {
            // Opening phase: a value between 95 and 110 keeps waiting, so small wobbles near one
            // limit cannot flip the phase back and forth.
            val hipAngle = getAngle(nose, hipL, kneeL)
            isCrunch =
                (PoseChecks.isAnkleAlignedVertically()) && hipAngle > 110
            if (isCrunch) {
                isFirstStep = true
                // Only this phase increments COUNTER, so one closing and one opening make one rep.
                // The pace spans from the timer start to this frame.
                COUNTER++
                calculatePace(widgetsVariables, exercise)
                widgetsVariables.uiThread.launch {
                    widgetsVariables.counterTv.text = "$COUNTER"

                    // Runs inside the UI launch after the label is set and announces at multiples
                    // of 5.
                    if (COUNTER % 5 == 0) PoseActivity.announceCount(mContext, COUNTER.toString(), widgetsVariables.voiceLocale)

                    blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)// for visual
                }
            }
        }
        // This is true on either phase change, so a true result doesn't always mean a rep was
        // counted.
        return isCrunch
    }
}
