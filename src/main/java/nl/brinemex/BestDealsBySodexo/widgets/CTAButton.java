/*
 * A Button subclass with the three standard view constructors, so layouts can declare it and style
 * it; it adds no behavior of its own.
 */
package nl.brinemex.BestDealsBySodexo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's call-to-action button.
 */
public class CTAButton extends Button {

    public CTAButton(Context context) {
        super(context);
    }

    public CTAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTAButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
