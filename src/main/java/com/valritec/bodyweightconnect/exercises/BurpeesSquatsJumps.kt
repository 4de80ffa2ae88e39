/*
 * Counts repetitions of a two-phase movement from the shared pose landmarks in ConstantValues, and
 * times each counted rep. exercise is called once per frame. It stamps the frame time, resets the
 * timer when a different ExerciseData arrives, and starts the timer once posture is okay and
 * TIMERSIZE is below 1. It then tests the phase chosen by ConstantValues.isFirstStep. When the
 * second phase completes, it bumps COUNTER, calls calculatePace, and updates the UI on
 * widgetsVariables.uiThread. The timer state lives in this object, while the phase flag and
 * counter are shared through ConstantValues.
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

object BurpeesSquatsJumps {


    /**
     * Start time in millis of the rep being timed. Null means no timer runs; the next exercise
     * call that passes the posture checks starts one.
     */
    private var paceStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null

    /**
     * Time of the latest exercise call. calculatePace measures from paceStart up to this value, so
     * exercise must set it before calculatePace runs.
     */
    private var timestampMillis: Long = Calendar.getInstance().timeInMillis
    /**
     * Appends the seconds from paceStart to timestampMillis, rounded to one decimal, to
     * exersizePaces, then shows the smallest and the mean pace. It does nothing while COUNTER is 0
     * or no timer runs. Example: a start of 10000 and a stamp of 12345 give 2.345, and
     * round(23.45) = 23 gives 2.3s.
     */
    fun calculatePace(widgetsVariables: WidgetsVariables,exerciseData: ExerciseData) {
        if (ConstantValues.COUNTER != 0) {
            if (paceStart!=null) {
                val rep = ((timestampMillis - paceStart!!) / 1000.0)
                val repSeconds = Math.round(rep * 10.0) / 10.0

                exerciseData.exersizePaces.add(repSeconds)

                Log.d("TAG", "calculatePace: ${exerciseData.exersizePaces}")
                // After this, the next rep is timed only from the frame on which exercise starts a
                // new timer.
                paceStart = null
                // This is never null here, because a pace was just added.
                val fastPace = exerciseData.exersizePaces.minOrNull()


                // The mean of the stored paces. Example: paces 2.0 and 3.0 give 2.5.
                val avgPace =
                    Math.round(exerciseData.exersizePaces.average() * 10.0) / 10.0
                widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.setText("${fastPace}s")
                widgetsVariables.avgPaceTv.setText("${avgPace}s")
                }
            }
        }
    }

    fun exercise(
        context: Context,
        widgetsVariables: WidgetsVariables,
        exerciseData: ExerciseData
    ): Boolean {
        timestampMillis = Calendar.getInstance().timeInMillis


        // Identity comparison, so a different ExerciseData object always drops a running timer.
        if (timedExercise !== exerciseData) { paceStart = null; timedExercise = exerciseData }
        if (paceStart == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
            paceStart = timestampMillis
        }
        // The flag is shared in ConstantValues; each phase flips it so the next frames test the
        // other phase.
        if (ConstantValues.isFirstStep) {

            val hipLeftAngle = ConstantValues.getAngle(
                ConstantValues.kneeL,
                ConstantValues.hipL,
                ConstantValues.shoulderL
            )
            val hipRightAngle = ConstantValues.getAngle(
                ConstantValues.kneeR,
                ConstantValues.hipR,
                ConstantValues.shoulderR
            )
            // A hip passes when its y lies within 60 of ankleL.y. For example, an ankle at 400
            // accepts hip y from 340 to 460.
            val hipLeft =
                ConstantValues.ankleL.y - 60 <= ConstantValues.hipL.y && ConstantValues.hipL.y <= ConstantValues.ankleL.y + 60
            val hipRight =
                ConstantValues.ankleL.y - 60 <= ConstantValues.hipR.y && ConstantValues.hipR.y <= ConstantValues.ankleL.y + 60
            val standUp = hipLeft || hipRight && hipLeftAngle > 150 && hipRightAngle > 150
            if (standUp) {
                ConstantValues.isFirstStep = false
            }
            // True only on the frame where this phase completes.
            return standUp

        } else {
            val hipLeftAngle = ConstantValues.getAngle(
                ConstantValues.kneeL,
                ConstantValues.hipL,
                ConstantValues.shoulderL
            )
            val hipRightAngle = ConstantValues.getAngle(
                ConstantValues.kneeR,
                ConstantValues.hipR,
                ConstantValues.shoulderR
            )
            // FLOORy is force-unwrapped, so it must be set before this phase runs.
            val repDone = ConstantValues.ankleL.y < ConstantValues.FLOORy!! && PoseChecks.isBodyStraight()
            if (repDone) {
                ConstantValues.isFirstStep = true
                // Incremented before calculatePace, whose COUNTER != 0 guard depends on it.
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables,exerciseData)

                // Runs later as a coroutine on the UI thread, so it reads COUNTER after the
                // increment above.
                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(
                        widgetsVariables.colorTransitionLayout,
                        widgetsVariables.context,
                        widgetsVariables.isFlickering
                    )
                    if (ConstantValues.COUNTER == exerciseData.exerciseLimits) {
                    }
                    widgetsVariables.counterTv.setText(ConstantValues.COUNTER.toString())

                    // Announce the count every five reps
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.speak(context, ConstantValues.COUNTER.toString(),widgetsVariables.voiceLocale)
                    }
                }
            }

            // True only on the frame that counts a rep, false on every other frame.
            return repDone
        }
}

}
