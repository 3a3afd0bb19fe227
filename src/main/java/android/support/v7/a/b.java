package android.support.v7.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Layout params carrying one extra int, -1 unless a value is given or read from the
 * ActionBarLayout styleable.
 */
public class b extends ViewGroup.MarginLayoutParams {
    public int a = -1;

    /**
     * Width -2 is WRAP_CONTENT and height -1 is MATCH_PARENT.
     */
    public b(int value) {
        // WRAP_CONTENT width, MATCH_PARENT height
        this(-2, -1, value);
    }

    public b(int width, int height, int value) {
        super(width, height);
        this.a = value;
    }

    public b(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The TypedArray must be recycled after reading, as it is two lines below.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ActionBarLayout);
        // Reads index 0 of the styleable, with -1 when the attribute is absent.
        this.a = obtainStyledAttributes.getInt(0, -1);
        obtainStyledAttributes.recycle();
    }
}
