/*
 * Counts jumping jack reps from pose angles held in ConstantValues and times how long each rep
 * takes. Each exercise() call stamps the current time and may start a pace timer. It then runs a
 * two-phase check keyed on the shared ConstantValues.isFirstStep flag: the raised pose clears the
 * flag, and the lowered pose sets it back, raises ConstantValues.COUNTER and calls calculatePace.
 * View changes are launched on widgetsVariables.uiThread rather than run inline.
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

object JumpingJacks {
    /**
     * Time of the latest exercise() call; calculatePace measures against it, so exercise() must
     * refresh it before a rep is scored.
     */
    private var lastTimeMillis: Long = Calendar.getInstance().timeInMillis
    /**
     * Start of the running rep timer, or null when none runs.
     */
    private var paceStart : Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null

    /**
     * Appends one rep's duration to exercise.exersizePaces and shows the fastest and mean paces;
     * does nothing while COUNTER is zero or no timer runs.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        if (ConstantValues.COUNTER == 0) return
        paceStart?.let { start ->
            val rep = lastTimeMillis.minus(start)
            // Milliseconds become seconds rounded to one decimal: 2340 ms gives round(23.4) = 23,
            // then 2.3.
            val repSec = Math.round(rep / 1000.toDouble() * 10.0) / 10.0
            exercise.exersizePaces.add(repSec)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            // Clearing the timer lets the next exercise() call start timing the following rep.
            paceStart = null
            val min = exercise.exersizePaces.minByOrNull { it }
            // Mean of all paces, to one decimal: paces 2.0 and 3.0 give 2.5.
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
        // Identity comparison, so a different ExerciseData instance resets the timer even if its
        // contents match.
        if (timedExercise !== exercise) { paceStart = null; timedExercise = exercise }
        // start a new pace measurement when none is running
        if (paceStart == null) {
            // Timing starts only once posture is accepted and TIMERSIZE is below 1; until then
            // reps go untimed and calculatePace skips them.
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1)  paceStart = lastTimeMillis
        }

        if (ConstantValues.isFirstStep) {
            val wristRangeRight = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.ankleR)
            val wristRangeLeft = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.ankleL)
            val leftWristVsShoulderVsHip = ConstantValues.getAngle(ConstantValues.wristL, ConstantValues.shoulderL, ConstantValues.hipL)
            val rightWristVsShoulderVsHip = ConstantValues.getAngle(ConstantValues.wristR, ConstantValues.shoulderR, ConstantValues.hipR)
            // arms raised and body straight => successful first step
            isValid = leftWristVsShoulderVsHip > 130 && rightWristVsShoulderVsHip > 130 && wristRangeRight > 170 &&  wristRangeLeft > 170
            // Arms must pass 130 to raise and drop under 45 to finish, so a frame in between
            // leaves the phase unchanged and half swings don't count.
            if (isValid) ConstantValues.isFirstStep = false
        }
        else if (!ConstantValues.isFirstStep) {
            val wristRangeRight = ConstantValues.getAngle(ConstantValues.wristR, ConstantValues.shoulderR, ConstantValues.hipR)
            val wristRangeLeft = ConstantValues.getAngle(ConstantValues.wristL, ConstantValues.shoulderL, ConstantValues.hipL)
            val wristRangeRightVsAnkle = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.ankleR)
            val wristRangeLeftVsAnkle = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.ankleL)
            // arms lowered and body no longer straight => rep completed
            isValid = wristRangeRightVsAnkle < 170 && wristRangeLeftVsAnkle < 170 && wristRangeRight < 45 && wristRangeLeft < 45
            if (isValid) {
                ConstantValues.isFirstStep = true
                // COUNTER is raised before calculatePace, so its zero guard still lets the first
                // rep be timed.
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables, exercise)
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits
                    val txtFinalCount = ConstantValues.COUNTER.toString()
                    widgetsVariables.counterTv.text = txtFinalCount
                    // Count is spoken on every fifth rep: 5, 10, 15.
                    if (ConstantValues.COUNTER % 5 == 0) PoseActivity.announceCount(mContext, ConstantValues.COUNTER.toString(), widgetsVariables.voiceLocale)
                }
            }
        }
        else isValid = false
        // True whenever this call completes either phase, including the raised pose that counts no
        // rep.
        return isValid
    }
}
