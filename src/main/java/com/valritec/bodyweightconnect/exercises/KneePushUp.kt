/*
 * Counts knee push-up reps from pose data shared through ConstantValues and times each rep. Each
 * exercise() call stamps the time and may start a pace timer, then rejects the call while
 * PoseChecks.isAnkleLevelWithHip() fails, showing a prompt to lie on the floor. Past that gate,
 * the shared ConstantValues.isFirstStep flag drives two phases: bent elbows clear it, and
 * straightened elbows set it again, increment ConstantValues.COUNTER and record the pace through
 * calculatePace. Views are updated through coroutines on widgetsVariables.uiThread.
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

object KneePushUp {
    /**
     * Time of the latest exercise() call, read by calculatePace as the end of a rep.
     */
    private var lastTimeMillis: Long = Calendar.getInstance().timeInMillis
    /**
     * Start of the current rep timer; null means no rep is being timed.
     */
    private var paceStart : Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null


    /**
     * Records the duration of the rep just counted and refreshes the fastest and average pace
     * labels; skipped while COUNTER is zero or the timer is unset.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if (ConstantValues.COUNTER == 0) return
        paceStart?.let { start ->
            val rep = lastTimeMillis.minus(start)
            // Rounds to tenths of a second: 1850 ms gives 18.5, Math.round makes it 19, so the
            // pace is 1.9.
            val repSec = Math.round(rep / 1000.toDouble() * 10.0) / 10.0
            exercise.exersizePaces.add(repSec)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Unset here so the next exercise() call starts timing the next rep.
            paceStart = null
            // The smallest duration is the quickest rep, shown as the fast pace.
            val min = exercise.exersizePaces.minByOrNull { it }
            // Mean pace, e.g. paces 1.9 and 2.1 give 2.0.
            val avg = Math.round(exercise.exersizePaces.average() * 10.0) / 10.0
            widgetsVariables.uiThread.launch {
                widgetsVariables.apply {
                    fastPaceTv.text ="${min}s"
                    avgPaceTv.text = "${avg}s"
                }
            }
        }
    }

    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        // isValid => counted
        val isValid:Boolean
        lastTimeMillis = Calendar.getInstance().timeInMillis
        // Identity check: switching to another ExerciseData object drops a timer begun for the
        // previous one.
        if (timedExercise !== exercise) { paceStart = null; timedExercise = exercise }
        // start a new pace measurement when none is running
        if (paceStart == null) {
            // No timer starts until posture is accepted and TIMERSIZE is under 1, so earlier reps
            // add no pace.
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1)  paceStart = lastTimeMillis
        }
        // A failing gate returns before any phase check, so isFirstStep keeps its value and the
        // rep resumes once the body is level again.
        if (!PoseChecks.isAnkleLevelWithHip()) {
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.VISIBLE
                widgetsVariables.strokesMessage.text = widgetsVariables.context.getString(R.string.lay_on_floor)
            }
            return false
        }
        else {
            // The prompt is hidden on every passing call, not only after a failed one.
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility = View.GONE
                widgetsVariables.strokesMessage.text = ""
            }
        }

        if (ConstantValues.isFirstStep) {
            val leftElbowRange   = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.elbowL, ConstantValues.wristL)
            val rightElbowRange  = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)
            val leftKneeRange    = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            // both elbows bent below 70 degrees => successful first step
            isValid = ConstantValues.kneeL.y >= ConstantValues.ankleL.y && ConstantValues.kneeR.y >= ConstantValues.ankleR.y && leftElbowRange < 70 &&  rightElbowRange < 70
            // Both phases need each knee's y to be at least its ankle's y; elbow angles from 70 to
            // 90 satisfy neither phase, so 80 degrees leaves isFirstStep true.
            if (isValid) ConstantValues.isFirstStep = false
        }
        else if (!ConstantValues.isFirstStep) {
            val leftElbowRange   = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.elbowL, ConstantValues.wristL)
            val rightElbowRange  = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)
            val leftKneeRange    = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            // both elbows extended beyond 90 degrees => rep completed
            isValid = ConstantValues.kneeL.y >= ConstantValues.ankleL.y && ConstantValues.kneeR.y >= ConstantValues.ankleR.y && leftElbowRange > 90 &&  rightElbowRange > 90
            if (isValid) {
                ConstantValues.isFirstStep = true
                // COUNTER rises before calculatePace so the first rep passes its zero check.
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables, exercise)
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits
                    val txtFinalCount = ConstantValues.COUNTER.toString()
                    widgetsVariables.counterTv.text = txtFinalCount
                    // Announces the count aloud at every multiple of five.
                    if (ConstantValues.COUNTER % 5 == 0) PoseActivity.announceCount(mContext, ConstantValues.COUNTER.toString(), widgetsVariables.voiceLocale)
                }
            }
        }
        else isValid = false
        // True on completing either phase, so the bent-elbow step also returns true without
        // counting a rep.
        return isValid
    }
}
