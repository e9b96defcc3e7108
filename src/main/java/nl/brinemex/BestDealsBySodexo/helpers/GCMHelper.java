/*
 * Lazily created singleton that registers and unregisters the device with Google Cloud Messaging
 * on background threads and keeps the registration id in default shared preferences under one key.
 * init must give it a Context before register or unregister runs. register also casts that context
 * to Activity so it can hand its result to the listener on the UI thread. Reading and removing the
 * stored id go through MainActivity.self's default preferences, while register writes through
 * _context's. Being registered means only that an id is stored.
 */
package nl.brinemex.BestDealsBySodexo.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import nl.brinemex.BestDealsBySodexo.MainActivity;

public class GCMHelper {

    /******************************************** CONSTANTS *******************************************/
    private static final String PREF_KEY = "c2dm_registration_id";

    /********************************************* FIELDS *********************************************/
    private static GCMHelper _instance;
    private Context _context;

    /****************************************** CONSTRUCTOR *******************************************/
    private GCMHelper() {

    }

    /**
     * Returns this so calls can chain as getInstance().init(context); each call replaces the
     * previously stored context.
     */
    public GCMHelper init(Context context) {
        _context = context;

        return this;
    }

    /******************************************** GETTER **********************************************/
    public static GCMHelper getInstance() {
        if(_instance == null) {
            _instance = new GCMHelper();
        }

        return _instance;
    }

    public Context getContext() {
        return _context;
    }

    public boolean getIsRegistered() {
        // True as soon as register has stored an id, and false again once unregister has removed
        // it.
        return getRegistrationID() != null;
    }

    public void unregister() {
        Log.w("bestdeals", "$$$$ GCMHelper: unregister");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.self);
        // The stored id is removed synchronously before the network call starts, so
        // getIsRegistered turns false at once, whatever the background unregister later does.
        prefs.edit().remove(PREF_KEY).commit();

        new Thread() {
            public void run() {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);

                try {
                    // A failed unregister is swallowed; nothing is logged or retried.
                    gcm.unregister();
                } catch(IOException e) { }
            }
        }.start();
    }

    public String getRegistrationID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.self);
        return prefs.getString(PREF_KEY, null);
    }

    public void register(final OnGCMHelperListener listener) {
        Log.w("bestdeals", "$$$$ GCMHelper: register");

        new Thread() {
            @Override
            public void run() {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);

                Exception error = null;
                String regid = null;

                try {
                    // Blocking network call, which is why the whole registration runs on its own
                    // thread.
                    regid = gcm.register(AppHelper.GOOGLE_SERVICES_PROJECT_ID);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
                    // Only reached when register returned without throwing, so a failed attempt
                    // never overwrites an existing stored id.
                    prefs.edit().putString(PREF_KEY, regid).commit();

                } catch(IOException e) {
                    error = e;
                }

                if(error != null) {
                    Log.e("bestdeals", "GCMHelper register error: " + error);
                } else {
                    Log.i("bestdeals", "GCMHelper register successful: " + regid);
                }

                // The listener is called on the UI thread with null on success or the IOException
                // on failure; delivery needs _context to be an Activity.
                if(listener != null) {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final Exception returnValue = error;

                    ((Activity)_context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGCMHelperRegistered(returnValue);
                        }
                    });

                }
            }
        }.start();
    }

    /********************************************* INTERFACES *****************************************/
    public interface OnGCMHelperListener {
        public void onGCMHelperRegistered(Exception e);
    }
}
