package android.support.v7.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class ActionBar {

    /**
     * Layout params carrying a gravity, -1 unless a value is given or read from the
     * ActionBarLayout styleable.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = -1;

        public LayoutParams(int gravity) {
            // With only a gravity, the view wraps its content horizontally and fills its parent
            // vertically.
            this(WRAP_CONTENT, MATCH_PARENT, gravity);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(Context context, AttributeSet attributeSet) {
            // The superclass reads the width, height and margins from the same attribute set
            // before the gravity is read.
            super(context, attributeSet);
            // The TypedArray must be recycled after reading, as it is two lines below.
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ActionBarLayout);
            // Reads the layout_gravity attribute, with -1 when it is absent.
            this.gravity = obtainStyledAttributes.getInt(R.styleable.ActionBarLayout_android_layout_gravity, -1);
            obtainStyledAttributes.recycle();
        }
    }
}
