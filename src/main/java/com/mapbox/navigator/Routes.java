/*
 * Value type pairing a routes response text and a request text with a chosen route index and leg
 * index. All four fields are final and set once in the constructor without checks, so nulls and
 * negative indexes are stored as given. equals, hashCode and toString each cover all four fields.
 */
package com.mapbox.navigator;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

public class Routes implements Serializable {
    private final String routesResponse;
    private final int routeIndex;
    private final int legIndex;
    private final String routesRequest;

    public Routes(
        String routesResponse,
        int routeIndex,
        int legIndex,
        String routesRequest) {
        this.routesResponse = routesResponse;
        this.routeIndex = routeIndex;
        this.legIndex = legIndex;
        this.routesRequest = routesRequest;
    }

    public String getRoutesResponse() {
        return routesResponse;
    }

    public int getRouteIndex() {
        return routeIndex;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public String getRoutesRequest() {
        return routesRequest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // Routes.
        if (o == null || getClass() != o.getClass()) return false;
        Routes routes = (Routes) o;
        // Strings compare by content, so two instances built from equal texts with route 0 and leg
        // 1 are equal even when their String objects differ.
        if (!Objects.equals(routesResponse, routes.routesResponse)) return false;
        if (routeIndex != routes.routeIndex) return false;
        if (legIndex != routes.legIndex) return false;
        if (!Objects.equals(routesRequest, routes.routesRequest)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(routesResponse, routeIndex, legIndex, routesRequest);
    }

    @Override
    public String toString() {
        // Each field goes through RecordUtils.fieldToString inside a bracketed list of name: value
        // pairs.
        return "[routesResponse: " + RecordUtils.fieldToString(routesResponse)
            + ", routeIndex: " + RecordUtils.fieldToString(routeIndex)
            + ", legIndex: " + RecordUtils.fieldToString(legIndex)
            + ", routesRequest: " + RecordUtils.fieldToString(routesRequest) + "]";
    }
}
