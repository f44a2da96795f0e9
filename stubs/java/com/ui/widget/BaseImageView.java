package com.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image view base class of a widget library that can't be had: a plain
 * ImageView with the constructor that utils.SquareImageView calls.
 */
public class BaseImageView extends ImageView {
    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
