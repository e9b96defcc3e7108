/*
 * Wizard screen that sets its header in a font loaded from assets and whose call-to-action button
 * moves the wizard to its login view through WizardActivity.self.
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

@SuppressLint("NewApi")
public class WizardViewActivation extends LinearLayout  {
	
	public WizardActivity wizardActivity;
	
    public WizardViewActivation(Context context) {
        super(context);
    }

    public WizardViewActivation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WizardViewActivation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    protected void onFinishInflate() {
    	TextView lbl = (TextView) findViewById(R.id.wizard_activate_header);
    	try {
	    	// A failure to load the font asset is ignored, and the header keeps its default
	    	// typeface.
	    	lbl.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
    	} catch (Exception ex) {
    		// ignore
    	}
    	
    	((CTAButton) findViewById(R.id.wizardactivate_loginbutton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The switch goes through the static WizardActivity.self, not through the
				// wizardActivity field.
				WizardActivity.self.loadLoginView();
			}
		});
    	
    }
}
