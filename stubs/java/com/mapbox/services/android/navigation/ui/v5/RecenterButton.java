package com.mapbox.services.android.navigation.ui.v5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Stand-in for the navigation UI SDK's RecenterButton: a plain button. */
public class RecenterButton extends Button {
    public RecenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
