package com.valritec.bodyweightconnect.battle

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valritec.bodyweightconnect.data.Battle
import com.valritec.bodyweightconnect.data.WidgetsVariables

// SKELETON - the battle list is written in its own issue.
class BattleAdapter(
    private val widgetsVariables: WidgetsVariables,
    private val battle: Battle
) : RecyclerView.Adapter<BattleAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(View(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    override fun getItemCount() = battle.participants.size
}
