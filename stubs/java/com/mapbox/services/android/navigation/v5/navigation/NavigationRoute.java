package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.DirectionsWaypoint;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stand-in for the navigation SDK's NavigationRoute: the Directions API can't be reached from here,
 * so the route is worked out locally, a straight line from origin to destination driven at
 * {@link #SPEED_MPS}, and answered through the Retrofit callback on the main looper.
 */
public final class NavigationRoute {
    static final double SPEED_MPS = 50 / 3.6;
    private final Point origin;
    private final Point destination;
    private final List<String> names;
    private final String accessToken;

    private NavigationRoute(Builder builder) {
        origin = builder.origin;
        destination = builder.destination;
        names = builder.names;
        accessToken = builder.accessToken;
    }

    /**
     * The context is ignored here, though the SDK's builder takes it.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        new RouteCall().enqueue(callback);
    }

    DirectionsResponse route() {
        double distance = TurfMeasurement.distance(origin, destination, TurfConstants.UNIT_METERS);
        // The route is one straight two-point line with no legs or steps, timed at a fixed 50 km/h
        // (about 13.9 m/s, so 1000 m takes 72 s), where the Directions API returns a road route.
        DirectionsRoute route = DirectionsRoute.builder()
                .geometry(PolylineUtils.encode(Arrays.asList(origin, destination), 6))
                .distance(distance)
                .duration(distance / SPEED_MPS)
                .build();
        List<DirectionsWaypoint> waypoints = new ArrayList<>();
        Point[] points = {origin, destination};
        for (int i = 0; i < points.length; i++) {
            waypoints.add(DirectionsWaypoint.builder().name(i < names.size() ? names.get(i) : "")
                    .rawLocation(new double[]{points[i].longitude(), points[i].latitude()}).build());
        }
        return DirectionsResponse.builder().code("Ok").routes(Arrays.asList(route)).waypoints(waypoints).build();
    }

    private final class RouteCall implements Call<DirectionsResponse> {
        private boolean executed;
        private boolean canceled;

        @Override
        public Response<DirectionsResponse> execute() throws IOException {
            // Here execute and enqueue run again on a call that has already run, whereas Retrofit
            // throws IllegalStateException.
            executed = true;
            return Response.success(route());
        }

        @Override
        public void enqueue(Callback<DirectionsResponse> callback) {
            executed = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A call canceled before this runs never calls back, whereas Retrofit reports it
                // through onFailure with an IOException.
                if (canceled) return;
                try {
                    callback.onResponse(this, Response.success(route()));
                } catch (RuntimeException e) {
                    callback.onFailure(this, e);
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<DirectionsResponse> clone() {
            return new RouteCall();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.mapbox.com/directions/v5/mapbox/driving/"
                    + origin.longitude() + "," + origin.latitude() + ";" + destination.longitude() + ","
                    + destination.latitude() + "?access_token=" + accessToken).build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }

    public static final class Builder {
        private Point origin;
        private Point destination;
        private final List<String> names = new ArrayList<>();
        private String accessToken;

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public Builder addWaypointNames(String... waypointNames) {
            names.addAll(Arrays.asList(waypointNames));
            return this;
        }

        public NavigationRoute build() {
            return new NavigationRoute(this);
        }
    }
}
