/*
 * Shows a help page in a full-screen, untitled dialog that holds a WebView. The page address comes
 * from setHelpPath, which must be called before the posted load runs, because helpPath is read
 * only at that moment.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.DialogFragment;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norranex.work_order_invoice.R;

public class HelpView extends DialogFragment {
    private WebView webView;
    private String helpPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pdf_form_help_dialog, container, false);
        webView = (WebView) rootView.findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);

        // File-scheme pages may read other file URLs but not content from any origin; these
        // settings exist only from API 16, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Remote WebView inspection is turned on only for debuggable builds on API 19 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The load is posted, so it runs after this method returns and reads helpPath at that
        // time.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(Uri.parse(helpPath).toString());

            }
        });

        // Requested before the view is returned, since a window feature must be set before the
        // dialog's content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to the full display size; this is done on resume, when the
        // dialog's window exists.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setLayout(width, height);
    }

    public void setHelpPath(String path) {
        helpPath = path;
    }


}
