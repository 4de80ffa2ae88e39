/*
 * Shows a route on a map, then exports it as an image. onCreate parses the route from a JSON array
 * of latitude/longitude objects in the "Paths" extra and requests the map fragment tagged "maps".
 * onMapReady, a second later, draws the route as a red polyline and fits the camera to it. The
 * export button redraws the route in screen pixels onto a transparent bitmap, previews it, saves
 * it as a PNG, returns the file path to the caller and finishes. Export relies on googleMap having
 * been assigned in onMapReady, because every point is projected through the map's current camera.
 */
package com.valritec.bodyweightconnect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valritec.bodyweightconnect.maps.ActivityMapsBinding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned only in onMapReady; until then toScreenPoint cannot project.
     */
    private GoogleMap googleMap;
    private ActivityMapsBinding binding;
    private SupportMapFragment mapFragment;
    /**
     * Filled once in onCreate; list order is the drawing order for both the polyline and the
     * exported bitmap.
     */
    private ArrayList<LatLng> routePoints;

    ProgressBar progressBar;
    Button export;


    /**
     * Pixel position relative to the map view for the current camera, so the result changes
     * whenever the camera moves.
     */
    private Point toScreenPoint(LatLng location) {
        return googleMap.getProjection().toScreenLocation(location);
    }

    private Bitmap renderRouteBitmap() {
        
        // Sized to the map fragment's view so projected pixel coordinates land where the route
        // appears on screen; untouched pixels stay transparent.
        Bitmap routeBitmap = Bitmap.createBitmap(mapFragment.getView().getWidth(), mapFragment.getView().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(routeBitmap);
        
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(this, R.color.lightGreen));
        // Wide stroke with round joins and caps so consecutive segments meet without gaps.
        paint.setStrokeWidth(25);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        LatLng currentPoint, nextPoint;

        // An empty route draws nothing, and the blank bitmap is still previewed and saved.
        for (int i = 0; i < routePoints.size(); i++) {

            currentPoint = new LatLng(routePoints.get(i).latitude, routePoints.get(i).longitude);
            // The last point pairs with the one before it, so every point starts a segment and the
            // final segment repeats the previous one reversed; a lone point pairs with itself.
            if (i == routePoints.size() - 1) {
                nextPoint = new LatLng(routePoints.get(Math.max(i - 1, 0)).latitude, routePoints.get(Math.max(i - 1, 0)).longitude);
            } else {
                nextPoint = new LatLng(routePoints.get(i + 1).latitude, routePoints.get(i + 1).longitude);
            }
            
            canvas.drawLine(toScreenPoint(currentPoint).x, toScreenPoint(currentPoint).y, toScreenPoint(nextPoint).x, toScreenPoint(nextPoint).y, paint);
        }

        // The preview is loaded before saving because saveBitmap may finish the activity.
        Glide.with(this).asBitmap().load(routeBitmap).centerCrop().into(binding.imageView);
        saveBitmap(routeBitmap);

        return routeBitmap;
    }

    /**
     * Builds <external storage>/Android/data/<package>/Files/MI_ddMMyyyy_HHmm.png, or returns null
     * when the folder cannot be created. Names resolve only to the minute, so two exports in the
     * same minute share a path and the later write replaces the earlier file.
     */
    private File createImageFile() {

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName() + "/Files");
        
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
        String imageFileName = "MI_" + timeStamp + ".png";

        return new File(mediaStorageDir.getPath() + File.separator + imageFileName);
    }

    /**
     * Only a successful write hides the progress bar, sets RESULT_OK with the path under "result"
     * and finishes. On failure the error is logged and the activity stays open with the progress
     * bar showing.
     */
    private void saveBitmap(Bitmap bitmap) {
        
        File pictureFile = createImageFile();

        if (pictureFile == null) {
            Log.d("TAG", "Error creating media file, check storage permissions: ");
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);

            // PNG is lossless, so Bitmap.compress ignores the quality value here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            progressBar.setVisibility(View.GONE);
            Intent returnIntent = new Intent(this,MainActivity.class);
            returnIntent.putExtra("result",pictureFile.getPath());
            setResult(Activity.RESULT_OK,returnIntent);
            Log.e("result** ",pictureFile.getPath());
            finish();

        } catch (FileNotFoundException e) {
            Log.d("TAG", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("TAG", "Error accessing file: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras bundle must be present; the route string is only parsed below.
        String routeJson=getIntent().getExtras().getString("Paths","");
        Log.i("MSG",routeJson);
        binding = ActivityMapsBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());


        routePoints = new ArrayList<>();

        // Each element must be an object with numeric "latitude" and "longitude". A failure stops
        // parsing at that element and keeps the points already added.
        try{
            JSONArray points=new JSONArray(routeJson);
            for(int i=0;i<points.length();i++)
            {
                JSONObject point = points.getJSONObject(i);
                Double latitude=point.getDouble("latitude");
                Double longitude=  point.getDouble("longitude");
                routePoints.add(new LatLng(latitude,longitude));

            }
        }
        catch (Exception e){}

        progressBar=findViewById(R.id.progressBar);
        export=findViewById(R.id.export);
        // Stays visible until the delayed task in onMapReady has drawn the polyline.
        progressBar.setVisibility(View.VISIBLE);

        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                renderRouteBitmap();
            }
        });
        // The layout must declare the map fragment with the tag "maps". getMapAsync calls
        // onMapReady later, on the main thread.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag("maps");
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        googleMap = gMap;
        
        // Runs one second later on the thread that received onMapReady.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(routePoints)
                        .width(5)
                        .color(Color.RED)
                        .geodesic(true);
                googleMap.addPolyline(polylineOptions);
                progressBar.setVisibility(View.GONE);

                // LatLngBounds.Builder.build() requires at least one included point.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The bounds cover every point of the route.
                for (LatLng point : routePoints) builder.include(point);
                // 10 pixels of padding keep the route off the map edges.
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);

                // If the map finishes loading after this point, the camera animates again to the
                // same bounds.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        googleMap.animateCamera(cameraUpdate);
                    }
                });
                
                gMap.moveCamera(cameraUpdate);

            }
        }, 1000);
    }
}
