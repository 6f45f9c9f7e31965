/*
 * A mutable holder for a rectangle's position and size, as floats.
 */
package com.gardavio.plugins.mapboxnav;

public class HtmlRect {
    public float height;
    public float left;
    public float top;
    public float width;
}
