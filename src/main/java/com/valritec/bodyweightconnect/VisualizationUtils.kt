/*
 * Turns each camera frame's detected people into an annotated bitmap and advances a workout
 * through its list of exercises, one frame at a time. drawPoseOverlay draws bones and keypoints on
 * a copy of the frame, then runs updateExerciseState for each confident person. That method
 * applies gates in a fixed order: countdown, body framing, a 4-second standing hold, battle
 * readiness and the elapsed timer. Only after all of them does processExercises hand the first
 * unfinished entry to its tracker through setExercise. The steps share state across frames:
 * exercises and widgetsVariables (set at the start of every drawPoseOverlay call), currentTime,
 * the one-shot announceEnabled flag, the timed deadline and ConstantValues.COUNTER. When every
 * entry is finished, the list is returned to PoseActivity as JSON.
 */
package com.valritec.bodyweightconnect

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.view.View
import android.widget.Toast
import com.google.gson.Gson
import com.valritec.bodyweightconnect.PoseActivity.Companion.speak
import com.valritec.bodyweightconnect.data.BodyPart
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ConstantValues.COUNTER
import com.valritec.bodyweightconnect.data.ConstantValues.FLOOR
import com.valritec.bodyweightconnect.data.ConstantValues.FLOORy
import com.valritec.bodyweightconnect.data.ConstantValues.HEIGHT
import com.valritec.bodyweightconnect.data.ConstantValues.MAX_HEIGHTy
import com.valritec.bodyweightconnect.data.ConstantValues.TIMERSIZE
import com.valritec.bodyweightconnect.data.ConstantValues.ankleL
import com.valritec.bodyweightconnect.data.ConstantValues.ankleR
import com.valritec.bodyweightconnect.data.ConstantValues.elbowL
import com.valritec.bodyweightconnect.data.ConstantValues.elbowR
import com.valritec.bodyweightconnect.data.ConstantValues.getAngle
import com.valritec.bodyweightconnect.data.ConstantValues.hipL
import com.valritec.bodyweightconnect.data.ConstantValues.hipR
import com.valritec.bodyweightconnect.data.ConstantValues.initKeyPoints
import com.valritec.bodyweightconnect.data.ConstantValues.isAllUserReady
import com.valritec.bodyweightconnect.data.ConstantValues.isOkayPostureInfrontOfCamera
import com.valritec.bodyweightconnect.data.ConstantValues.kneeL
import com.valritec.bodyweightconnect.data.ConstantValues.kneeR
import com.valritec.bodyweightconnect.data.ConstantValues.nose
import com.valritec.bodyweightconnect.data.ConstantValues.shoulderL
import com.valritec.bodyweightconnect.data.ConstantValues.shoulderR
import com.valritec.bodyweightconnect.data.ConstantValues.wristL
import com.valritec.bodyweightconnect.data.ConstantValues.wristR
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.Person
import com.valritec.bodyweightconnect.data.WidgetsVariables
import com.valritec.bodyweightconnect.exercises.AlternateRopJump
import com.valritec.bodyweightconnect.exercises.AssistedPistolSquatHandler
import com.valritec.bodyweightconnect.exercises.BandShoulderPress
import com.valritec.bodyweightconnect.exercises.BandTricepTracker
import com.valritec.bodyweightconnect.exercises.BicycleCrunches
import com.valritec.bodyweightconnect.exercises.Burpees
import com.valritec.bodyweightconnect.exercises.BurpeesSquatsJumps
import com.valritec.bodyweightconnect.exercises.ChinUp
import com.valritec.bodyweightconnect.exercises.ClimbersHandler
import com.valritec.bodyweightconnect.exercises.CossackSquats
import com.valritec.bodyweightconnect.exercises.Crunches
import com.valritec.bodyweightconnect.exercises.DeadBugExercise
import com.valritec.bodyweightconnect.exercises.DeckSquatsExercise
import com.valritec.bodyweightconnect.exercises.DoubleUnderJumpRopeTracker
import com.valritec.bodyweightconnect.exercises.DoubleUndersJumpRopeTracker
import com.valritec.bodyweightconnect.exercises.HighKnees
import com.valritec.bodyweightconnect.exercises.HighPlankTap
import com.valritec.bodyweightconnect.exercises.HipRaisesHandler
import com.valritec.bodyweightconnect.exercises.JumpSquatHandler
import com.valritec.bodyweightconnect.exercises.JumpingJacks
import com.valritec.bodyweightconnect.exercises.KneePushUp
import com.valritec.bodyweightconnect.exercises.LungesCounter
import com.valritec.bodyweightconnect.exercises.MountainClimbersCounter
import com.valritec.bodyweightconnect.exercises.PistolSquat
import com.valritec.bodyweightconnect.exercises.PullUp
import com.valritec.bodyweightconnect.exercises.PushUp
import com.valritec.bodyweightconnect.exercises.RunningAnalysis
import com.valritec.bodyweightconnect.exercises.ShakingHands
import com.valritec.bodyweightconnect.exercises.SingleUnderWithJumpRopeHandler
import com.valritec.bodyweightconnect.exercises.SquatReverseLunges
import com.valritec.bodyweightconnect.exercises.SquatTracker
import com.valritec.bodyweightconnect.exercises.StandUps
import com.valritec.bodyweightconnect.exercises.StandingScales
import com.valritec.bodyweightconnect.exercises.WallSquatsHandler
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import kotlin.math.max

object VisualizationUtils {
    /**
     * The list from the latest drawPoseOverlay call. processExercises walks it in order and goBack
     * serializes it. Being lateinit, it must be set by drawPoseOverlay before any helper reads it.
     */
    private lateinit var exercises: ArrayList<ExerciseData>
    /**
     * Frame timestamp in milliseconds, refreshed in updateExerciseState only after the countdown
     * and framing gates pass. Every elapsed or remaining time in a frame is measured against this
     * one value.
     */
    private var currentTime = Calendar.getInstance().timeInMillis
    /**
     * Fixed when the object is first initialized. It serves as a sentinel: timerStart equal to it
     * means the elapsed workout timer has not begun.
     */
    private var initialTime = Calendar.getInstance().timeInMillis
    /**
     * Start of the elapsed workout timer. isTimerActivated puts it back to initialTime during a
     * countdown, and startExerciseTimer moves it to the current frame.
     */
    private var timerStart = initialTime
    /**
     * Deadline in milliseconds for the current timed entry; null means none is armed.
     * processExercises sets it on the entry's first frame. It is cleared on completion, on skip
     * and during a countdown, so the next timed entry arms its own deadline.
     */
    private var exerciseEndTime: Long? = null
    /**
     * Replaced on every drawPoseOverlay call. The private helpers dereference it with !!, so they
     * may run only after drawPoseOverlay has set it.
     */
    private var widgetsVariables: WidgetsVariables? = null
    /**
     * One-shot gate for the spoken announcement. announceExercise clears it after speaking.
     * Completion or skip sets it back to true, so each entry is announced exactly once.
     */
    private var announceEnabled = true

    /**
     * Deadline of the calibration hold. It stays null until the standing pose is first seen and is
     * cleared again as soon as the pose is lost.
     */
    private var poseHoldEndTime: Long?=null

    /**
     * A new workout (PoseActivity) starts with no posture hold, no timed deadline and the first
     * exercise still to be announced.
     */
    fun startWorkout() {
        poseHoldEndTime = null
        exerciseEndTime = null
        announceEnabled = true
    }


    /**
     * Speaks the exercise name with a duration, dropping hours when they are zero and minutes when
     * both hours and minutes are zero. Seconds are always spoken. For example, 0 h 1 min 30 s with
     * "Squats" gives "Squats 1 minutes and 30 seconds". The !! on voiceLocale throws if
     * widgetsVariables or its locale is null.
     */
    private fun announceTime(
        seconds: Int,
        minutes: Int,
        hours: Int,
        context: Context,
        exercise: String
    ) {
        if (hours == 0) {
            if (minutes == 0) {

                speak(context, "$exercise $seconds seconds",widgetsVariables?.voiceLocale!!)
            } else {
                speak(
                    context,
                    "$exercise $minutes minutes and $seconds seconds",
                    widgetsVariables?.voiceLocale!!
                )
            }
        } else {
            speak(
                context,
                "$exercise $hours hours, $minutes minutes and $seconds seconds",
                widgetsVariables?.voiceLocale!!
            )
        }
    }
    /**
     * Speaks the entry only while it is unfinished and announceEnabled is true. A "Rest" entry
     * announces its rest duration. Other entries announce their rep target, or their duration when
     * exerciseLimits is 0. Finished entries and repeated frames return early without touching the
     * flag.
     */
    private fun announceExercise(
        exercise: String,
        context: Context,
        data: ExerciseData
    ) {
        if (!data.isCompleted && announceEnabled && exercise.equals(
                "Rest",
                ignoreCase = true
            )
        ) {// rest
            // exerciseTime is in milliseconds and integer division drops the remainder. For
            // example, 75_500 ms gives 75 s, which is 0 h, 1 min and 15 s, spoken as "Take rest
            // for 1 minutes and 15 seconds".
            val totalSeconds = (data.exerciseTime / 1000).toInt()
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60
            if (hours == 0) {
                if (minutes == 0) {
                    speak(
                        context,
                        "Take rest for $seconds seconds",
                        widgetsVariables?.voiceLocale!!
                    )
                } else {
                    speak(
                        context,
                        "Take rest for $minutes minutes and $seconds seconds",
                        widgetsVariables?.voiceLocale!!
                    )
                }
            } else {
                speak(
                    context,
                    "Take rest for $hours hours, $minutes minutes and $seconds seconds",
                    widgetsVariables?.voiceLocale!!
                )
            }
        } else if (!data.isCompleted && announceEnabled) {


                // A limit of 0 marks a timed entry, so its duration is spoken instead of a rep
                // count. For example, 3_725_000 ms gives 3725 s, which is 1 h, 2 min and 5 s.
                if (data.exerciseLimits == 0) {
                    val totalSeconds = (data.exerciseTime / 1000).toInt()
                    val hours = totalSeconds / 3600
                    val minutes = (totalSeconds % 3600) / 60
                    val seconds = totalSeconds % 60
                    announceTime(seconds, minutes, hours, context, exercise)
                } else {
                    speak(
                        context,
                        "$exercise ${data.exerciseLimits} reps",
                        widgetsVariables?.voiceLocale!!
                    )
                }
            } else {
                // Returning here leaves announceEnabled unchanged, so a later unfinished entry can
                // still be announced.
                return
            }

        // Reached only after something was spoken. Every later frame of the same entry stays
        // silent until a completion or skip re-enables it.
        announceEnabled = false
    }




    /**
     * Matches the stored name, lowercased with Locale.ROOT and trimmed, against branch labels
     * lowercased the same way. The match is therefore case-insensitive; for example, " PUSHUPS "
     * matches "pushups". Each branch announces the entry, which speaks at most once, then returns
     * its tracker's Boolean for this frame. The spoken name can differ from the stored one, as
     * with "squat jumps" spoken as "Jump Squat".
     */
    private fun setExercise(data: ExerciseData, context: Context,  widgets: WidgetsVariables): Boolean {

        when (data.exerciseName.lowercase(Locale.ROOT).trim()) {
            "Squats".lowercase(Locale.ROOT) -> {
                announceExercise("Squats", context, data)
                return SquatTracker.detectRep( context, widgets,data)
            }

            "Jumping Jacks".lowercase(Locale.ROOT) -> {
                announceExercise("Jumping Jacks", context, data)
                return JumpingJacks.exercise(context, widgets,data)
            }

            "Burpees".lowercase(Locale.ROOT) -> {
                announceExercise("Burpees", context, data)
                return Burpees.exercise(context, widgets,data)
            }

            "Hip Raises".lowercase(Locale.ROOT) -> {
                announceExercise("Hip Raises", context, data)
                return HipRaisesHandler.exercise( context, widgets,data)
            }

            "Lunges".lowercase(Locale.ROOT) -> {
                announceExercise("Lunges", context, data)
                return LungesCounter.exercise(context, widgets,data)
            }

            "squat jumps".lowercase(Locale.ROOT) -> {
                announceExercise("Jump Squat", context, data)
                return JumpSquatHandler.exercise(context, widgets,data)
            }

            "High Knees".lowercase(Locale.ROOT) -> {
                announceExercise("High Knees", context, data)
                return HighKnees.exercise(context, widgets,data)
            }

            "Climbers".lowercase(Locale.ROOT) -> {
                announceExercise("Climbers", context, data)
                return ClimbersHandler.exercise(context, widgets,data)
            }

            "Crunches".lowercase(Locale.ROOT) -> {
                announceExercise("Crunches", context, data)
                return Crunches.exercise(context, widgets,data)
            }

            "Pushups".lowercase(Locale.ROOT) -> {
                announceExercise("Push ups", context, data)
                return PushUp.exercise(context, widgets,data)
            }

            "Knee Pushups".lowercase(Locale.ROOT) -> {
                announceExercise("Knee Push ups", context, data)
                return KneePushUp.exercise( context, widgets,data)
            }

            "plank shoulder taps".lowercase(Locale.ROOT) -> {
                announceExercise("High plank tap", context, data)
                return HighPlankTap.exercise(context, widgets,data)
            }

            "Mountain Climbers".lowercase(Locale.ROOT) -> {
                announceExercise("Mountain Climbers", context, data)
                return MountainClimbersCounter.exercise(context, widgets,data)
            }

            "Sprawls".lowercase(Locale.ROOT) -> {
                announceExercise("Sprawls", context, data)
                // Sprawls are counted by the same tracker as Burpees.
                return Burpees.exercise(context, widgets,data)
            }

            "Bicycle Crunches".lowercase(Locale.ROOT) -> {
                announceExercise("Bicycle Crunches", context, data)
                return BicycleCrunches.exercise(context, widgets,data)
            }

            "burpee squat jumps".lowercase(Locale.ROOT) -> {
                announceExercise("Burpee Squat Jumps", context, data)
                return BurpeesSquatsJumps.exercise(context, widgets,data)
            }

            "alternating legs with jump rope".lowercase(Locale.ROOT) -> {
                announceExercise("alternating legs with jump rope", context, data)
                return AlternateRopJump.detectJump(context, widgets,data)

            }

            "Double Unders With Jump Rope".lowercase(Locale.ROOT) -> {
                announceExercise("Double Unders With Jump Rope", context, data)
                return DoubleUnderJumpRopeTracker.exercise(context, widgets,data)
            }

            "Single Unders With Jump Rope".lowercase(Locale.ROOT) -> {
                announceExercise("Single Unders With Jump Rope", context, data)
                return SingleUnderWithJumpRopeHandler.exercise( context, widgets,data)
            }

            "Pullups".lowercase(Locale.ROOT) -> {
                announceExercise("Pullups", context, data)
                return PullUp.exercise( context, widgets,data)

            }

            "Chin ups".lowercase(Locale.ROOT) -> {
                announceExercise("Chin ups", context, data)
                return ChinUp.exercise(context, widgets,data)
            }

            "Wall Squats".lowercase(Locale.ROOT) -> {
                announceExercise("Wall Squats", context, data)
                return WallSquatsHandler.exercise(context, widgets,data)
            }

            "Band Shoulder Press".lowercase(Locale.ROOT) -> {
                announceExercise("Band Shoulder Press", context, data)
                return BandShoulderPress.exercise(context, widgets,data)
            }

            "Pistol Squats".lowercase(Locale.ROOT) -> {
                announceExercise("Pistol Squats", context, data)
                return PistolSquat.exercise(context, widgets,data)
            }

            "Assisted Pistol Squats".lowercase(Locale.ROOT) -> {
                announceExercise("Assisted Pistol Squats", context, data)
                return AssistedPistolSquatHandler.exercise( context, widgets,data)
            }

            "Double Unders Jump Rope".lowercase(Locale.ROOT) -> {
                announceExercise("Double Unders Jump Rope", context, data)
                return DoubleUndersJumpRopeTracker.exercise(context, widgets,data)
            }

            "Band Triceps Extensions".lowercase(Locale.ROOT) -> {
                announceExercise("Band Triceps Extensions", context, data)
                return BandTricepTracker.detectRep(context, widgets,data)
            }

            "Cossack Squats".lowercase(Locale.ROOT) -> {
                announceExercise("Cossack Squats", context, data)

                return CossackSquats.exercise(context, widgets,data)
            }

            "Deck Squats".lowercase(Locale.ROOT) -> {
                announceExercise("Deck Squats", context, data)
                return DeckSquatsExercise.processFrame(context, widgets,data)
            }

            "Dead bugs".lowercase(Locale.ROOT) -> {
                announceExercise("Dead bugs", context, data)
                return DeadBugExercise.processFrame( context, widgets,data)

            }

            "StandUps".lowercase(Locale.ROOT) -> {
                announceExercise("StandUps", context, data)
                return StandUps.exercise(context, widgets,data)
            }

            "Standing Scales".lowercase(Locale.ROOT) -> {
                announceExercise("Standing Scales", context, data)
                return StandingScales.exercise(context, widgets,data)
            }

            "Squat Reverse Lunges".lowercase(Locale.ROOT) -> {
                announceExercise("Squat Reverse Lunges", context, data)

                return SquatReverseLunges.exercise(context, widgets,data)
            }
            "Running Analysis".lowercase(Locale.ROOT) -> {
                announceExercise("Running Analysis", context, data)
                return RunningAnalysis.detectStep(context, widgets,data)
            }

            "Rest".lowercase(Locale.ROOT) -> {
                // Rest has no tracker. Only the timed branch of processExercises ends it, so this
                // branch always returns false.
                Log.d("VisualizationUtils", "setExercise: "+data.exerciseName)
                announceExercise("Rest", context, data)

                return false
            }

            else -> {
                // Marking the entry completed lets processExercises pass over it on the next
                // frame, so an unknown name does not stall the workout. The toast is shown once,
                // because later frames skip the entry.
                data.isCompleted = true
                Toast.makeText(
                    context,
                    "Sorry, this exercise is not included yet. ",
                    Toast.LENGTH_LONG
                ).show()

            }
        }
        return false
    }

    /**
     * In battle mode, pushes the finished-exercise list with updateBattle set. It is called from
     * the UI block that runs once calibration completes; outside a battle it does nothing.
     */
    private fun syncBattle() {
        if (widgetsVariables!!.isBattle) {
            widgetsVariables!!.battleExerciseFirebase.updateFinishExerciseList(
                updateBattle = true
            )
        }
    }

    /**
     * Skeleton segments, each drawn between the two keypoints found at the BodyPart positions in
     * person.keyPoints. When isFaceVisible is set, drawPoseOverlay skips every pair with an end at
     * position 4 or lower.
     */
    private val bonePairs = listOf(
        Pair(BodyPart.NOSE, BodyPart.LEFT_EYE),
        Pair(BodyPart.NOSE, BodyPart.RIGHT_EYE),
        Pair(BodyPart.LEFT_EYE, BodyPart.LEFT_EAR),
        Pair(BodyPart.RIGHT_EYE, BodyPart.RIGHT_EAR),
        Pair(BodyPart.NOSE, BodyPart.LEFT_SHOULDER),
        Pair(BodyPart.NOSE, BodyPart.RIGHT_SHOULDER),
        Pair(BodyPart.LEFT_SHOULDER, BodyPart.LEFT_ELBOW),
        Pair(BodyPart.LEFT_ELBOW, BodyPart.LEFT_WRIST),
        Pair(BodyPart.RIGHT_SHOULDER, BodyPart.RIGHT_ELBOW),
        Pair(BodyPart.RIGHT_ELBOW, BodyPart.RIGHT_WRIST),
        Pair(BodyPart.LEFT_SHOULDER, BodyPart.RIGHT_SHOULDER),
        Pair(BodyPart.LEFT_SHOULDER, BodyPart.LEFT_HIP),
        Pair(BodyPart.RIGHT_SHOULDER, BodyPart.RIGHT_HIP),
        Pair(BodyPart.LEFT_HIP, BodyPart.RIGHT_HIP),
        Pair(BodyPart.LEFT_HIP, BodyPart.LEFT_KNEE),
        Pair(BodyPart.LEFT_KNEE, BodyPart.LEFT_ANKLE),
        Pair(BodyPart.RIGHT_HIP, BodyPart.RIGHT_KNEE),
        Pair(BodyPart.RIGHT_KNEE, BodyPart.RIGHT_ANKLE)
    )

    /**
     * Paint for the keypoint circles, drawn with radius 16.
     */
    private val keypointPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.WHITE
        style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Walks the entries in order and stops at the first unfinished one, returning setExercise's
     * result for it, so only one entry is tracked per frame. A nonzero exerciseLimits makes an
     * entry rep-counted. Otherwise a nonzero exerciseTime makes it timed. Entries with both at
     * zero are passed over. If the loop runs out without returning, the workout ends with "Done."
     * and goBack.
     */
    private fun processExercises(
        widgets: WidgetsVariables,
        activity: PoseActivity,
        context: Context
    ): Boolean {
        for (index in exercises.indices) {
            val data = exercises[index]
            // The skip listener is re-registered for each entry the loop visits before it returns,
            // so the button is bound to whichever registration ran last.
            widgets.uiThread.launch {
                // Skipping marks the exercise completed, clears any timed deadline, resets the
                // shared counter and step and re-enables the announcement for the next entry.
                widgets.nextLayout.setOnClickListener { _: View? ->
                    exerciseEndTime = null
                    // Skipping marks the entry finished without touching its progress. COUNTER and
                    // isFirstStep are reset so the next entry starts from zero.
                    data.isCompleted = true
                    ConstantValues.COUNTER = 0
                    ConstantValues.isFirstStep = true
                    announceEnabled = true
                    widgets.counterTv.text = ConstantValues.COUNTER.toString()

                    // One pace value of 4.0 is stored per target rep; a timed entry with
                    // exerciseLimits 0 gets an empty list.
                    data.exersizePaces = ArrayList(Collections.nCopies(data.exerciseLimits, 4.0))
                    updateBattleStatus(widgets, data)


                }
            }

            // A nonzero rep target takes precedence: such an entry is counted by reps even if
            // exerciseTime is also set.
            if (data.exerciseLimits != 0) {
                // Reaching or passing the target completes it (a tracker may count 2 at once).
                // COUNTER and the step are shared by all exercises, so they are reset here so the
                // next one starts at zero and at its first step.
                if (!data.isCompleted && ConstantValues.COUNTER >= data.exerciseLimits) {
                    // A counter at or past the limit gives 100.
                    data.progress = minOf(ConstantValues.COUNTER / data.exerciseLimits, 1) * 100
                    widgets.progressBar.progress = data.progress
                    data.exerciseFinalCount = ConstantValues.COUNTER
                    // Inside this branch the comparison is always true, so the entry is finished
                    // here.
                    data.isCompleted = ConstantValues.COUNTER >= data.exerciseLimits
                    ConstantValues.COUNTER = 0
                    ConstantValues.isFirstStep = true
                    announceEnabled = true
                    // Reports the finish to the battle. updateBattleStatus ignores Rest entries
                    // and non-battle workouts.
                    updateBattleStatus(widgets, data)
                }

                if (!data.isCompleted) {
                    data.isStarted = true
                    // Computed before the launch, so the UI shows this frame's count. For example,
                    // COUNTER 3 of 12 gives 0.25, shown as 25.
                    val progress = (ConstantValues.COUNTER.toDouble() / data.exerciseLimits).toFloat()
                    widgets.uiThread.launch {  data.progress =
                        progress.times(100).toInt()
                        widgets.exerciseNameTv.text = data.exerciseName
                        widgets.counterTv.text = ConstantValues.COUNTER.toString()
                        widgets.totalTv.visibility = View.VISIBLE
                        widgets.totalTv.text = data.exerciseLimits.toString()
                        widgets.progressBar.progress = data.progress
                        val nextIndex = index + 1
                        // The last entry shows the finish string. For example, with 5 entries,
                        // index 4 gives nextIndex 5, which equals the size.
                        widgets.nextExerciseTv.text = if (nextIndex == exercises.size) context.getString(R.string.finish) else exercises[index + 1].exerciseName
                        // The entry's own timer is stamped on its first UI update.
                        // exerciseTimeCount then counts whole seconds from it, with each
                        // millisecond value truncated first: 10_900 and 12_100 give 12 − 10 = 2.
                        if (data.exerciseTimer == 0L) {
                            data.exerciseTimer = currentTime
                        }
                        data.exerciseTimeCount = ((currentTime / 1000) - (data.exerciseTimer / 1000)).toDouble()
                        data.exerciseFinalCount = ConstantValues.COUNTER
                        // Shows finished non-Rest entries over all non-Rest entries. For example,
                        // 6 entries including 2 Rest, with 1 finished, gives "1/4".
                        widgets.workoutCOunter.text =  StringBuilder().append(exercises.filter { it.isCompleted && !it.exerciseName.equals("Rest", ignoreCase = true) }.size).append("/").append((exercises.filter{!it.exerciseName.equals("Rest", ignoreCase = true) }.size).toString()).toString()
                    }
                    // Returning here ends the walk, so entries after the active one are not
                    // examined this frame.
                    return setExercise(data, context, widgets)
                }
            } else if (data.exerciseTime != 0) {
                // The first frame of a timed entry only arms the deadline and returns; tracking
                // and UI updates start on the next frame. For example, currentTime 100_000 with
                // 30_000 ms gives a deadline of 130_000.
                if (!data.isCompleted && exerciseEndTime == null) {
                    exerciseEndTime = currentTime + data.exerciseTime
                    return false
                }

                // The entry finishes on the first frame strictly after the deadline, so the
                // comparison assigned on the next lines is always true.
                if (!data.isCompleted && currentTime > exerciseEndTime!!) {
                    data.exerciseFinalCount = ConstantValues.COUNTER
                    data.isCompleted = currentTime > exerciseEndTime!!
                    ConstantValues.COUNTER = 0
                    ConstantValues.isFirstStep = true
                    exerciseEndTime = null
                    announceEnabled = true
                    updateBattleStatus(widgets, data)
                }

                if (!data.isCompleted) {
                    data.isStarted = true
                    data.exerciseFinalCount = ConstantValues.COUNTER
                    widgets.uiThread.launch {
                        // Elapsed fraction in whole seconds. With exerciseTime 30_000, deadline
                        // 130_000 and current 112_400, remaining is 130 − 112 = 18, elapsed is 30
                        // − 18 = 12, and progress is 12 / 30 × 100 = 40.
                        val progress =
                            ((data.exerciseTime / 1000 - (exerciseEndTime!! / 1000 - currentTime / 1000)).toFloat()
                                    / (data.exerciseTime / 1000) * 100)
                        data.progress = progress.toInt()
                        widgets.exerciseNameTv.text = data.exerciseName
                        // Remaining time is shown as HH:MM:SS; 18 seconds reads "00:00:18".
                        widgets.totalTv.text =
                            formatTime(exerciseEndTime!! / 1000 - currentTime / 1000)
                        widgets.counterTv.text = ConstantValues.COUNTER.toString()
                        widgets.totalTv.visibility = View.VISIBLE
                        widgets.totalTv.visibility = data.exerciseLimits
                        widgets.progressBar.progress = data.progress
                        val nextIndex = index + 1
                        widgets.nextExerciseTv.text =
                            if (nextIndex == exercises.size) context.getString(R.string.finish) else exercises[index + 1].exerciseName
                        if (data.exerciseTimer == 0L) {
                            data.exerciseTimer = currentTime
                        }
                        data.exerciseTimeCount = (currentTime / 1000 - data.exerciseTimer / 1000).toDouble()
                        widgets.workoutCOunter.text =
                            StringBuilder().append(exercises.filter {
                                it.isCompleted && !it.exerciseName.equals(
                                    "Rest",
                                    ignoreCase = true
                                )
                            }.size).append("/")
                                .append((exercises.filter { !it.exerciseName.equals("Rest",
                                        ignoreCase = true) }
                                    .size)).toString()

                    }

                    // As in the rep branch, the tracker's result for the active timed entry
                    // becomes this frame's result.
                    return setExercise(
                        data,
                        context,
                        widgets,

                    )

                }
            }
        }

        // Reached only when no entry is left to track. The activity then finishes with the
        // serialized list.
        speak(context, "Done.",widgets.voiceLocale)
        goBack(activity)
        return false
    }

    /**
     * Splits whole seconds without wrapping hours: 3725 gives "01:02:05" and 90000 gives
     * "25:00:00".
     */
    private fun formatTime(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return String.format("%02d:%02d:%02d", hours, minutes, secs)
    }

    /**
     * Runs only after calibration and once TIMERSIZE is no longer positive. The first call moves
     * timerStart off the sentinel to this frame and shows nothing. Later calls show whole seconds
     * elapsed since then. Because isTimerActivated resets timerStart during a countdown, the
     * elapsed display restarts after each countdown.
     */
    private fun startExerciseTimer(widgets: WidgetsVariables) {
        try {
            if (!isOkayPostureInfrontOfCamera || TIMERSIZE > 0) return
            if (timerStart == initialTime) {
                timerStart = currentTime
            } else {
                widgets.uiThread.launch {
                    val elapsedTime = (currentTime / 1000) - (timerStart / 1000)
                    widgets.timerTv.text = formatTime(elapsedTime)
                }
            }
        } catch (e: NullPointerException) {
            Log.d("VisualizationUtils", "startExerciseTimer: $e")
        }
    }

    /**
     * Serializes the whole list, including progress, counts and completion flags, into the
     * "success" extra, sets RESULT_OK and finishes the activity.
     */
    private fun goBack(
        context: PoseActivity
    ) {
        val gson = Gson()
        // The local name takes effect only after this declaration, so the argument is still the
        // object's list.
        val exercises = gson.toJson(exercises)
        Log.d("VisualizationUtils", "goBack: $exercises")
        val intent = Intent()
        intent.putExtra("success", exercises)
        context.setResult(Activity.RESULT_OK, intent)
        context.finish()
    }

    /**
     * Per-frame gate chain in which each false return ends the frame without tracking. The order
     * is: countdown, body framing, then the currentTime refresh, the calibration hold, battle
     * start, the readiness wait, the elapsed timer and finally processExercises. currentTime keeps
     * its previous value on frames stopped by the first two gates.
     */
    private fun updateExerciseState(
        context: Context,
        pose: PoseActivity,
        widgets: WidgetsVariables,

        ):
            Boolean {

        // Runs before anything else so that a running countdown also resets the timer and any
        // timed deadline.
        if (!isTimerActivated()) return false
        if (!updateBarColors(pose)) return false
        currentTime = Calendar.getInstance().timeInMillis
        if (!checkPostureReady()) return false
        // Called for its effects: it shows or hides the battle message, starts the battle when
        // COUNTER is exactly 3, and runs the admin's handshake check.
        checkBattleAndAdmin()
        // In a battle, wait until every participant is ready or the battle has started
        if (widgets.isBattle && !isAllUserReady && widgets.battleExerciseFirebase.battle.isBattleStart != true) {
            // Recomputes isAllUserReady, so the wait can end on a later frame.
            checkAllUsersReady()
            return false
        }
        if (!widgets.isBattle || widgets.battleExerciseFirebase.battle.isBattleStart == true) {
            startExerciseTimer(widgets)
        }
        // TIMERSIZE below 1 means no countdown is pending. Otherwise the first entry's name and
        // target are shown as a preview, and nothing is tracked.
        return if (isOkayPostureInfrontOfCamera && TIMERSIZE < 1) {
            processExercises(widgets, pose, context)
        } else {
            if (isOkayPostureInfrontOfCamera && exercises.size != 0)
                exercises[0].apply {
                    widgets.uiThread.launch {
                        widgets.exerciseNameTv.text = exerciseName
                        widgets.totalTv.visibility = View.VISIBLE
                        widgets.totalTv.text = exerciseLimits.toString()
                    }
                }
            false
        }


    }




    /**
     * Outside a battle, or once the battle has started, it returns true; in the started case it
     * also hides the message. Before the start, a COUNTER of exactly 3 resets the counter and
     * marks the battle started. When all users are ready, non-admins see the waiting text and the
     * admin sees the handshake prompt. The admin's result comes from ShakingHands.checkArmAngles;
     * everyone else gets false.
     */
    private fun checkBattleAndAdmin(): Boolean {
        if (!widgetsVariables!!.isBattle) return true
        if (widgetsVariables!!.battleExerciseFirebase.battle.isBattleStart == true) {
            widgetsVariables!!.uiThread.launch {
                widgetsVariables!!.strokesMessage.visibility = View.GONE
            }
            return true
        }
        if (COUNTER == 3) {
            COUNTER = 0
            widgetsVariables!!.battleExerciseFirebase.updateBattleStart(true)
        }
        if (isAllUserReady) widgetsVariables!!.uiThread.launch {
            widgetsVariables!!.strokesMessage.visibility =
                View.VISIBLE
            widgetsVariables!!.strokesMessage.text = widgetsVariables!!.context.getString(
                if (!widgetsVariables!!.isAdmin) R.string.waiting_for_admin else R.string.shake_your_hands
            )
        }
        return if (widgetsVariables!!.isAdmin) ShakingHands.checkArmAngles(widgetsVariables!!) else false
    }

    /**
     * Counts participants whose isReady is exactly false. Both null and true are subtracted. For
     * example, with 4 participants, one false and one null, remainingUsers is 1 and the message
     * reads "1/4".
     */
    private fun checkAllUsersReady() {
        if (!widgetsVariables!!.isBattle) return
        var remainingUsers = widgetsVariables!!.battleExerciseFirebase.battle.participants.size
        for (participant in widgetsVariables!!.battleExerciseFirebase.battle.participants) {
            if (participant.isReady == null) {
                remainingUsers--
                continue
            }
            if (participant.isReady == false) continue
            remainingUsers--
        }
        // remainingUsers is captured here, while isAllUserReady is set synchronously below, so the
        // caller sees the new state without waiting for the UI update.
        widgetsVariables!!.uiThread.launch {
            if (remainingUsers != 0) {
                widgetsVariables!!.strokesMessage.visibility = View.VISIBLE
                // A battle start of null or false shows the remaining-count text; true hides the
                // message.
                if (widgetsVariables!!.battleExerciseFirebase.battle.isBattleStart == null) widgetsVariables!!.strokesMessage.text =
                    buildRemainingText(remainingUsers) else if (widgetsVariables!!.battleExerciseFirebase.battle.isBattleStart == true) widgetsVariables!!.strokesMessage.visibility =
                    View.GONE else widgetsVariables!!.strokesMessage.text =
                    buildRemainingText(remainingUsers)
            } else {
                widgetsVariables!!.strokesMessage.visibility = View.GONE
            }
        }
        isAllUserReady = remainingUsers == 0
    }

    /**
     * y grows downward, with 1080 as the bottom limit. A negative nose.y or an ankle below 1080
     * means the body is not fully in frame, and the method returns false. The overlay and message
     * are posted through uiThread, while the top and bottom bars are coloured directly on the
     * calling thread. For example, nose.y = −5 turns the top bar red and returns false.
     */
    private fun updateBarColors(context: PoseActivity): Boolean {
        widgetsVariables!!.uiThread.launch {

            if (nose.y < 0 || ankleL.y>1080 || ankleR.y> 1080) {
                widgetsVariables!!.colorTransitionLayout.setBackgroundColor(context.getColor(
                    R.color.transparent_red))
                widgetsVariables!!.strokesMessage.visibility = View.VISIBLE
                widgetsVariables!!.strokesMessage.text = context.getString(R.string.place_your_body_between_the_strokes)
            } else {
                widgetsVariables!!.colorTransitionLayout.setBackgroundColor(Color.TRANSPARENT)
                widgetsVariables!!.strokesMessage.visibility = View.GONE
            }

        }
        if (nose.y < 0) {
            widgetsVariables!!.topBar.setBackgroundColor(context.getColor(R.color.red))
            if (ankleL.y > 1080 || ankleR.y > 1080) {
                widgetsVariables!!.bottomBar.setBackgroundColor(context.getColor(R.color.red))
            } else {
                widgetsVariables!!.bottomBar.setBackgroundColor(context.getColor(R.color.green))
            }
            return false
        } else {
            widgetsVariables!!.topBar.setBackgroundColor(context.getColor(R.color.green))
            if (ankleL.y > 1080 || ankleR.y > 1080) {
                widgetsVariables!!.bottomBar.setBackgroundColor(context.getColor(R.color.red))
                (if (nose.y < 0) widgetsVariables!!.topBar.setBackgroundColor(
                    context.getColor(
                        R.color.red
                    )
                ) else widgetsVariables!!.topBar.setBackgroundColor(
                    context.getColor(
                        R.color.green
                    )
                ))
                return false
            } else {
                widgetsVariables!!.bottomBar.setBackgroundColor(context.getColor(R.color.green))
            }
        }
        return true
    }

    /**
     * Returns true when no countdown is running, so the frame may proceed. A countdown means
     * calibrated with TIMERSIZE > 0, and in a battle also started. During one it resets timerStart
     * to the sentinel, clears exerciseEndTime and returns false.
     */
    private fun isTimerActivated(): Boolean {
        val isCountingDown = (if (widgetsVariables!!.isBattle) {
            Log.d(
                "VisualizationUtils",
                "isTimerActivated: Battle " + (widgetsVariables!!.battleExerciseFirebase.battle.isBattleStart != null)
            )
            widgetsVariables!!.battleExerciseFirebase.battle.isBattleStart == true && isOkayPostureInfrontOfCamera && TIMERSIZE > 0
        } else {
            isOkayPostureInfrontOfCamera && TIMERSIZE > 0
        })
        if (!isCountingDown) return true
        timerStart = initialTime
        exerciseEndTime = null
        return false
    }

    private fun checkPostureReady(): Boolean {

// The hold check runs only while calibration has not yet succeeded.
if (!isOkayPostureInfrontOfCamera) {
    val rightHipAngle: Float = getAngle(
        shoulderR,
        hipR,
        kneeR
    )
    val leftHipAngle: Float = getAngle(
        shoulderL,
        hipL,
        kneeL
    )

    // Requires both shoulder–hip–knee angles above 150 (straight hips) and each listed point to
    // sit above the next one (smaller y), from the nose down to the ankles. For example, hip
    // angles of 170 and 165 with that ordering give true.
    val isSquatPosition = rightHipAngle > 150 && leftHipAngle > 150 && (nose.y < shoulderL.y) && (shoulderL.y < elbowL.y) && (shoulderR.y < elbowR.y) && (shoulderL.y < wristL.y) && (elbowR.y < wristR.y) && (shoulderR.y < hipR.y) && (shoulderL.y < hipL.y) && (hipL.y < kneeL.y) && (hipR.y < kneeR.y) && (kneeL.y < ankleL.y) && (kneeR.y < ankleR.y)


    // The first matching frame arms a 4-second deadline from the wall clock rather than
    // currentTime, and the hold is measured from the next frame.
    if (isSquatPosition && poseHoldEndTime == null) {
        poseHoldEndTime = (Calendar.getInstance().timeInMillis + 4000) // 4 secs
        return false
    }

    // Completing the hold needs a frame in the same whole second as the deadline or later. For
    // example, with a deadline of 12_345 ms that means a frame from 12_000 on. Losing the pose
    // clears the hold, and it must be armed again.
    if (!isSquatPosition) {
        // Losing the pose resets the bar to 0% and hides the total, so the user sees the hold
        // start over.
        widgetsVariables!!.uiThread.launch {
            widgetsVariables!!.progressBar.setProgress(0, true)
            widgetsVariables!!.totalTv.visibility = View.GONE
            widgetsVariables!!.counterTv.text =
                widgetsVariables!!.context.getString(R.string.zero_percent)
        }
        isOkayPostureInfrontOfCamera = false
        poseHoldEndTime = null
        return false
    } else {
        // Example: 3 whole seconds left gives (4 − 3) / 4 × 100 = 25%; past the deadline, 100%.
        val remainingTime = ((poseHoldEndTime!! / 1000 - currentTime / 1000)).toFloat()
        val progress = minOf((4 - remainingTime) / 4 * 100, 100f)
        widgetsVariables!!.uiThread.launch {
            widgetsVariables!!.progressBar.setProgress(progress.toInt(), true)
            val text = progress.toInt().toString() + "%"
            widgetsVariables!!.counterTv.text = text
        }
        // Reference values are recorded only while they are null, so the first completed hold sets
        // them. The floor comes from the left ankle, HEIGHT is the ankle-to-nose distance and
        // MAX_HEIGHTy is the nose. For example, ankleL.y 1000 and nose.y 200 give HEIGHT 800.
        if (progress >= 100) {
            isOkayPostureInfrontOfCamera = true
            if (FLOORy == null) {
                FLOORy = ankleL.y
                FLOOR = ankleL
            }
            if (HEIGHT == null) HEIGHT = ankleL.y - nose.y
            if (MAX_HEIGHTy == null) MAX_HEIGHTy = nose.y
            // Switches from the body scan to the exercise layout, zeroes the display, reports the
            // ready state to the battle and blinks the transition layer.
            widgetsVariables!!.uiThread.launch {
                widgetsVariables!!.bodyScanLayout.visibility = View.GONE
                widgetsVariables!!.exerciseLayout.visibility =
                    View.VISIBLE
                widgetsVariables!!.totalTv.visibility = View.VISIBLE
                widgetsVariables!!.progressBar.setProgress(0, true)
                widgetsVariables!!.counterTv.text = "0"
                syncBattle()

                ConstantValues.blink(
                    widgetsVariables!!.colorTransitionLayout,
                    widgetsVariables!!.context, widgetsVariables!!.isFlickering
                )

            }
        }
        return isOkayPostureInfrontOfCamera
    }

}

        return true
    }

    /**
     * Builds the waiting text as the resource string followed by "remaining/total", for example "…
     * 1/4" with 4 participants.
     */
    private fun buildRemainingText(remainingUsers: Int): String {
        return widgetsVariables!!.context.getString(R.string.person_remaining) + " " + remainingUsers + "/" + widgetsVariables!!.battleExerciseFirebase.battle.participants.size
    }

    /**
     * Does nothing outside a battle or for entries named "rest" in any case. updateUi is passed on
     * as updateBattle, and isFinished defaults to false. processExercises calls it on completion
     * and on skip.
     */
    fun updateBattleStatus(
        widgets: WidgetsVariables,
        data: ExerciseData,
        updateUi: Boolean = true,
        isFinished: Boolean = false
    ) {
        if (widgets.isBattle && !data.exerciseName.equals("rest", ignoreCase = true)) {
            widgets.battleExerciseFirebase.updateFinishExerciseList(
                isFinished,
                updateBattle = updateUi
            )
        }
    }

    /**
     * Frame entry point. It stores the list and widgets first, which every private helper relies
     * on. It then draws on a mutable ARGB_8888 copy, leaving the input untouched. In tracker mode
     * each person's id is drawn 6 px above the clamped top of the box, and the box itself is
     * drawn. Persons scoring above 0.15 get bones and keypoints and then one updateExerciseState
     * call each, so two such persons advance the workout twice in one frame.
     */
    fun drawPoseOverlay(
        input: Bitmap,
        exercises: ArrayList<ExerciseData>,
        mContext: Context,
        pose: PoseActivity,
        persons: List<Person>,
        isTracker: Boolean,
        widgetsVariables: WidgetsVariables
    ): Bitmap {
        this.exercises = exercises
        this.widgetsVariables = widgetsVariables
        val outputBitmap = input.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(outputBitmap).apply {
            for (person in persons) {
                if (isTracker) person.boundingBox?.let {
                    drawText(
                        person.id.toString(),
                        max(0f, it.left),
                        max(0f, it.top) - 6f,
                        largeTextPaint
                    )
                    drawRect(it, linePaint)
                }

                if (person.score > 0.15) {
                    if (widgetsVariables.isIncludeBones) {
                        for (line in bonePairs) {
                            if (widgetsVariables.isFaceVisible && (line.first.position <= 4 || line.second.position <= 4)) continue
                            drawLine(
                                person.keyPoints[line.first.position].coordinate.x,
                                person.keyPoints[line.first.position].coordinate.y,
                                person.keyPoints[line.second.position].coordinate.x,
                                person.keyPoints[line.second.position].coordinate.y,
                                linePaint
                            )
                        }
                    }
                    // Draw keypoints
                    person.keyPoints.forEach { keyPoint ->
                        initKeyPoints(keyPoint)
                        // Each keypoint is passed to initKeyPoints before it is drawn and before
                        // updateExerciseState runs. The framing and hold checks read nose, ankles
                        // and the other points from ConstantValues.
                        drawCircle(
                            keyPoint.coordinate.x, keyPoint.coordinate.y,
                            16f, keypointPaint
                        )
                    }
                    updateExerciseState(
                        mContext,
                        pose,
                        widgetsVariables,

                        )
                }
            }
        }
        return outputBitmap
    }

    /**
     * Solid 16-px paints, one per fixed colour.
     */
    private val redPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.RED
        style = Paint.Style.FILL_AND_STROKE
    }
    private val bluePaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.BLUE
        style = Paint.Style.FILL_AND_STROKE
    }
    private val whitePaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.WHITE
        style = Paint.Style.FILL_AND_STROKE
    }
    private val cyanPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.CYAN
        style = Paint.Style.FILL_AND_STROKE
    }
    private val grayPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.GRAY
        style = Paint.Style.FILL_AND_STROKE
    }
    private val darkGrayPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.DKGRAY
        style = Paint.Style.FILL_AND_STROKE
    }
    private val magentaPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.MAGENTA
        style = Paint.Style.FILL_AND_STROKE
    }
    private val greenPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.GREEN
        style = Paint.Style.FILL_AND_STROKE
    }

    private val yellowPaint = Paint().apply {
        strokeWidth = 16f // Adjust as needed
        color = Color.YELLOW
        style = Paint.Style.FILL_AND_STROKE
    }



    /**
     * Paint for bone lines and tracker bounding boxes, with a 20-px stroke.
     */
    private val linePaint = Paint().apply {
        strokeWidth = 20f
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    /**
     * Red, left-aligned, size-50 text used for the person id labels in tracker mode.
     */
    private val largeTextPaint = Paint().apply {
        textSize = 50f // Large text size
        color = Color.RED // Changes text color
        textAlign = Paint.Align.LEFT // Aligns text to the left
    }

    // Small text settings (30f)
    private val smallTextPaint = Paint().apply {
        textSize = 30f // Small text size
        color = Color.RED // Text color
        textAlign = Paint.Align.LEFT // Left alignment
    }



}
