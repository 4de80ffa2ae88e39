package com.valritec.bodyweightconnect.battlesync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.valritec.bodyweightconnect.PoseActivity
import com.valritec.bodyweightconnect.VisualizationUtils
import com.valritec.bodyweightconnect.data.BodyPart
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseData
import com.valritec.bodyweightconnect.data.KeyPoint
import com.valritec.bodyweightconnect.data.Person
import com.valritec.bodyweightconnect.data.WidgetsVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The battle node as BattleFirebaseSync reads it from the database replacement. */
@RunWith(RobolectricTestRunner::class)
class BattleFirebaseSyncTest {
    private val app: Context by lazy { RuntimeEnvironment.getApplication() }
    private val widgets by lazy { WidgetsVariables().apply {
        exercises = arrayListOf(ExerciseData("Squats", 10, 0), ExerciseData("Rest", 0, 3000), ExerciseData("Jumping Jacks", 5, 0), ExerciseData("Pushups", 8, 0))
        exercisesWithoutRest = ArrayList(exercises.filter { it.exerciseName != "Rest" })
        battleRecyclerView = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        auth = FirebaseAuth.getInstance()
    } }

    /** The sandbox keeps statics between test classes: leave no user, tree or gate behind. */
    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signIn(null)
        FirebaseDatabase.reset()
        ConstantValues.isAllUserReady = false
        ConstantValues.isOkayPostureInfrontOfCamera = false
    }

    private fun item(time: Any, reps: Int = 10) = """{"repsCount":$reps,"distance":0,"exerciseIndex":0,"finishedTime":$time,"timestamp":"t"}"""
    private fun participant(uid: String) = """"$uid":{"userID":"$uid","username":"$uid","birthyear":1990,"gender":1}"""

    private fun observe(participants: List<String>, finished: String): BattleFirebaseSync {
        val node = """{"participants":{${participants.joinToString(",") { participant(it) }}},"finished":{$finished}}"""
        FirebaseDatabase.reset("""{"battles":{"b1":$node}}""")
        return BattleFirebaseSync("battles/b1", widgets, app).apply { observeRealTimeBattle() }
    }

    /** The names and remaining counts the battle list shows, row by row. */
    private fun rows(): List<String> {
        val adapter = widgets.adapterForBattle
        return (0 until adapter.itemCount).map { i ->
            adapter.onCreateViewHolder(widgets.battleRecyclerView, 0).also { adapter.onBindViewHolder(it, i) }
                .let { "${it.name.text} ${it.remaining.text}" }
        }
    }

    @Test
    fun listSortsByRemainingThenTimeThenNameWithUntimedLast() {
        val two = { t1: Any, t2: Any -> "[${item(t1)},${item(t2)}]" }
        observe(
            listOf("dan", "ann", "bob", "cy", "eve", "abe"),
            """
            "dan":{"userId":"dan","isReady":true,"finishList":${two(10, 20)}},
            "ann":{"userId":"ann","isReady":true,"finishList":${two(5, 15)}},
            "abe":{"userId":"abe","isReady":true,"finishList":${two(8, 12)}},
            "bob":{"userId":"bob","isReady":true,"finishList":[${item(0, 0)},${item(0, 0)}]},
            "eve":{"userId":"eve","isReady":true,"finishList":[${item(30)},${item(30)},${item(30)}]}
            """
        )
        // eve has none left; abe, ann and dan one each (abe and ann tie on 20 s, so by name);
        // bob's zero sum counts as 99999; cy, with no finished entry, sorts last on the default
        // 100 left and is shown with all 3 exercises left.
        assertEquals(listOf("eve 0", "abe 1", "ann 1", "dan 1", "bob 1", "cy 3"), rows())
        // The battle node removed while observed: the list keeps its last state.
        Firebase.database.getReference("battles/b1").setValue(null)
        assertEquals(listOf("eve 0", "abe 1", "ann 1", "dan 1", "bob 1", "cy 3"), rows())
    }

    @Test
    fun finishListIsReadAsJsonStringAndAsTheListThisDeviceWrites() {
        // The rival's second finishedTime is null and the third missing: each counts as repsCount × 4.
        val other = "[${item(12.5)},${item("null", 3)},${item(1, 2).replace(""""finishedTime":1,""", "")}]"
        val sync = observe(listOf("me", "rival"), """"rival":{"userId":"rival","isReady":true,"finishList":"${other.replace("\"", "\\\"")}"}""")
        FirebaseAuth.getInstance().signIn("me")
        widgets.exercisesWithoutRest[0].apply { isCompleted = true; exersizePaces = arrayListOf(2.0, 3.5) }
        // Jumping Jacks records no paces: its time counts as repsCount × 4.
        widgets.exercisesWithoutRest[1].apply { isCompleted = true }
        sync.updateFinishExerciseList()

        // Three exercises besides the Rest: the rival has none left, this user one.
        val byName = sync.battle.participants.associateBy { it.username }
        assertEquals(0, byName.getValue("rival").remainingExercise)
        assertEquals(12.5f + 3 * 4 + 2 * 4, byName.getValue("rival").finishedTimeSum)
        assertEquals(1, byName.getValue("me").remainingExercise)
        assertEquals(5.5f + 5 * 4, byName.getValue("me").finishedTimeSum)
        assertEquals(listOf("rival 0", "me 1"), rows())
    }

    @Test
    fun personRemainingCountsParticipantsNotReadyUntilAllAre() {
        ConstantValues.isAllUserReady = false
        ConstantValues.isOkayPostureInfrontOfCamera = true
        ConstantValues.COUNTER = 0
        val activity = Robolectric.buildActivity(PoseActivity::class.java).get()
        widgets.apply {
            this.context = activity
            strokesMessage = TextView(activity)
            colorTransitionLayout = RelativeLayout(activity)
            topBar = View(activity)
            bottomBar = View(activity)
            isBattle = true
        }
        widgets.battleExerciseFirebase = observe(
            listOf("a", "b", "c"),
            """"a":{"userId":"a","isReady":false},"b":{"userId":"b","isReady":true}"""
        )
        val standing = Person(keyPoints = BodyPart.values().map { KeyPoint(it, PointF(500f, 200f + it.position * 40f), 1f) }, score = 1f)
        val frame = {
            VisualizationUtils.drawPoseOverlay(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), widgets.exercises, activity, activity, listOf(standing), false, widgets)
            shadowOf(Looper.getMainLooper()).idle()
        }

        frame()
        // a has written not ready; b ready; c, with nothing written, is not waited for.
        assertEquals("Person remaining 1/3", widgets.strokesMessage.text.toString())
        assertFalse(ConstantValues.isAllUserReady)

        Firebase.database.getReference("battles/b1/finished/a").updateChildren(mapOf("isReady" to true))
        frame()
        assertTrue(ConstantValues.isAllUserReady)
        assertEquals(View.GONE, widgets.strokesMessage.visibility)
    }
}
