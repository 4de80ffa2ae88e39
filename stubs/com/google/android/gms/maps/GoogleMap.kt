// Stand-in for Google Maps' GoogleMap and Projection (the map renderer cannot run here): no tiles
// are drawn; the map keeps the polylines added and the bounds the camera shows, and its projection
// maps a point linearly from those bounds onto the pixels of the fragment's view.
package com.google.android.gms.maps

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.roundToInt

/** The map of a [SupportMapFragment]; until the camera moves it shows the whole world. */
class GoogleMap internal constructor(private val fragment: Fragment) {
    /** Told once the map has loaded, here once its view has been laid out. */
    fun interface OnMapLoadedCallback {
        fun onMapLoaded()
    }

    internal val polylines = mutableListOf<PolylineOptions>()
    private var camera = CameraUpdate(LatLngBounds(LatLng(-90.0, -180.0), LatLng(90.0, 180.0)), 0)

    fun addPolyline(options: PolylineOptions) {
        polylines += options
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    /** Moves the camera at once: there is no animation to show. */
    fun animateCamera(update: CameraUpdate) {
        camera = update
    }

    /** Calls [callback] once on the main thread when the map's view has been laid out. */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback) {
        val view = fragment.requireView()
        if (view.isLaidOut) {
            Handler(Looper.getMainLooper()).post { callback.onMapLoaded() }
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                callback.onMapLoaded()
            }
        })
    }

    fun getProjection() = Projection(camera, fragment.requireView().width, fragment.requireView().height)
}

/** Maps points onto the view as the camera stood when the projection was taken. */
class Projection internal constructor(private val camera: CameraUpdate, private val width: Int, private val height: Int) {
    /**
     * The pixel of [location]: the camera's bounds, less its padding on each side, are scaled by
     * one factor in both directions (so shapes keep their proportions) and centred in the view;
     * north is up.
     */
    fun toScreenLocation(location: LatLng): Point {
        val sw = camera.bounds.southwest
        val ne = camera.bounds.northeast
        val scale = listOf(
            (width - 2 * camera.padding) / (ne.longitude - sw.longitude),
            (height - 2 * camera.padding) / (ne.latitude - sw.latitude),
        ).filter { it.isFinite() }.minOrNull() ?: 0.0
        val x = width / 2.0 + (location.longitude - (sw.longitude + ne.longitude) / 2) * scale
        val y = height / 2.0 - (location.latitude - (sw.latitude + ne.latitude) / 2) * scale
        return Point(x.roundToInt(), y.roundToInt())
    }
}
