/*
 * An EditText that, after inflation, sets black 14sp text and picks one of two background shapes.
 * The choice comes from an integer attribute in the EditTextStyle styleable, read from the layout
 * attributes kept by the constructors.
 */
package nl.brinemex.BestDealsBySodexo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import nl.brinemex.BestDealsBySodexo.R;

public class InputField extends EditText {

    /**
     * Kept by the two attribute-taking constructors so onFinishInflate can read the custom style;
     * the context-only constructor leaves it null, which yields the default background.
     */
    private AttributeSet _attrs;

    public InputField(Context context) {
        super(context);
    }

    public InputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        _attrs = attrs;
    }

    public InputField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _attrs = attrs;
    }

    @Override
    protected void onFinishInflate() {
        setTextColor(Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        int type = 0;
        if (_attrs != null) {
             TypedArray array = getContext().obtainStyledAttributes(_attrs, R.styleable.EditTextStyle);
             // Index 0 is the first attribute of the EditTextStyle styleable; 0 is returned when
             // the layout does not set it.
             type = array.getInt(0, 0);
            // The framework pools TypedArray instances, so each must be recycled once read.
            array.recycle();
        }

        // Value 1 selects the alternate shape; 0 and any other value fall back to the standard
        // shape.
        switch (type) {
            case 1:
                setBackgroundResource(R.drawable.shape_edittext2);
                break;
            case 0:
            default:
                setBackgroundResource(R.drawable.shape_edittext);
                break;
        }
    }
}
