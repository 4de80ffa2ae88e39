package com.valritec.bodyweightconnect.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

// SKELETON - MapsActivity's view binding is written in its own issue.
public final class ActivityMapsBinding {
    public final ImageView imageView;
    private final View root;

    private ActivityMapsBinding(View root, ImageView imageView) {
        this.root = root;
        this.imageView = imageView;
    }

    public static ActivityMapsBinding inflate(LayoutInflater inflater) {
        ImageView imageView = new ImageView(inflater.getContext());
        return new ActivityMapsBinding(imageView, imageView);
    }

    public View getRoot() {
        return root;
    }
}
