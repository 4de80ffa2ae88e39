package com.valritec.bodyweightconnect.exercises

import android.content.Context
import android.util.Log
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.WidgetsVariables
import java.util.Calendar
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object BandShoulderPress {

    /**
     * Kept in the object, so the timing state lasts across frames and is shared by every caller
     * for the life of the process.
     */
    private var lastStepMillis: Long = Calendar.getInstance().timeInMillis
    private var pendingPaceStart: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null

    fun calculatePace(widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        // Расчёт темпа только если COUNTER ненулевой и есть валидный pendingPaceStart
        if (ConstantValues.COUNTER != 0) {
            // With no start time, no pace is recorded and the whole call returns, so the pace
            // labels stay as they were.
            val start = pendingPaceStart ?: return
            // Milliseconds become seconds rounded to one decimal. For example, 13260 - 10000 =
            // 3260 ms gives 3.3.
            val pace = Math.round((lastStepMillis - start).toDouble() / 1000 * 10) / 10.0
            exercise.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")

            // Cleared so the next exercise() call stamps a new start, which times the next rep
            // from the frame after this one.
            pendingPaceStart = null // Переинициализируем для следующего повтора

            var fastPace: Double? = null

            // Fastest pace is the smallest recorded value
            val iterator = exercise.exersizePaces.iterator()
            if (iterator.hasNext()) {
                var minValue = iterator.next()
                while (iterator.hasNext()) {
                    val current = iterator.next()
                    if (minValue.compareTo(current) > 0) minValue = current
                }
                fastPace = minValue
            }

            // The mean of the stored paces. For example, paces 2.3 and 2.7 give 2.5.
            val avgPace =
                Math.round(exercise.exersizePaces.average() * 10) / 10.0

            widgetsVariables.uiThread.launch {
                widgetsVariables.fastPaceTv.text = fastPace.toString() + "s"
                widgetsVariables.avgPaceTv.text = "${avgPace}s"
            }
        }
    }
    /**
     * Detects a banded shoulder press step.
     * Returns true when the pose of the current step is reached; a rep is counted when the arms fold down.
     */
    fun exercise(mContext: Context,widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {
        // Stamped on every frame. When a rep completes, this is the end time calculatePace uses.
        lastStepMillis = Calendar.getInstance().timeInMillis

        if (timedExercise !== exercise) { pendingPaceStart = null; timedExercise = exercise }
        // Start timing the rep once the posture in front of the camera is okay and no timer is running
        if (pendingPaceStart == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
            pendingPaceStart = lastStepMillis
        }
        // Arms extended: both elbow angles above 160°
        if (ConstantValues.isFirstStep) {
            val rightElbowAngle = ConstantValues.getAngle(
                ConstantValues.wristR,
                ConstantValues.elbowR,
                ConstantValues.shoulderR
            )
            val leftElbowAngle = ConstantValues.getAngle(
                ConstantValues.wristL,
                ConstantValues.elbowL,
                ConstantValues.shoulderL
            )
            val wristsUp = rightElbowAngle > 160f && leftElbowAngle > 160f
            if (wristsUp) {
                ConstantValues.isFirstStep = false
            }
            return wristsUp
        } else if (!ConstantValues.isFirstStep) {
            // Small elbow angles mean the arms fold down - completing the rep.
            val rightElbowAngle = ConstantValues.getAngle(
                ConstantValues.wristR,
                ConstantValues.elbowR,
                ConstantValues.shoulderR
            )
            val leftElbowAngle = ConstantValues.getAngle(
                ConstantValues.wristL,
                ConstantValues.elbowL,
                ConstantValues.shoulderL
            )
            val armsDown = rightElbowAngle < 30f && leftElbowAngle < 30f
            if (armsDown) {
                ConstantValues.isFirstStep = true
                // Incremented before calculatePace, so the average includes this rep.
                ConstantValues.COUNTER += 1
                calculatePace(widgetsVariables, exercise)
                // The text views are updated on the main thread.
                MainScope().launch {
                    ConstantValues.blink(widgetsVariables.colorTransitionLayout,widgetsVariables.context,widgetsVariables.isFlickering)
                    exercise.exerciseLimits
                    widgetsVariables.counterTv.text=ConstantValues.COUNTER.toString()
                    // Announce every fifth rep
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announceCount(mContext, ConstantValues.COUNTER.toString(), widgetsVariables.voiceLocale)
                    }
                }
            }
            return armsDown
        } else return false
    }
}
