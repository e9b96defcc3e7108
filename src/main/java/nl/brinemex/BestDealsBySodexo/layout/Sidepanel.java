/*
 * Side menu that builds its five items in code after inflation and handles taps by each item's
 * string key. Account and settings start their activities. Help and about send an analytics view
 * and open WebViewActivity with a title and a page URL chosen by language. Logout asks for
 * confirmation and checks the network first. It then unregisters the device on the server, logs
 * the customer out and on success hands over to MainActivity.logout. Every activity and dialog is
 * started through MainActivity.self.
 */
package nl.brinemex.BestDealsBySodexo.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.interfaces.customer.OnWebserviceCustomerLoginListener;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.google.analytics.tracking.android.EasyTracker;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.MyAccountActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.SettingsActivity;
import nl.brinemex.BestDealsBySodexo.WebViewActivity;
import nl.brinemex.BestDealsBySodexo.widgets.sidepanel.SidepanelItem;

public class Sidepanel extends FrameLayout implements View.OnClickListener {

    public Sidepanel(Context context) {
        super(context);

    }

    public Sidepanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Sidepanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }




    /************************************************* EVENTS ***********************************************/
    protected void onFinishInflate() {
        // Items go into this container in the order account, settings, help, about, logout.
        LinearLayout ll = (LinearLayout)findViewById(R.id.sidepanel_items);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Account
        SidepanelItem item = (SidepanelItem)inflater.inflate(R.layout.view_sidepanel_item, null);
        // Inflated with a null parent, so layout attributes on the item's root are not applied,
        // and addView gives it default layout params.
        item.setIconResource(R.drawable.img_sidepanel_icon_account);
        // The key is the only thing onClick dispatches on and must match the strings compared
        // there.
        item.setKey("account");
        item.setOnClickListener(this);
        item.setTitle(getContext().getResources().getString(R.string.my_account));

        ll.addView(item);

        // Settings
        item = (SidepanelItem)inflater.inflate(R.layout.view_sidepanel_item, null);
        item.setIconResource(R.drawable.img_sidepanel_icon_settings);
        item.setOnClickListener(this);
        item.setKey("settings");
        item.setTitle(getContext().getResources().getString(R.string.settings));
        ll.addView(item);

        // Help
        item = (SidepanelItem)inflater.inflate(R.layout.view_sidepanel_item, null);
        item.setIconResource(R.drawable.img_sidepanel_icon_help);
        item.setKey("help");
        item.setOnClickListener(this);
        item.setTitle(getContext().getResources().getString(R.string.help));
        ll.addView(item);

        // About
        item = (SidepanelItem)inflater.inflate(R.layout.view_sidepanel_item, null);
        item.setKey("about");
        item.setIconResource(R.drawable.img_sidepanel_icon_about);
        item.setOnClickListener(this);
        item.setTitle(getContext().getResources().getString(R.string.about_this_app));
        ll.addView(item);

        item = (SidepanelItem)inflater.inflate(R.layout.view_sidepanel_item, null);
        item.setKey("logout");
        item.setIconResource(R.drawable.img_sidepanel_icon_logout);
        item.setOnClickListener(this);
        item.setTitle(getContext().getResources().getString(R.string.logout));
        ll.addView(item);
    }

    public void onClick(View v) {
        // The cast holds because this listener is set only on the SidepanelItems added in
        // onFinishInflate.
        final SidepanelItem item = (SidepanelItem)v;

        // A key matching none of the branches does nothing.
        if(item.getKey().equals("account")) {
            // my account

            Intent intent = new Intent(MainActivity.self, MyAccountActivity.class);
            MainActivity.self.startActivity(intent);

        } else if(item.getKey().equals("help")) {
            // FAQ

            Intent intent = new Intent(MainActivity.self, WebViewActivity.class);
            intent.putExtra("TITLE", getContext().getString(R.string.help));

            // The analytics view is sent before the page opens.
            EasyTracker.getTracker().sendView("/help/");

            // Only the exact language string "nl-NL" gets the Dutch page; any other value gets
            // English.
            if(BOXService.getInstance().getLanguage().equals("nl-NL"))
                intent.putExtra("URL", "http://app-content.example/app/nl/faq.html");
            else
                intent.putExtra("URL", "http://app-content.example/app/en/faq.html");

            MainActivity.self.startActivity(intent);

        } else if(item.getKey().equals("about")) {
            // Over de app

            EasyTracker.getTracker().sendView("/about/");

            Intent intent = new Intent(MainActivity.self, WebViewActivity.class);
            intent.putExtra("TITLE", getContext().getString(R.string.about_this_app));

            // Same language rule as the help page.
            if(BOXService.getInstance().getLanguage().equals("nl-NL"))
                intent.putExtra("URL", "http://app-content.example/app/nl/about.html");
            else
                intent.putExtra("URL", "http://app-content.example/app/en/about.html");

            MainActivity.self.startActivity(intent);

        } else if(item.getKey().equals("settings")) {
            // Instellingen

            Intent intent = new Intent(MainActivity.self, SettingsActivity.class);
            MainActivity.self.startActivity(intent);

        } else if(item.getKey().equals("logout")) {
            // Uitloggen

            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.self);
            b.setTitle(R.string.logout);
            b.setMessage(R.string.are_you_sure);
            // A null listener means cancel only closes the dialog.
            b.setNegativeButton(android.R.string.cancel, null);
            b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Without a network connection only an error dialog appears and nothing is
                    // unregistered or logged out.
                    if(!BOXService.getInstance().getHasNetworkConnection()) {
                        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.self);
                        b.setTitle(R.string.error);
                        b.setMessage(R.string.error_nonetwork);
                        b.setPositiveButton(android.R.string.ok, null);

                        b.create().show();
                    } else {
                        // The loading dialog is hidden on the logout error path below; on success
                        // the flow goes on in MainActivity.logout.
                        MainActivity.self.showLoadingDialog(R.string.loading);

                        // Order matters: the device registration is removed while the customer is
                        // still logged in, and logout starts only inside that response callback.
                        BOXService.getInstance().requestUnregisterDeviceRegistration(new OnWebserviceResponseListener() {
                            public void onWebserviceResponse(BOXResponse responseObject) {
                                BOXService.getInstance().logoutCustomer(new OnWebserviceCustomerLoginListener() {
                                    // On failure the error is only logged and the loading dialog
                                    // hidden, so the user stays logged in.
                                    public void onWebServiceError(WebserviceException exception) {
                                        Log.e("bestdeals", "Log out: " + exception.toString());
                                        MainActivity.self.hideLoadingDialog();
                                    }

                                    // Left empty: a logout request reports no login.
                                    public void onWebserviceCustomerLoggedIn(BOXCustomer customer) {

                                    }

                                    // Sends the /logout/ view, then hands over to
                                    // MainActivity.logout.
                                    public void onWebserviceCustomerLoggedOut() {
                                        EasyTracker.getTracker().sendView("/logout/");
                                        MainActivity.self.logout();
                                    }
                                });
                            }
                        });
                    }

                }
            });
            b.create().show();
        }

    }

}
