/*
 * Displays one RSS item as a title, a publication date and an HTML description whose embedded
 * images are loaded with Glide, using a layered placeholder until each image arrives. setValue
 * stores a copy keyed to this view's control id and fills the text views only when that copy is
 * not empty. createView builds the view and assigns the control id, which setValue needs before
 * cloning.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.GlideRequests;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.rssfeeds.RssItem;
import com.solrafen.norranex.ui.adapters.RSSArrayAdapter;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SRSSItemValue;

public class SRSSItemView extends FrameLayout implements SView<SRSSItemValue> {

    private SRSSItemValue value;
    private String controlId;
    TextView tvTitle;
    TextView tvPubDate;
    TextView tvDescription;
    /**
     * The drawable resource must be a layer list, because the cast fails for any other drawable
     * type.
     */
    private LayerDrawable imgPlaceholder;
    private final GlideRequests requests;

    public SRSSItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.rss_item_layout, this, true);

        Typeface tf = StylingUtils.getAppTypeFace();
        int foregroundColor = NorranexApplication.getAppTheme().getForegroundColor();
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setTypeface(tf);
        tvTitle.setTextColor(foregroundColor);
        tvPubDate = findViewById(R.id.tv_pub_date);
        tvPubDate.setTypeface(tf);
        tvPubDate.setTextColor(foregroundColor);
        tvDescription = findViewById(R.id.tv_description);
        tvDescription.setTypeface(tf);
        tvDescription.setTextColor(foregroundColor);

        // Glide requests are tied to this context, and the image getter uses them to load
        // description images into tvDescription.
        requests = GlideApp.with(context);
        imgPlaceholder = (LayerDrawable) context.getResources().getDrawable(R.drawable.img_rss_placeholder);
    }

    public static SRSSItemView createView(Context context, Control control) {
        SRSSItemView view = new SRSSItemView(context);
        view.setControlId(control.getControlId());
        return view;
    }

    @Override
    public SRSSItemValue getValue() {
        return value;
    }

    @Override
    public void setValue(SRSSItemValue value) {
        this.value = value.clone(getControlId());
        // An empty value is still stored, but the text views keep whatever they showed before.
        if (!this.value.isEmpty()) {
            updateView();
        }
    }

    private void updateView() {
        // This reads the stored copy, not the argument that setValue received.
        SRSSItemValue value = getValue();
        RssItem rssItem = value.getRssItem();
        tvTitle.setText(rssItem.getTitle());
        tvPubDate.setText(rssItem.getPubDate());

        String html = rssItem.getDescription();
        // getDescription must return a non-null string; when it is empty, the previous description
        // text stays in place.
        if (!html.isEmpty()) {
            // The image getter returns the placeholder for each img tag and loads the real image
            // afterwards; no tag handler is passed, so unknown tags are left to Html's default
            // handling.
            Spanned spanned = Html.fromHtml(html, new RSSArrayAdapter.RssImageGetter(imgPlaceholder, requests, tvDescription), null);
            tvDescription.setText(spanned);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {
    }
}
