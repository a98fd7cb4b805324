/*
 * Supplies the two-entry action menu for a document input that accepts any file, and runs the
 * entry picked by its index.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.ui.view.SDocumentInputView;
import com.solrafen.norranex.utils.Utils;

public class AnyDocumentInputClickListener extends DocumentInputClickListener{


    public AnyDocumentInputClickListener(Context context, DocumentUploadInput documentInput, SDocumentInputView inputView) {
        super(context, documentInput, inputView);

    }

    @Override
    protected String[] getDocumentActions() {
        return new String[]{Utils.getLocalString("selectButton", "Select"), Utils.getLocalString("clearButton", "Clear")};
    }

    @Override
    void processDocumentAction(int which) {
        // Index 0 is the Select title and 1 is Clear, matching the order of getDocumentActions, so
        // reordering that array must be mirrored here. Any other index does nothing.
        if (which == 0) {
            chooseDocument();
        } else if (which == 1) {
            inputView.clear();
        }
    }

    @Override
    protected String getChooseDialogTitle() {
        return  "Select file from";
    }

}
