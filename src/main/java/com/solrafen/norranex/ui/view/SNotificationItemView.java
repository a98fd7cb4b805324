/*
 * Scrollable card showing one deal notification: text with its links made clickable, an optional
 * logo and an optional button that opens the deal URL. The constructor inflates
 * notification_item_layout into this view, so the context must be an Activity, and styles the text
 * with the app typeface and theme foreground colour. setValue fills the parts from the deal; the
 * button opens the URL with ACTION_VIEW, adding an http scheme when none is given, or shows an
 * error toast when it cannot be parsed. Its control id is fixed and it takes no listener.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SDealValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SNotificationItemView extends ScrollView implements SView<SDealValue> {
    private SDealValue deal;
    private TextView txtText;
    private ImageView imgLogo;
    private Button btnUrl;

    public SNotificationItemView(Context context) {
        super(context);

        NorranexApplication.getConfig().getControlById("notification-item");
        Typeface typeface = StylingUtils.getAppTypeFace();
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.notification_item_layout, this, true);
        NorranexApplication.getConfig();

        //TextView
        txtText = findViewById(R.id.txt_notification_text);
        txtText.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
        txtText.setLinksClickable(true);
        txtText.setTypeface(typeface);

        //ImageView
        imgLogo = findViewById(R.id.img_notification_details);
        imgLogo.setAdjustViewBounds(true);

        //Button
        btnUrl = findViewById(R.id.txt_notification_url);
        btnUrl.setTypeface(typeface);
    }

    private Uri tryToParseUrl(String url) {
        // Returns null for blank input or when parsing throws; text with no scheme is rebuilt from
        // its parsed path with http as the scheme.
        Uri uri = null;
        if (StringUtils.isNotBlank(url)) {
            try {
                uri = Uri.parse(url);
                if (uri.getScheme() == null) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.path(uri.getPath());
                    builder.scheme("http");
                    uri = builder.build();
                }
            } catch (Exception e) {
                Timber.e("Invalid URL: " + url);
            }
        } else {
            Timber.w("Blank URL!");
        }

        return uri;
    }

    @Override
    public String getControlId() {
        // Fixed id; setControlId ignores its argument.
        return "notification-item";
    }

    @Override
    public void setControlId(String controlId) {
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public SDealValue getValue() {
        return deal;
    }

    @Override
    public void setValue(SDealValue sValue) {
        deal = sValue;
        // sValue must not be null.
        txtText.setText(sValue.getNotificationText());
        // Linkify.ALL makes web, email, phone and map addresses in the text clickable.
        Linkify.addLinks(txtText, Linkify.ALL);
        String logoUrl = deal.getNotificationImage();
        if (StringUtils.isNotBlank(logoUrl)) {
            GlideApp.with(getContext()).load(logoUrl).fitCenter().into(imgLogo);
        } else {
            // Without a logo URL the image view is removed from the layout.
            imgLogo.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(deal.getNotificationURL())) {
            // The caption is the localised label plus the URL; above 40 characters it is cut to 37
            // plus three dots, so a 50-character caption shows as 40.
            String caption = Utils.getLocalString("offersLinkText") + " " + deal.getNotificationURL();
            if (caption.length() > 40) {
                caption = caption.substring(0, 37) + "...";
            }
            btnUrl.setText(caption);

            btnUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read from the deal at click time, so a later setValue changes
                    // where the button goes.
                    Uri uri = tryToParseUrl(deal.getNotificationURL());
                    if (null != uri) {


                        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
                        getContext().startActivity(browserIntent);
                    } else {
                        Toast.makeText(v.getContext(), Utils.getLocalString("Error", "Error"), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The button is made visible only when the deal has a URL.
            btnUrl.setVisibility(View.VISIBLE);
        }
    }
}
