/*
 * Value type for one route, holding a response UUID, an index, the response text and a
 * RouterOrigin, with equality, hashing and text form derived from all four. The constructor stores
 * each argument as given, and the final fields are never reassigned after it.
 */
package com.mapbox.navigator;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

public class RouteObject implements Serializable {
    private final String responseUuid;
    private final int index;
    private final String response;
    private final RouterOrigin routerOrigin;

    public RouteObject(
        String responseUuid,
        int index,
        String response,
        RouterOrigin routerOrigin) {
        this.responseUuid = responseUuid;
        this.index = index;
        this.response = response;
        this.routerOrigin = routerOrigin;
    }

    public String getResponseUuid() {
        return responseUuid;
    }

    public int getIndex() {
        return index;
    }

    public String getResponse() {
        return response;
    }

    public RouterOrigin getRouterOrigin() {
        return routerOrigin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // RouteObject.
        if (o == null || getClass() != o.getClass()) return false;
        RouteObject object = (RouteObject) o;
        // With Objects.equals, a null field matches only another null, while index compares by
        // value.
        if (!Objects.equals(responseUuid, object.responseUuid)) return false;
        if (index != object.index) return false;
        if (!Objects.equals(response, object.response)) return false;
        if (!Objects.equals(routerOrigin, object.routerOrigin)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects share a hash.
        return Objects.hash(responseUuid, index, response, routerOrigin);
    }

    @Override
    public String toString() {
        // Each field goes through RecordUtils.fieldToString inside a bracketed list of name: value
        // pairs.
        return "[responseUuid: " + RecordUtils.fieldToString(responseUuid)
            + ", index: " + RecordUtils.fieldToString(index)
            + ", response: " + RecordUtils.fieldToString(response)
            + ", routerOrigin: " + RecordUtils.fieldToString(routerOrigin) + "]";
    }
}
