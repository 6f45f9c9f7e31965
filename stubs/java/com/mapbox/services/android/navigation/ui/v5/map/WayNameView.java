package com.mapbox.services.android.navigation.ui.v5.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stand-in for the navigation UI SDK's WayNameView: a plain text view. */
public class WayNameView extends TextView {
    public WayNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
