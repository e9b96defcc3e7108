/*
 * A Button styled as a dropdown field. Once inflated, it keeps its layout text as a placeholder
 * and applies the dropdown background, gray 14sp left-aligned text and a right-hand arrow icon.
 * setDropdownValue shows a chosen value in black, and clear brings back the gray placeholder.
 */
package nl.brinemex.BestDealsBySodexo.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import nl.brinemex.BestDealsBySodexo.R;

public class DropdownButton extends Button {

    /**
     * Placeholder text, assigned only in onFinishInflate, so clear restores whatever text the
     * layout gave the button.
     */
    private String _defaultText;

    public DropdownButton(Context context) {
        super(context);
    }

    public DropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropdownButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        _defaultText = getText().toString();

        setBackgroundResource(R.drawable.selector_dropdown);

        setTextColor(Color.parseColor("#777777"));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setGravity(Gravity.LEFT);

        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_dropdown_arrows, 0);
    }

    /**
     * Black marks a real choice, as opposed to the gray placeholder.
     */
    public void setDropdownValue(String value){
        setTextColor(Color.BLACK);
        setText(value);
    }

    public void clear(){
        setTextColor(Color.parseColor("#777777"));
        setText(_defaultText);
    }
}
