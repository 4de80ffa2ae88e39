package com.valritec.bodyweightconnect.battle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valritec.bodyweightconnect.R
import com.valritec.bodyweightconnect.data.Battle
import com.valritec.bodyweightconnect.data.WidgetsVariables
import java.util.Locale

/**
 * The battle list: one row per participant, in the order BattleFirebaseSync sorted
 * battle.participants, with the name, the exercises remaining and the time sum. It reads the
 * battle's current list at every bind, so notifyDataSetChanged after a snapshot shows the new order.
 */
class BattleAdapter(
    private val widgetsVariables: WidgetsVariables,
    private val battle: Battle
) : RecyclerView.Adapter<BattleAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.battle_name)!!
        val remaining: TextView = view.findViewById<TextView>(R.id.battle_remaining)!!
        val time: TextView = view.findViewById<TextView>(R.id.battle_time)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_battle, parent, false))

    /**
     * A time sum of 99999 marks a participant with no time yet and is shown as "-". A remaining
     * count of 100 is the sort's placeholder for a participant with no finished entry yet; it is
     * shown as the battle's exercise count without Rest.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val participant = battle.participants[position]
        holder.name.text = participant.username
        holder.remaining.text = (if (participant.remainingExercise == 100) widgetsVariables.exercisesWithoutRest.size
        else participant.remainingExercise).toString()
        holder.time.text = if (participant.finishedTimeSum == 99999f) "-"
        else String.format(Locale.ROOT, "%.1f s", participant.finishedTimeSum)
    }

    override fun getItemCount() = battle.participants.size
}
