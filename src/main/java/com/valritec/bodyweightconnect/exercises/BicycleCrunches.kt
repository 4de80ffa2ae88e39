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

object BicycleCrunches {

    /**
     * Set on the first tick with okay posture and TIMERSIZE below 1, and cleared after each
     * counted rep. While it is null, no pace is recorded.
     */
    private var paceStartTime: Long? = null
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null

    /**
     * Updated at the start of every exercise() call, so a pace ends at the tick that completed the
     * rep.
     */
    private var lastTickTime: Long = Calendar.getInstance().timeInMillis

    /**
     * Records the duration of the rep just counted and refreshes the fastest and average labels.
     * It must run after COUNTER is incremented, because it does nothing while COUNTER is 0.
     */
    fun calculatePace(widgetLayouts: WidgetsVariables, exerciseData: ExerciseData) {

        if (ConstantValues.COUNTER != 0) {

            // With no start time the rep still counts but gets no pace entry.
            val paceStartTime = this.paceStartTime ?: return

            // Example: 2345 ms gives 23.45 tenths, which rounds to 23, so the pace is 2.3 s.
            val paceDuration = lastTickTime - paceStartTime

            // Calculate exercise pace, rounded to the nearest tenth of a second
            val pace = Math.round(paceDuration.toDouble() / 1000 * 10.0) / 10.0

            // add tick data to exercise pace array
            exerciseData.exersizePaces.add(pace)
            Log.d("TAG", "calculatePace: ${exerciseData.exersizePaces}")
            // reset tick start time
            this.paceStartTime = null
            // An entry was just added, so the minimum is never null here.
            val fastPace = exerciseData.exersizePaces.minByOrNull { it }
            // Example: paces 2.3 and 2.7 with COUNTER 2 give an average of 2.5 s.
            val avgPace =
                Math.round(exerciseData.exersizePaces.average() * 10.0) / 10.0

            widgetLayouts.uiThread.launch {
                widgetLayouts.fastPaceTv.text = "${fastPace}s"
                widgetLayouts.avgPaceTv.text = "${avgPace}s"
            }
        }
    }

    /**
     * Two-step rep detector driven by the shared ConstantValues.isFirstStep. Only step two
     * increments COUNTER. Returns true when either step completes on this tick.
     */
    fun exercise(context: Context, widgetLayouts: WidgetsVariables, exerciseData: ExerciseData): Boolean {
        lastTickTime = Calendar.getInstance().timeInMillis
        var correctMove = false
        if (timedExercise !== exerciseData) { paceStartTime = null; timedExercise = exerciseData }
        if (paceStartTime == null) {
            if (ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
                // Timing starts on this tick, so the first pace runs from here to the completing
                // tick.
                paceStartTime = lastTickTime
            }
        }

        val isValidPose = PoseChecks.isPoseValid()

        // Check if the pose is valid
        if (!isValidPose){
            widgetLayouts.uiThread.launch {
                widgetLayouts.strokesMessage.visibility = View.VISIBLE
                widgetLayouts.strokesMessage.text = widgetLayouts.context.getString(R.string.side_pose_stand)
            }

            // An invalid pose leaves isFirstStep unchanged, so a half-done rep resumes once the
            // pose is valid again.
            return correctMove
        } else{
            widgetLayouts.uiThread.launch {
                widgetLayouts.strokesMessage.visibility = View.GONE
                widgetLayouts.strokesMessage.text = ""
            }
        }

        // Checking if the first step is done
        if (ConstantValues.isFirstStep) {
            // Calculate angles
            val leftKneeAngle = ConstantValues.getAngle(
                ConstantValues.nose,
                ConstantValues.hipL,
                ConstantValues.kneeL
            )
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.nose,
                ConstantValues.hipR,
                ConstantValues.kneeR
            )
            val leftElbowAngle = ConstantValues.getAngle(
                ConstantValues.elbowL,
                ConstantValues.shoulderL,
                ConstantValues.hipL
            )
            val rightElbowAngle = ConstantValues.getAngle(
                ConstantValues.elbowR,
                ConstantValues.shoulderR,
                ConstantValues.hipR
            )

            // Check if the user is in the correct position
            if ((leftKneeAngle < 80.0f || rightKneeAngle < 80.0f) &&
                ((leftElbowAngle < 90.0f && rightElbowAngle > 120.0f) ||
                        (rightElbowAngle < 90.0f && leftElbowAngle > 120.0f))
            ) {
                // Step one needs either nose-hip-knee angle under 80 while one elbow angle is
                // under 90 and the other exceeds 120.
                correctMove = true
            }

            // If correct move is detected, set the first step to false
            if (correctMove) {
                ConstantValues.isFirstStep = false
            }
            return correctMove
        }

        // Checking if the second step is done
        if (!ConstantValues.isFirstStep) {
            // Calculate angles
            val rightKneeAngle = ConstantValues.getAngle(
                ConstantValues.hipR,
                ConstantValues.kneeR,
                ConstantValues.ankleR
            )
            val leftElbowAngle = ConstantValues.getAngle(
                ConstantValues.elbowL,
                ConstantValues.shoulderL,
                ConstantValues.hipL
            )
            val rightElbowAngle = ConstantValues.getAngle(
                ConstantValues.elbowR,
                ConstantValues.shoulderR,
                ConstantValues.hipR
            )

            // Check if the user is in the correct position
            if (rightElbowAngle > 120.0f && leftElbowAngle > 120.0f) {
                // Step two needs both elbow angles above 120.
                correctMove = true
            }

            // If correct move is detected, set the first step to true and increment the counter
            if (correctMove) {
                ConstantValues.isFirstStep = true
                // The counter rises before calculatePace, which does nothing while it is 0.
                ConstantValues.COUNTER++
                calculatePace(widgetLayouts, exerciseData)

                widgetLayouts.uiThread.launch {
                    widgetLayouts.counterTv.text = ConstantValues.COUNTER.toString()
                    // Announced on every fifth rep: 5, 10, 15 and so on.
                    if (ConstantValues.COUNTER % 5 == 0) {
                        PoseActivity.announce(context, "${ConstantValues.COUNTER}", widgetLayouts.voiceLocale)
                    }
                    ConstantValues.blink(
                        widgetLayouts.colorTransitionLayout,
                        widgetLayouts.context,
                        widgetLayouts.isFlickering
                    )
                }
            }

            return correctMove
        }
        return correctMove
    }
}
