/*
 * Connects a row view to a form value. The constructor registers itself as the view's click
 * listener so edits and deletes reach the base class. bind stores the value and then builds a
 * MultilineViewModel: one text per configured text control and an image URL from the image
 * control, and hands it to the view.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.presenters;

import android.view.View;

import com.solrafen.norranex.ui.view.MultilineEntry.itemviews.ItemView;
import com.solrafen.norranex.ui.view.MultilineEntry.viewmodels.MultilineViewModel;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.util.ArrayList;
import java.util.List;

public class MultilineItemPresenter extends AbstractItemPresenter implements ItemView.OnClickListener {

    private final ItemView<MultilineViewModel> itemView;
    private final List<String> textControlsIds;
    private final String imageControlId;

    public MultilineItemPresenter(ItemView<MultilineViewModel> itemView, List<String> textControlsIds, String imageControlId) {
        this.itemView = itemView;
        this.textControlsIds = textControlsIds;
        this.imageControlId = imageControlId;
        itemView.setOnItemClickListener(this);
    }

    public View getView() {
        return itemView.getView();
    }

    @Override
    public void bind(SFormValue item) {
        // The base bind must run first so that click callbacks report this item.
        super.bind(item);
        String url = getImageUrl(item);
        List<String> value = getText(item);
        MultilineViewModel model = new MultilineViewModel(value, url);
        itemView.setValue(model);
    }

    private List<String> getText(SFormValue item) {
        List<String> text = new ArrayList<>();
        for (String id : textControlsIds) {
            SValue valueByControlId = item.getValueByControlId(id);
            // A missing value becomes "", keeping the list aligned index by index with
            // textControlsIds and with the view's line slots.
            text.add(valueByControlId == null ? "" : valueByControlId.getTextValue());
        }
        return text;
    }

    // null when no image control is configured, "" when there is no image to show.
    public String getImageUrl(SFormValue value) {
        // A null return makes the view add no image at all.
        if (imageControlId == null) return null;
        SValue imageValue = value.getValueByControlId(imageControlId);
        // An empty result makes the view show its tinted placeholder in place of a loaded image.
        if (imageValue == null) return "";
        String result = null;
        if (imageValue instanceof SImageValue) {
            result = ((SImageValue) imageValue).getPath();
        } else if (imageValue instanceof SVideoValue) {
            result = ((SVideoValue) imageValue).getThumbnail();
        } else if (imageValue instanceof SPhotoSetValue && !imageValue.isEmpty()) {
            result = ((SPhotoSetValue) imageValue).getData().get(0).getUrl();
        }
        // Other value types, or a null path or thumbnail, also end up as "", which shows the
        // placeholder.
        return result != null ? result : "";
    }
}
