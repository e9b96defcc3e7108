/*
 * A side-panel row wrapping an inflated button, where taps on the button are passed to a listener
 * stored on this view with the row itself as the source, so handlers can read its key.
 */
package nl.brinemex.BestDealsBySodexo.widgets.sidepanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import nl.brinemex.BestDealsBySodexo.R;

public class SidepanelItem extends LinearLayout implements View.OnClickListener {

  private Button _btn;
  private View.OnClickListener _onClickListener;
  private String _key;

  public SidepanelItem(Context context) {
    super(context);
  }

  public SidepanelItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @SuppressLint("NewApi")
  public SidepanelItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    // The button only exists once children are inflated, so setIconResource and setTitle must not
    // run before this.
    _btn = (Button) findViewById(R.id.sidepanel_item_button);
    _btn.setOnClickListener(this);
  }

  public void setIconResource(int resourceID) {
    // Sets the drawable as the left compound image, sized to its intrinsic bounds.
    _btn.setCompoundDrawablesWithIntrinsicBounds(this.getContext().getResources().getDrawable(resourceID), null, null,
        null);
  }

  public void setTitle(String title) {
    _btn.setText(title);
  }

  public void setKey(String key) {
    _key = key;
  }

  public String getKey() {
    return _key;
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    _onClickListener = listener;
  }

  @Override
  public void onClick(View v) {
    if (_onClickListener != null) {
      _onClickListener.onClick(this);
    }
  }
}
