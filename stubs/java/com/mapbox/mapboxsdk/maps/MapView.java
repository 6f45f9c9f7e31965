/*
 * Only single taps, moves and pinch zooms reach the camera; the double-tap and fling the SDK
 * handles do nothing here, and rotate and tilt options go unread.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Mapbox Maps SDK 9's MapView (its renderer runs on Android devices only): draws
 * nothing; hands over its MapboxMap; turns touches, through Mapbox's real gesture detectors, into
 * clicks, moves and zooms of the camera.
 */
public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);
    private final List<OnCameraDidChangeListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final AndroidGesturesManager gestures;

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        gestures = new AndroidGesturesManager(context);
        gestures.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                LatLng point = map.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY()));
                for (MapboxMap.OnMapClickListener listener : map.clickListeners) {
                    if (listener.onMapClick(point)) break;
                }
                return true;
            }
        });
        if (options.scroll) gestures.setMoveGestureListener(new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                for (MapboxMap.OnMoveListener listener : map.moveListeners) listener.onMoveBegin(detector);
                return true;
            }

            @Override
            public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                PointF center = new PointF(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                map.setCamera(new CameraPosition(map.getProjection().fromScreenLocation(center), map.getCameraPosition().zoom));
                for (MapboxMap.OnMoveListener listener : map.moveListeners) listener.onMove(detector);
                onCameraDidChange(false);
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                for (MapboxMap.OnMoveListener listener : map.moveListeners) listener.onMoveEnd(detector);
            }
        });
        if (options.zoom) gestures.setStandardScaleGestureListener(new StandardScaleGestureDetector.StandardOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(StandardScaleGestureDetector detector) {
                for (MapboxMap.OnScaleListener listener : map.scaleListeners) listener.onScaleBegin(detector);
                return true;
            }

            @Override
            public boolean onScale(StandardScaleGestureDetector detector) {
                CameraPosition camera = map.getCameraPosition();
                // Zooms about the camera target, not about the pinch's focal point as the SDK
                // does.
                map.setCamera(new CameraPosition(camera.target, camera.zoom + Math.log(detector.getScaleFactor()) / Math.log(2)));
                for (MapboxMap.OnScaleListener listener : map.scaleListeners) listener.onScale(detector);
                onCameraDidChange(false);
                return true;
            }

            @Override
            public void onScaleEnd(StandardScaleGestureDetector detector, float velocityX, float velocityY) {
                for (MapboxMap.OnScaleListener listener : map.scaleListeners) listener.onScaleEnd(detector);
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraListeners.add(listener);
    }

    void onCameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener listener : cameraListeners) listener.onCameraDidChange(animated);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    // No renderer to drive: the lifecycle calls have nothing to do.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
