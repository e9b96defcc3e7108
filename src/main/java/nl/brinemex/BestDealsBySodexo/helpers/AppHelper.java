/*
 * Static helpers that share one application Context, which init must set before getScreenSize
 * runs; otherwise the window manager lookup dereferences a null context. Besides the screen size
 * of the default display, the class gives the default locale and formats an integer cent amount as
 * a euro price string with a comma as decimal separator.
 */
package nl.brinemex.BestDealsBySodexo.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public class AppHelper {

    private static Context _context;

    public static final String GOOGLE_SERVICES_PROJECT_ID = "YOUR_GCM_SENDER_ID";

    public static void init(Context context) {
        _context = context;
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize() {
        Point ret = new Point();

        WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // getSize(Point) exists only from API 13, so older devices fall back to the deprecated
        // getWidth and getHeight, which give the same pixel size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(ret);
        } else {
            ret.x = display.getWidth();
            ret.y = display.getHeight();
        }

        return ret;
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static String getPrice(int priceInCents) {
        // Example: 1205 gives euros 12 and cents 5, shown as "€ 12,05".
        int euros = priceInCents / 100;
        int cents = priceInCents - (euros * 100);

        // Cents below 10 get a leading zero, so 1205 shows "05" and not "5".
        return "\u20ac " + euros + "," + ((cents < 10) ? "0" : "") + cents;

    }

}
