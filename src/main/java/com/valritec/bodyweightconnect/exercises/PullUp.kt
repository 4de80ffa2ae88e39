/*
 * Counts pull-ups from pose landmarks and times each rep, in the same way as PistolSquat. exercise
 * runs once per pose frame, stamps the frame time and may start the rep timer. It then moves the
 * shared two-phase state in ConstantValues.isFirstStep: an ankle well above the floor line with
 * both elbows under 70 degrees marks the top of the pull, and both elbows above 150 degrees count
 * a rep. Each counted rep calls calculatePace, which stores the pace and posts the fastest and
 * mean values to the UI.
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

object PullUp {
    /**
     * Start time of the current rep's timer, or null while none runs; each counted rep clears it.
     */
    private var stepStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Latest frame time, set by exercise and read by calculatePace, so the pace is measured up to
     * the frame that counted the rep.
     */
    private var nowMillis = Calendar.getInstance().getTimeInMillis()
    /**
     * Rounds each pace to one decimal and shows the mean of the paces, the same way as
     * PistolSquat.calculatePace.
     */
    fun calculatePace(
        widgetsVariables: WidgetsVariables,
        exercise: ExerciseData,
    ){

        if (ConstantValues.COUNTER != 0) {
            if (stepStart == null) return              // inget start tecken

            // A timer started at 5000 ms and a rep counted at 8240 ms give 3240 ms, which is 32.4
            // tenths, rounded to 32, so 3.2 s.
            val dtMs = nowMillis - stepStart!!
            val pace = Math.round(dtMs / 1000.0 * 10) / 10.0  // sek med 1-dec.
            exercise.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
            stepStart = null

            val minPace = exercise.exersizePaces.minByOrNull { it }
            val average =
                (Math.round(exercise.exersizePaces.average() * 10) / 10.0).also { average ->
                    widgetsVariables.uiThread.launch {
                        widgetsVariables.fastPaceTv.text = "${minPace}s"
                        widgetsVariables.avgPaceTv.text = "${average}s"
                    }
                }
        }
    }

    /**
     * Returns true only on a frame that moves the phase, either at the top of the pull or on a
     * counted rep. There is no alignment check here, so every frame reaches the angle tests.
     */
    fun exercise( mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        var isGoodRep: Boolean
        nowMillis = Calendar.getInstance().timeInMillis

        /* --- timer-start -------------------------------------------------------- */
        if (timedExercise !== exercise) { stepStart = null; timedExercise = exercise }
        // The timer starts only when none is running, posture is okay and TIMERSIZE is below 1.
        // Once started, it keeps running until a rep is counted.
        if (stepStart == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) stepStart =
            nowMillis
        val hipAngleL = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
        val hipAngleR = ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)


        if (ConstantValues.isFirstStep) {
            val elbowAngleLEFT    = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.elbowL, ConstantValues.wristL)
            val elbowAngleRIGHT    = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)
            val hipAngleLEFT     = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)


            // The ankle's y must be more than 50 below FLOORy. With FLOORy 900, an ankle at 840
            // passes and one at 860 does not. FLOORy must be set before this phase, since !!
            // throws when it is null.
            if (
                ConstantValues.ankleL.y < ConstantValues.FLOORy!!-50
                        && elbowAngleLEFT < 70f
                        && elbowAngleRIGHT < 70f

            ) {
                isGoodRep = true
                ConstantValues.isFirstStep = false
            } else isGoodRep = false

        } else if (!ConstantValues.isFirstStep) {

            val elbowAngleLEFT    = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.elbowL, ConstantValues.wristL)
            val elbowAngleRIGHT    = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)
            val hipAngleLEFT    = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            // COUNTER is incremented before calculatePace runs, which does nothing while it is 0.
            if (elbowAngleLEFT > 150f && elbowAngleRIGHT > 150f) {

                isGoodRep = true
                // Resetting isFirstStep means the next rep must again reach the bent-elbow top
                // before straight arms count.
                ConstantValues.isFirstStep = true
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables, exercise)
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    // Every fifth rep is spoken aloud, so counts 5, 10 and 15 are announced.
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
