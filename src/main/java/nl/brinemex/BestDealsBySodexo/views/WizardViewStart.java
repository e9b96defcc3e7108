/*
 * Start screen of the wizard: after inflation it sets the header font and wires the main button to
 * switch the wizard to the login view.
 */
package nl.brinemex.BestDealsBySodexo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.WizardActivity;
import nl.brinemex.BestDealsBySodexo.widgets.CTAButton;

/**
 * Wizardview for startscreen.
 */
@SuppressLint("NewApi") public class WizardViewStart extends LinearLayout {
	public WizardViewStart(Context context) {
		super(context);
	}
	
	public WizardViewStart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WizardViewStart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The header and button exist only once inflation finishes, so they are looked up here; the
	 * font asset is loaded anew on each inflation.
	 */
	@Override
	protected void onFinishInflate() {
		TextView lbl = (TextView) this.findViewById(R.id.wizard_start_header);
		lbl.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
		
		CTAButton loginButton = (CTAButton) this.findViewById(R.id.wizardstart_button);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				WizardActivity.self.loadLoginView();
			}
		});
	}
}
