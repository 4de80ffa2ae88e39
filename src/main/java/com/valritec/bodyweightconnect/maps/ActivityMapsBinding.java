package com.valritec.bodyweightconnect.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.valritec.bodyweightconnect.R;

/**
 * MapsActivity's view binding over the activity_maps layout, written by hand as no binding
 * compiler runs here. Inflating it also creates the layout's map fragment (tag "maps").
 */
public final class ActivityMapsBinding {
    private final View rootView;
    /** Shows the exported route picture. */
    public final ImageView imageView;

    private ActivityMapsBinding(View rootView, ImageView imageView) {
        this.rootView = rootView;
        this.imageView = imageView;
    }

    public static ActivityMapsBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_maps, null, false);
        return new ActivityMapsBinding(root, root.findViewById(R.id.imageView));
    }

    public View getRoot() {
        return rootView;
    }
}
