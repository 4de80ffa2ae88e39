/*
 * Keeps a battle's standings in sync with a Firebase Realtime Database node and writes the
 * signed-in user's progress back to that node. observeRealTimeBattle binds a BattleAdapter to the
 * shared Battle and listens on battlePath. Each change parses the "finished" and "participants"
 * maps, matches finish entries to participants by user id, ranks them, stores the result in the
 * Battle and refreshes the list. The two update methods write to the same node through
 * realTimePath, which only observeRealTimeBattle sets, so observing has to start before any write.
 */
package com.valritec.bodyweightconnect.battlesync

import android.content.Context
import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valritec.bodyweightconnect.battle.BattleAdapter
import com.valritec.bodyweightconnect.data.Battle
import com.valritec.bodyweightconnect.data.FinishList
import com.valritec.bodyweightconnect.data.Finished
import com.valritec.bodyweightconnect.data.Participants
import com.valritec.bodyweightconnect.data.WidgetsVariables


import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class BattleFirebaseSync (
    private val battlePath: String,
    val widgetsVariables: WidgetsVariables,
    private val context: Context
) {

    private val logTag = "BattleExerciseFirebase"
    /**
     * Set only by observeRealTimeBattle; because it is lateinit, reading it earlier throws, which
     * is why updateFinishExerciseList checks isInitialized.
     */
    private lateinit var realTimePath: String
    /**
     * The same instance goes to BattleAdapter, and the listener refills its fields in place before
     * notifying the adapter.
     */
    val battle = Battle()

    // Get realtime updates
    fun observeRealTimeBattle() {
        val refList: List<String> = battlePath.split("/")
        Log.d(logTag, "getRealTimePath: $refList")
        // The adapter gets the battle object that onDataChange later fills, so
        // notifyDataSetChanged at the end of each callback shows the new ranking without
        // rebinding.
        widgetsVariables.adapterForBattle = BattleAdapter(widgetsVariables, battle)
        widgetsVariables.battleRecyclerView.adapter = widgetsVariables.adapterForBattle
        realTimePath = battlePath
        val listItemRef: Query = Firebase.database.getReference(realTimePath)

        listItemRef.addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d(logTag, "alldata: ${dataSnapshot.value}")
                    // The battle node must hold a map; once it is removed the list keeps its last
                    // state.
                    val data: HashMap<String, Any?> = dataSnapshot.value as? HashMap<String, Any?> ?: return
                    // With no "finished" child the map is empty, so no participant gets a finish
                    // list and each one falls to the 99999 sentinel further down.
                    val finishedData: HashMap<String, Any?> = if(data["finished"] != null) data["finished"] as HashMap<String, Any?> else hashMapOf()
                    Log.d(logTag, "onDataChange: ${data["finished"]}")
                    val finishedEntries = arrayListOf<Finished>()

                    // One Finished is built per child of "finished"; updateFinishExerciseList
                    // writes these children under the user's uid.
                    finishedData.forEach {
                        val data: HashMap<String, Any?> = it.value as HashMap<String, Any?>
                        val finished = Finished()
                        data.forEach {
                            Log.d(logTag, "onDataChange: ${it.key}")
                            Log.d(logTag, "onDataChange: ${it.value}")
                            when (it.key) {
                                "quite" -> {
                                    finished.isQuit = it.value as Boolean
                                }
                                "isQuit" -> {
                                    finished.isQuit = it.value as Boolean
                                }
                                "isReady" -> {
                                    finished.isReady = it.value as Boolean
                                }
                                "userId" -> {
                                    finished.userId = it.value as String
                                }
                                "finishList" -> {
                                    // The list can arrive as a JSON string or as a list of maps,
                                    // which is how the database returns an array written by
                                    // setValue; both branches add the summed time to
                                    // finishedTimeSum.
                                    if (it.value is String) {
                                        Log.d(logTag, "onDataType: ${it.value}")
                                        val jsonArray = JsonParser().parse(it.value as String).asJsonArray
                                        val finishList = arrayListOf<FinishList>()
                                        var totalFinishTime = 0f
                                        jsonArray.forEach { item ->
                                            // A missing or null finishedTime counts as repsCount × 4.
                                            val finishedTime = item.asJsonObject.get("finishedTime")?.takeUnless { it.isJsonNull }?.asNumber
                                            // Example: an item with repsCount 10 and no
                                            // finishedTime adds 40, and one with finishedTime 12.5
                                            // adds 12.5.
                                            totalFinishTime += if (finishedTime != null) finishedTime.toFloat() else (item.asJsonObject.get("repsCount").asInt * 4).toFloat()
                                            Log.d(logTag, "totalFinishTime: $totalFinishTime")
                                            // repsCount, distance, exerciseIndex and timestamp are
                                            // read without null checks, so each item needs all
                                            // four fields.
                                            finishList.add(FinishList(item.asJsonObject.get("repsCount").asInt, item.asJsonObject.get("distance").asInt, item.asJsonObject.get("exerciseIndex").asInt, finishedTime, item.asJsonObject.get("timestamp").asString))
                                            Log.d(logTag, "onArray: ${item.asJsonObject.get("exerciseIndex")}")
                                        }
                                        finished.finishList = finishList
                                        finished.finishedTimeSum += totalFinishTime
                                    } else if (it.value is ArrayList<*>) {
                                        finished.finishList = it.value as ArrayList<FinishList>
                                        Log.d(logTag, "finishData: ${finished.finishList}")
                                        Log.d(logTag, "finishRawData: ${it.value}")
                                        var totalFinishTime = 0f
                                        try {
                                            (it.value as ArrayList<*>).forEach { finishDataItem ->
                                                finishDataItem as HashMap<*, *>
                                                // The database returns whole numbers as Long, so
                                                // zero is compared against 0L; a zero or missing
                                                // finishedTime with repsCount 5 adds 20. If an item
                                                // fails to cast, the exception is logged and the sum
                                                // keeps the items added before it.
                                                totalFinishTime += if (finishDataItem["finishedTime"] != null && finishDataItem["finishedTime"] != 0L) finishDataItem["finishedTime"].toString().toFloat() else (finishDataItem["repsCount"] as Long * 4).toFloat()
                                                Log.d(logTag, "onDataChange: finishDataItem: ${finishDataItem["finishedTime"]}")
                                            }
                                        } catch (e: Exception) {
                                            Log.e(logTag, "onDataChange: $e")
                                        }
                                        finished.finishedTimeSum += totalFinishTime
                                    }
                                }
                                "timestamp" -> {
                                    finished.timestamp = it.value as String
                                }
                            }
                        }
                        finishedEntries.add(finished)
                    }

                    // Participants
                    val participantList = mutableListOf<Participants>()
                    // Unlike "finished", the "participants" child must be present as a map.
                    val participantData: HashMap<String, Any?> = data["participants"] as HashMap<String, Any?>

                    participantData.forEach {
                        Log.d(logTag, "onDataChange: ${it.value}")
                        val data: HashMap<String, Any?> = it.value as HashMap<String, Any?>
                        val participants = Participants()
                        data.forEach {
                            when (it.key) {
                                "connectionState" -> {
                                    participants.connectionState = it.value as String
                                }
                                "birthyear" -> {
                                    participants.birthyear = it.value as Long
                                }
                                "gender" -> {
                                    participants.gender = it.value as Long
                                }
                                "userID" -> {
                                    participants.userID = it.value as String
                                }
                                "username" -> {
                                    participants.username = it.value as String
                                }
                                "timestamp" -> {
                                    participants.timestamp = it.value as String
                                }
                            }
                        }
                        participantList.add(participants)
                    }

                    // Finished Exercise list
                    for (i in 0 until participantList.size) {
                        Log.d(logTag, "onDataChange: finishedTimeSum: Length:  $i")
                        for (i1 in 0 until finishedEntries.size) {
                            if (finishedEntries[i1].userId != null) {
                                if (participantList[i].userID == finishedEntries[i1].userId) {
                                    participantList[i].finishList = finishedEntries[i1].finishList
                                    participantList[i].isReady = finishedEntries[i1].isReady
                                    // Example: with 8 entries in exercisesWithoutRest and 3
                                    // finished items, remainingExercise is 5; the count uses the
                                    // full list, rest entries included.
                                    participantList[i].remainingExercise = widgetsVariables.exercisesWithoutRest.size - participantList[i].finishList.size
                                    Log.d(logTag, "onDataChange: remainingExercise: ${participantList[i].remainingExercise}")
                                    // A total of zero is replaced by 99999 so that, when remaining
                                    // counts are equal, a participant with no recorded time sorts
                                    // after those who have one.
                                    if (finishedEntries[i1].finishedTimeSum == 0f) {
                                        participantList[i].finishedTimeSum = 99999f
                                    } else {
                                        participantList[i].finishedTimeSum = finishedEntries[i1].finishedTimeSum
                                    }

                                    Log.d(logTag, "onDataChange: finishedTimeSum:  ${participantList[i].username} ${finishedEntries[i1].finishedTimeSum}")
                                }
                            }
                        }
                        // Also catches participants whose sum is still zero after the scan, such
                        // as those with no finish entry.
                        if (participantList[i].finishedTimeSum == 0f) participantList[i].finishedTimeSum = 99999f
                    }

                    // Ranking: fewer remaining exercises first, then the lower time total, then
                    // username. Example: (2 left, 30) ranks before (2 left, 45), which ranks
                    // before (3 left, 10).
                    val sortedParticipants = participantList.sortedWith(compareBy({ it.remainingExercise }, { it.finishedTimeSum }, { it.username }))

                    // The battle fields are replaced before the adapter is notified, so the
                    // adapter reads a complete snapshot.
                    battle.finished = finishedEntries
                    battle.isBattleStart = data["isBattleStart"] as Boolean?
                    battle.participants = ArrayList(sortedParticipants)
                    widgetsVariables.adapterForBattle.notifyDataSetChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.w(logTag, "Failed to read value.", databaseError.toException())
                }
            }
        )
    }

    /**
     * updateChildren changes only isBattleStart and leaves the node's other children alone. Call
     * this only after observeRealTimeBattle has set realTimePath.
     */
    fun updateBattleStart(isBattleStart: Boolean) {
        val childUpdates = hashMapOf<String, Any>(
            "isBattleStart" to isBattleStart
        )

        val database = Firebase.database.reference
        database.child(realTimePath).updateChildren(childUpdates)
    }

    fun updateFinishExerciseList(isFinish: Boolean = false, isQuit: Boolean = false, isReady: Boolean = true, updateBattle: Boolean = true) {
        // Registers once, when observeRealTimeBattle has not run yet; that sets realTimePath before
        // the write at the end.
        if (!::realTimePath.isInitialized) {
            observeRealTimeBattle()
        }
        val finishList = arrayListOf<FinishList>()
        // A signed-in user is required; the uid keys this user's entry under "finished".
        val user = widgetsVariables.auth.uid!!
        // Timestamps are written in UTC with a literal 'Z', matching the string timestamps the
        // listener reads back.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        // index counts every entry in exercisesWithoutRest, rest entries included, so
        // exerciseIndex refers to a position in that list. Only completed non-rest exercises are
        // reported, and each one's finishedTime is the sum of its exersizePaces.
        widgetsVariables.exercisesWithoutRest.forEachIndexed { index, data ->
            if (data.exerciseName.equals("rest", ignoreCase = true).not()) {
                if (data.isCompleted) {
                    val exerciseLimits = data.exerciseLimits
                    val timestamp: String = sdf.format(Date())
                    finishList.add(
                        FinishList(
                            repsCount = exerciseLimits,
                            distance = 0,
                            exerciseIndex = index,
                            finishedTime = data.exersizePaces.sum(),
                            timestamp = timestamp
                        )
                    )
                }
            }

        }

        val finished = Finished()
        finished.userId = user
        finished.finishList = finishList
        finished.isQuit = isQuit
        finished.isFinish = isFinish
        finished.isReady = isReady
        val timestamp: String = sdf.format(Date())
        finished.timestamp = timestamp
        // The JSON is built only for the log; the write below passes the Finished object itself.
        val jsonData = Gson().toJson(finished)
        Log.d(logTag, "updateFinishExerciseList: $jsonData")
        val database = Firebase.database.reference
        // setValue replaces this user's whole entry, so the list always reflects the current
        // completed set. The write fires the listener, which recomputes the ranking for all
        // clients.
        database.child(realTimePath).child("finished").child(user).setValue(finished)
    }

}
