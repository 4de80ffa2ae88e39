// Stand-in for Google Maps' CameraUpdate and CameraUpdateFactory: an update that makes the map
// show the given bounds with a padding in pixels on each side.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLngBounds

/** Where the camera should look: [bounds] inside the view less [padding] pixels on each side. */
class CameraUpdate internal constructor(internal val bounds: LatLngBounds, internal val padding: Int)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds, padding)
}
