package com.valritec.bodyweightconnect.data

import android.widget.ProgressBar

/**
 * Data class to show progress.
 */
data class WorkoutListItem(
    val progressBar: ProgressBar,
)
