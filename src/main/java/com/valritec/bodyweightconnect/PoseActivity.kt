/*
 * Runs one workout on the camera feed. onCreate resets the static workout state, binds the views
 * into the shared WidgetsVariables, reads the exercise JSON from the intent and, in a battle,
 * starts BattleFirebaseSync observing the battle. The camera is created last and only started in
 * onResume. Each frame goes to onFrame, which draws the overlay through VisualizationUtils and
 * then advances the start countdown, so the countdown moves only as fast as frames arrive. Muting
 * is one static flag, ConstantValues.isMute, read by the tone, the speech and the speaker label
 * alike.
 */
package com.valritec.bodyweightconnect

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.auth.FirebaseAuth
import com.valritec.bodyweightconnect.battlesync.BattleFirebaseSync
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.Person
import com.valritec.bodyweightconnect.data.WidgetsVariables
import org.json.JSONObject
import standin.camera.RecordedPoseCamera
import java.util.Locale

/**
 * The workout screen: shows the camera feed with the pose overlay, counts down the start timer
 * once the posture is confirmed, and returns VisualizationUtils' result, or RESULT_CANCELED with a
 * data intent when the user leaves.
 */
class PoseActivity : AppCompatActivity() {
    /**
     * Handed to VisualizationUtils on every frame and to BattleFirebaseSync in a battle, so all
     * three work on the same views and exercise lists.
     */
    private val widgets = WidgetsVariables()
    private lateinit var camera: RecordedPoseCamera
    private lateinit var preview: ImageView
    private lateinit var countdownLayout: View
    private lateinit var countdownTv: TextView
    private lateinit var speakerButton: TextView
    /**
     * Created on the first tick and reused after that; released and cleared in onDestroy.
     */
    private var tone: ToneGenerator? = null
    /**
     * Wall-clock time of the next countdown step, as VisualizationUtils times the workout; 0 while
     * the countdown is not running.
     */
    private var nextCountdownStep = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pose)
        // Runs before the camera exists, so no frame can see the previous workout's statics.
        resetWorkoutState()
        widgets.context = this
        widgets.counterTv = findViewById(R.id.counterTv)
        widgets.totalTv = findViewById(R.id.totalTv)
        widgets.timerTv = findViewById(R.id.timerTv)
        widgets.progressBar = findViewById(R.id.progressBar)
        widgets.exerciseNameTv = findViewById(R.id.exerciseNameTv)
        widgets.nextExerciseTv = findViewById(R.id.nextExerciseTv)
        widgets.nextLayout = findViewById(R.id.nextLayout)
        widgets.workoutCOunter = findViewById(R.id.workoutCOunter)
        widgets.strokesMessage = findViewById(R.id.strokesMessage)
        widgets.fastPaceTv = findViewById(R.id.fastPaceTv)
        widgets.avgPaceTv = findViewById(R.id.avgPaceTv)
        widgets.bodyScanLayout = findViewById(R.id.bodyScanLayout)
        widgets.exerciseLayout = findViewById(R.id.exerciseLayout)
        widgets.topBar = findViewById(R.id.topBar)
        widgets.bottomBar = findViewById(R.id.bottomBar)
        widgets.colorTransitionLayout = findViewById(R.id.colorTransitionLayout)
        widgets.battleRecyclerView = findViewById(R.id.battleRecyclerView)
        widgets.battleRecyclerView.layoutManager = LinearLayoutManager(this)
        preview = findViewById(R.id.preview)!!
        countdownLayout = findViewById(R.id.countdownLayout)!!
        countdownTv = findViewById(R.id.countdownTv)!!
        speakerButton = findViewById(R.id.speakerButton)!!

        // A missing extra becomes "{}", which gives an empty exercise list and leaves every
        // WidgetsVariables default in place.
        readExerciseData(intent.getStringExtra(ConstantValues.EXERCISE_DATA) ?: "{}")
        if (widgets.isBattle) {
            widgets.battleRecyclerView.visibility = View.VISIBLE
            // Only a battle assigns battleExerciseFirebase; isCounting reads it only when isBattle
            // is true.
            widgets.battleExerciseFirebase = BattleFirebaseSync(widgets.battlePath, widgets, this)
            widgets.auth = FirebaseAuth.getInstance()
            widgets.battleExerciseFirebase.observeRealTimeBattle()
        }

        findViewById<View>(R.id.skipTimer)!!.setOnClickListener {
            // With TIMERSIZE at 0, isCounting is false, so showCountdown hides the countdown at
            // once instead of waiting for the next frame.
            ConstantValues.TIMERSIZE = 0
            showCountdown()
        }
        findViewById<View>(R.id.closeButton)!!.setOnClickListener { discard() }
        showSpeaker()
        speakerButton.setOnClickListener {
            ConstantValues.isMute = !ConstantValues.isMute
            showSpeaker()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = discard()
        })
        bindSpeech(this)
        // Frames only start in onResume, and onPause stops them before the activity pauses.
        camera = RecordedPoseCamera { bitmap, persons -> onFrame(bitmap, persons) }
    }

    override fun onResume() {
        super.onResume()
        camera.start()
    }

    override fun onPause() {
        camera.stop()
        super.onPause()
    }

    override fun onDestroy() {
        tone?.release()
        tone = null
        super.onDestroy()
    }

    /** A short tick on every rep, silent while muted. */
    fun startMetronome(context: Context) {
        if (ConstantValues.isMute) return
        // 80 is the volume on ToneGenerator's 0 to 100 scale; each beep lasts 60 ms.
        val generator = tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { tone = it }
        generator.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
    }

    /**
     * ConstantValues and VisualizationUtils keep their state in statics, so each workout starts
     * with the posture unchecked, the full countdown, no reps and no calibration.
     */
    private fun resetWorkoutState() {
        ConstantValues.isOkayPostureInfrontOfCamera = false
        ConstantValues.TIMERSIZE = 5
        ConstantValues.COUNTER = 0
        ConstantValues.isFirstStep = true
        ConstantValues.isAllUserReady = false
        ConstantValues.FLOOR = null
        ConstantValues.FLOORy = null
        ConstantValues.HEIGHT = null
        ConstantValues.MAX_HEIGHTy = null
        VisualizationUtils.startWorkout()
    }

    /** The exercise data, one JSON object (see the README); a missing key keeps the default. */
    private fun readExerciseData(data: String) {
        val json = JSONObject(data)
        val list = json.optJSONArray("exercises")
        val exercises = ArrayList<ExerciseData>()
        // With no "exercises" array the loop runs zero times, so list!! is only reached when the
        // array exists; a missing item key becomes "" or 0.
        for (i in 0 until (list?.length() ?: 0)) {
            val item = list!!.getJSONObject(i)
            exercises.add(
                ExerciseData(
                    item.optString("exerciseName"),
                    item.optInt("exerciseLimits"),
                    item.optInt("exerciseTime")
                )
            )
        }
        widgets.exercises = exercises
        // Rest entries are matched case-insensitively, so "rest" and "REST" are dropped too;
        // BattleAdapter shows this list's size as the count still to do.
        widgets.exercisesWithoutRest =
            ArrayList(exercises.filterNot { it.exerciseName.equals("Rest", ignoreCase = true) })
        widgets.voiceLocale = json.optString("voiceLocale", widgets.voiceLocale)
        widgets.isBattle = json.optBoolean("isBattle", widgets.isBattle)
        widgets.battlePath = json.optString("battlePath", widgets.battlePath)
        widgets.isAdmin = json.optBoolean("isAdmin", widgets.isAdmin)
    }

    private fun onFrame(bitmap: Bitmap, persons: List<Person>) {
        // Frames that arrive after discard or after the workout ends draw nothing and leave the
        // countdown alone.
        if (isFinishing) return
        preview.setImageBitmap(
            VisualizationUtils.drawPoseOverlay(
                bitmap, widgets.exercises, this, this, persons, false, widgets
            )
        )
        countDown()
    }

    /**
     * Counts TIMERSIZE down once a second while the posture is confirmed and, in a battle, the
     * battle has started.
     */
    private fun countDown() {
        val now = System.currentTimeMillis()
        // Example: posture confirmed at t=10000 ms sets the first step to 11000; a frame at 11030
        // drops TIMERSIZE from 5 to 4 and moves the step to 12000, not 12030, so steps stay on a
        // one-second grid whatever the frame timing. At most one step is taken per frame. Losing
        // the posture resets the step to 0, so a resumed countdown waits a full second again.
        if (!isCounting()) {
            nextCountdownStep = 0L
        } else if (nextCountdownStep == 0L) {
            nextCountdownStep = now + 1000
        } else if (now >= nextCountdownStep) {
            ConstantValues.TIMERSIZE--
            nextCountdownStep += 1000
        }
        showCountdown()
    }

    /**
     * The battle check is reached only when isBattle is true, because battleExerciseFirebase is
     * assigned only in a battle. isBattleStart is compared with true, so a missing value counts as
     * not started.
     */
    private fun isCounting(): Boolean =
        ConstantValues.isOkayPostureInfrontOfCamera && ConstantValues.TIMERSIZE > 0 &&
            (!widgets.isBattle || widgets.battleExerciseFirebase.battle.isBattleStart == true)

    private fun showCountdown() {
        // Shown only while counting, so it disappears both when TIMERSIZE reaches 0 and when the
        // posture is lost.
        countdownLayout.visibility = if (isCounting()) View.VISIBLE else View.GONE
        countdownTv.text = ConstantValues.TIMERSIZE.toString()
    }

    private fun showSpeaker() {
        speakerButton.setText(if (ConstantValues.isMute) R.string.muted else R.string.sound_on)
    }

    private fun discard() {
        // Both the close button and back end here, so both leave with the same result.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    companion object {
        /**
         * Lives in the companion, so one engine serves every PoseActivity in the process; nothing
         * here shuts it down.
         */
        private var tts: TextToSpeech? = null

        /** Speaks the text in the given locale, silent while muted. */
        fun speak(context: Context, text: String, voiceLocale: String) {
            if (ConstantValues.isMute) return
            val engine = bindSpeech(context)
            engine.language = Locale.forLanguageTag(voiceLocale)
            // QUEUE_ADD queues each phrase behind the one being spoken instead of cutting it off,
            // and the text doubles as the utterance id. The language is set on every call, so each
            // phrase uses the locale it is given.
            engine.speak(text, TextToSpeech.QUEUE_ADD, null, text)
        }

        /**
         * The engine binds asynchronously, so the screen binds it before the first words; it is
         * kept for the process, so that "Done." is still heard after the screen closes.
         */
        private fun bindSpeech(context: Context): TextToSpeech =
            tts ?: TextToSpeech(context.applicationContext) { }.also { tts = it }

        /**
         * announce and announceCount behave identically: both go through speak and its mute check.
         */
        fun announce(context: Context, text: String, voiceLocale: String) = speak(context, text, voiceLocale)

        fun announceCount(context: Context, text: String, voiceLocale: String) = speak(context, text, voiceLocale)
    }
}
