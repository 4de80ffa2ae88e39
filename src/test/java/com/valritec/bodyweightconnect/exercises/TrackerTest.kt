package com.valritec.bodyweightconnect.exercises

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    @Test
    fun squats() {
        val h = TrackerHarness("Squats")
        h.calibrate()
        h.play(squatting(), standing(), repeat = 3)
        assertEquals(3, h.count)
    }
}
