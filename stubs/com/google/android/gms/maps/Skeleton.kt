// SKELETON - to be replaced by the Google Maps stand-in.
package com.google.android.gms.maps

import android.graphics.Point
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions

open class SupportMapFragment : Fragment() {
    fun getMapAsync(callback: OnMapReadyCallback) {}
}

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class GoogleMap {
    fun interface OnMapLoadedCallback { fun onMapLoaded() }
    fun getProjection(): Projection = Projection()
    fun addPolyline(options: PolylineOptions) {}
    fun moveCamera(update: CameraUpdate) {}
    fun animateCamera(update: CameraUpdate) {}
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback) {}
}

class Projection {
    fun toScreenLocation(location: LatLng): Point = Point()
}

class CameraUpdate(val bounds: LatLngBounds, val padding: Int)

object CameraUpdateFactory {
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds, padding)
}
