/*
 * Image view that keeps itself square: after the normal measure pass it sets the height to the
 * measured width, so the width alone decides the size.
 */
package utils;

import android.content.Context;
import android.util.AttributeSet;

import com.ui.widget.BaseImageView;

public class SquareImageView extends BaseImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
