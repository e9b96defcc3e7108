/*
 * Full-screen page that shows a title in its header and loads one URL in a WebView, both read from
 * the starting intent's extras under the TITLE and URL keys; the header button closes it.
 */
package nl.brinemex.BestDealsBySodexo;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

public class WebViewActivity extends DefaultActivity {
    /**
     * Extra keys a caller puts on the intent; onCreate reads both without a fallback value.
     */
    public static final String TITLE = "TITLE";
    public static final String URL = "URL";
    
    private WebView _webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Switch off automatic brightness and force full screen brightness
        try {
            if(android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // Refused on Android 6 and later without the user's WRITE_SETTINGS grant
                try { Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); } catch (SecurityException e) {}
            }

            android.view.WindowManager.LayoutParams layout = this.getWindow().getAttributes();
            layout.screenBrightness = 1F;
            this.getWindow().setAttributes(layout);
        } catch (Settings.SettingNotFoundException ex){
        }
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        
        _webView = (WebView)findViewById(R.id.webview);

        ((ImageButton)findViewById(R.id.header_hamburger)).setImageResource(R.drawable.img_header_close);
        ((TextView)findViewById(R.id.header_title)).setText(getIntent().getExtras().getString(TITLE));

        ((ImageButton)findViewById(R.id.header_hamburger)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The URL is loaded once, at creation.
        _webView.loadUrl(getIntent().getExtras().getString(URL));
        
    }
}
