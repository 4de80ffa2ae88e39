// SKELETON - to be replaced by the Google Maps stand-in.
package com.google.android.gms.maps.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        fun include(point: LatLng): Builder = this
        fun build(): LatLngBounds = LatLngBounds(LatLng(0.0, 0.0), LatLng(0.0, 0.0))
    }
}

class PolylineOptions {
    fun addAll(points: Iterable<LatLng>) = this
    fun width(width: Float) = this
    fun color(color: Int) = this
    fun geodesic(geodesic: Boolean) = this
}
