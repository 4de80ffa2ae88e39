/*
 * Counts running steps from pose landmarks in ConstantValues. It alternates between two mirrored
 * ankle poses, tracked by ConstantValues.isFirstStep. detectStep runs per frame: it stamps
 * timestampMillis, starts a pace timer once posture is okay and TIMERSIZE is below 1, and then
 * checks the pose for the current phase. calculatePace reads the shared paceStart and
 * timestampMillis, appends the rounded seconds to the exercise and clears the timer for the next
 * cycle. Because of this, each recorded pace spans a full two-step cycle.
 */
package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Calendar

//noinspection ALL
object RunningAnalysis {

    /**
     * Null while no cycle is being timed; the first frame after calculatePace clears it starts the
     * next cycle.
     */
    private var paceStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Frame time of the latest detectStep call, which calculatePace uses as the end of the
     * interval.
     */
    private var timestampMillis: Long = Calendar.getInstance().timeInMillis

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {

        // No pace is taken before the first counted step.
        if (ConstantValues.COUNTER != 0) {
            paceStart?.let { paceStartTime ->
                // Seconds since the pace start, rounded to one decimal
                val durationMillis = timestampMillis - paceStartTime
                val durationSeconds = durationMillis.toDouble() / 1000
                // Example: an interval of 2345 ms is 2.345 s; 23.45 rounds to 23, giving 2.3.
                val duration = Math.round(durationSeconds * 10) / 10.0
                exercise.exersizePaces.add(duration)
                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                paceStart = null
                val fastPace = exercise.exersizePaces.minByOrNull { it }
                // Only the else branch of detectStep records a pace, yet COUNTER rises on both
                // branches, so the average is the mean of the paces: [1.0, 1.2] give 1.1.
                var avgPace: Double = exercise.exersizePaces.average()
                avgPace = Math.round(avgPace * 10) / 10.0

                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = "$fastPace" + "s"
                    widgetsVariables.avgPaceTv.text = "$avgPace" + "s"
                }
            }
        }
    }

    fun detectStep(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {

        timestampMillis = Calendar.getInstance().timeInMillis

        // The check is by identity, so switching to another ExerciseData object discards a timer
        // started for the earlier one.
        if (timedExercise !== exercise) { paceStart = null; timedExercise = exercise }
        if (paceStart == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                paceStart = timestampMillis
            }
        }

        if (ConstantValues.isFirstStep) {
            val leftKneeAngle = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            val rightKneeAngle = ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
            val rightElbowAngle = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)
            val headAngle = ConstantValues.getAngle(ConstantValues.nose, ConstantValues.earR, ConstantValues.nose)
            // This is the angle at the right hip between the two knees, truncated by toInt, so 9.9
            // becomes 9 and passes the check below.
            val kneesAngle = ConstantValues.getAngle(ConstantValues.kneeL, ConstantValues.hipR, ConstantValues.kneeR).toInt()

            if (kneesAngle in 29..39) {
                if (ConstantValues.ankleL.y - 30 > ConstantValues.ankleR.y && ConstantValues.ankleR.x - 20 > ConstantValues.ankleL.x) {
                }
            }
            // kneesAngle below 10 means the knees are close together. The ankles must also be offset
            // by more than 30 in y and 20 in x, and the else branch needs the mirrored offsets.
            if ((kneesAngle < 10 && ConstantValues.ankleL.y - 30 > ConstantValues.ankleR.y) &&
                (ConstantValues.ankleR.x - 20 > ConstantValues.ankleL.x) && PoseChecks.isBodyStraight()
            ) {

                ConstantValues.isFirstStep = false
                ConstantValues.COUNTER++

                if ((ConstantValues.earR.x - 5 > ConstantValues.hipR.x)) {
                    MainScope().launch {
                        widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    }
                }
                return true
            }
        } else {
            val kneesAngle = ConstantValues.getAngle(ConstantValues.kneeL, ConstantValues.hipR, ConstantValues.kneeR).toInt()


            if ((kneesAngle < 10 && ConstantValues.ankleR.y - 30 > ConstantValues.ankleL.y) &&
                (ConstantValues.ankleL.x - 20 > ConstantValues.ankleR.x) && PoseChecks.isBodyStraight()) {

                ConstantValues.isFirstStep = true
                // COUNTER is raised before calculatePace runs, so that method's non-zero check
                // sees this step.
                ConstantValues.COUNTER++
                calculatePace(widgetsVariables, exercise)

                widgetsVariables.uiThread.launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout, widgetsVariables.context, widgetsVariables.isFlickering)
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text = ConstantValues.COUNTER.toString()
                    // Speech happens only in this branch, so a multiple of 5 reached by a
                    // first-phase step is not announced.
                    if (ConstantValues.COUNTER % 5 == 0) PoseActivity.speak(mContext, "${ConstantValues.COUNTER}", widgetsVariables.voiceLocale)
                }
                return true
            }
        }
        return false
    }

}
