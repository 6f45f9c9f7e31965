/*
 * Builds layer properties under their style names; each factory returns a plain PropertyValue,
 * where SDK 9 returns LayoutPropertyValue or PaintPropertyValue, and only the properties listed
 * here exist.
 */
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/** Stand-in for Mapbox Maps SDK 9's PropertyFactory: the layer properties the app sets. */
public class PropertyFactory {

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconImage(Expression value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Float[]> iconOffset(Float[] value) {
        return new PropertyValue<>("icon-offset", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) {
        return new PropertyValue<>("line-dasharray", value);
    }

    public static PropertyValue<String> lineColor(int color) {
        return new PropertyValue<>("line-color", "rgba(" + Color.red(color) + ", " + Color.green(color) + ", "
                + Color.blue(color) + ", " + Color.alpha(color) / 255f + ")");
    }

    public static PropertyValue<Expression> lineColor(Expression value) {
        return new PropertyValue<>("line-color", value);
    }
}
