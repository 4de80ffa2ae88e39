/*
 * Counts reverse lunges one camera frame at a time by comparing joint angles against fixed
 * thresholds, with the shared flag ConstantValues.isFirstStep choosing which of two poses is
 * expected next. exercise() must run on every frame: it stamps the frame time, gates on side-on
 * alignment, then tests the current phase. When the second pose is reached it calls calculatePace,
 * which turns the time since pendingPaceStart into a pace, stores it on the ExerciseData, and
 * posts the fastest and average paces to the UI. Both phases add one to ConstantValues.COUNTER, so
 * one full cycle raises it by two.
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
import java.util.Calendar
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object SquatReverseLunges {

    /**
     * Detects a reverse lunge step.
     * Returns true when the pose of the current step is reached.
     */
    fun exercise(mContext: Context, widgetsVariables: WidgetsVariables, exercise: ExerciseData): Boolean {

        // calculatePace measures from pendingPaceStart up to this value, so it has to be set
        // before the completion branch below can call it.
        lastStepMillis = Calendar.getInstance().timeInMillis

        // Identity comparison: passing a different ExerciseData object drops any start time taken
        // during an earlier exercise.
        if (timedExercise !== exercise) { pendingPaceStart = null; timedExercise = exercise }
        // Start timing the rep once the posture in front of the camera is okay and no timer is running
        if (pendingPaceStart == null && ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE < 1) {
            // The start time stays in place until calculatePace clears it, so later frames do not
            // move it forward.
            pendingPaceStart = lastStepMillis
        }


        // A misaligned frame shows the hint and returns false without touching isFirstStep, so the
        // current phase is kept for the next aligned frame.
        if (!PoseChecks.isHipsAndShouldersAlignedNarrow()){
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility=View.VISIBLE
                widgetsVariables.strokesMessage.text=widgetsVariables.context.getString(R.string.side_pose_stand)
            }
            return false
        } else {
            // The hint is hidden again on every aligned frame, even when it was not showing.
            widgetsVariables.uiThread.launch {
                widgetsVariables.strokesMessage.visibility=View.GONE
                widgetsVariables.strokesMessage.text=""
            }
        }

        // First phase: left leg extended behind, right knee bent, right arm raised and left arm
        // folded.
        if (ConstantValues.isFirstStep) {
            val hipsOK = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)
            val quadsOK = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)
            val backLegStretching = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
            val frontLegKnees = ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
            val armsUp = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.elbowL, ConstantValues.wristL)
            val armsUp2 = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)
            val torsoLock = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)
            val torsoLock2 = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)


            val firstStepReached =
                backLegStretching > 80f      &&
                frontLegKnees < 110f         &&
                armsUp < 70f                 &&
                armsUp2 > 130f               &&
                torsoLock > 150f             &&
                torsoLock2 < 110f
            // COUNTER is raised here without calling calculatePace, and the counter text is not
            // updated until the second phase completes.
            if (firstStepReached) {
                ConstantValues.isFirstStep = false
                ConstantValues.COUNTER += 1
            }
            return firstStepReached

        } else


            if (!ConstantValues.isFirstStep) {

                val hipsOK = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)
                val quadsOK = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)
                val backLegStretching = ConstantValues.getAngle(ConstantValues.hipL, ConstantValues.kneeL, ConstantValues.ankleL)
                val frontLegKnees = ConstantValues.getAngle(ConstantValues.hipR, ConstantValues.kneeR, ConstantValues.ankleR)
                val armsUp = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.elbowL, ConstantValues.wristL)
                val armsUp2 = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.elbowR, ConstantValues.wristR)
                val torsoLock = ConstantValues.getAngle(ConstantValues.shoulderL, ConstantValues.hipL, ConstantValues.kneeL)
                val torsoLock2 = ConstantValues.getAngle(ConstantValues.shoulderR, ConstantValues.hipR, ConstantValues.kneeR)

                // Mirrored pose of the first step completes the rep
                val bottom =
                    (
                            backLegStretching < 110f &&
                                    frontLegKnees > 80f &&
                                    torsoLock < 110f &&
                                    torsoLock2 > 150f &&
                                    armsUp > 100f &&
                                    armsUp2 < 70f

                            )

                // The second pose swaps the roles of the two sides, although the elbow thresholds
                // differ from the first phase (100° here versus 130°).
                if (bottom) {
                    ConstantValues.isFirstStep = true
                    ConstantValues.COUNTER += 1
                    // Called after the increment, so the COUNTER != 0 check inside calculatePace
                    // passes.
                    calculatePace(widgetsVariables, exercise)
                    // The UI work runs in a new main-thread coroutine, so COUNTER is read when
                    // that coroutine runs rather than at this point.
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
                return bottom
            }
        return false

    }


    /**
     * Overwritten at the start of every exercise() call; this initial value only matters before
     * the first frame.
     */
    private var lastStepMillis: Long = Calendar.getInstance().timeInMillis
    /** The exercise being timed: another one starts with no timer left from an earlier set. */
    private var timedExercise: ExerciseData? = null
    /**
     * Null means no rep is currently being timed.
     */
    private var pendingPaceStart: Long? = null

    fun calculatePace (widgetsVariables: WidgetsVariables, exercise: ExerciseData) {
        // Pace is only calculated once a rep was counted and a start time is known
        if (ConstantValues.COUNTER != 0) {
            // With no start time, nothing is recorded and the pace labels stay unchanged.
            pendingPaceStart?.let { start ->
                val pace = Math.round((lastStepMillis - start).toDouble() / 1000 * 10) / 10.0
                exercise.exersizePaces.add(pace)
                Log.d("TAG", "calculatePace: ${exercise.exersizePaces}")
                // The next frame with okay posture and no timer running starts timing the
                // following rep.
                pendingPaceStart = null // reset for the next rep
                var fastPace: Double? = null
                // Fastest pace is the smallest recorded value
                val iterator = exercise.exersizePaces.iterator()
                // The list cannot be empty here because a pace was just added, so fastPace always
                // ends up non-null.
                if (iterator.hasNext()) {
                    var currentMin = iterator.next()
                    while (iterator.hasNext()) {
                        val value = iterator.next()
                        // compareTo > 0 means the current minimum is larger; for example, paces
                        // 2.5, 2.1 and 3.0 leave 2.1.
                        if (currentMin.compareTo(value) > 0) {
                            currentMin = value
                        }
                    }
                    fastPace = currentMin
                }
                // The mean of the paces. For example, paces 3.0 and 3.0 give 3.0.
                val avgPace = Math.round(exercise.exersizePaces.average() * 10) / 10.0
                // Labels are updated on the UI scope because this method is reached from the
                // frame-processing call.
                widgetsVariables.uiThread.launch {
                    widgetsVariables.fastPaceTv.text = fastPace.toString() + "s"
                    widgetsVariables.avgPaceTv.text = "${avgPace}s"
                }
            }
        }

    }


}
