/*
 * Styles a TextView as a white, centered navigation button and makes its icon and text exclusive.
 * setIcon clears the text and places the drawable above it, while setText clears all drawables.
 */
package cn.fenrizo.tonganfangdong.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A navigation bar button that shows either an icon or a text.
 */
public class BKNavRightButton extends TextView {

    public BKNavRightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setTextSize(16);
        // The padding is in pixels, not dp, while the text size of 16 is in sp.
        setPadding(20, 0, 20, 0);
    }

    public void setIcon(int resId) {
        setIcon(ContextCompat.getDrawable(getContext(), resId));
    }

    public void setIcon(Drawable icon) {
        super.setText("");
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    public void setText(String text) {
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        super.setText(text);
    }
}
