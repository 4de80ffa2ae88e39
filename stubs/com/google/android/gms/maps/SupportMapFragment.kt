// Stand-in for Google Maps' SupportMapFragment and OnMapReadyCallback (the map renderer cannot run
// here): the fragment's view is a plain view with no tiles, and getMapAsync hands the fragment's
// GoogleMap to the callback on the main thread, as the real fragment does once its map is ready.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** Told when the map is ready to be used. */
interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** A fragment showing a map: here a plain view whose pixels the map's projection maps onto. */
open class SupportMapFragment : Fragment() {
    private val map = GoogleMap(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    /** Hands the map to [callback] on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
