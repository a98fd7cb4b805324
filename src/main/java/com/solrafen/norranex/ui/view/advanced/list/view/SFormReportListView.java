/*
 * List that offers a generated report file to the user. showReport opens a single-choice dialog
 * with View and Share, and OK launches an ACTION_VIEW or ACTION_SEND intent for the file. Both
 * paths convert the file to a URI through FileUtils and grant read permission on it. They start an
 * activity only if one resolves; otherwise they log the problem and show a toast.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class SFormReportListView extends SAdvancedListView implements FormReportListView {

    public SFormReportListView(Context context) {
        super(context);
    }

    @Override
    public void showReport(final File reportFile, final String mimeType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final String viewReport = Utils.getLocalString("viewReport", "View");
        final String shareReport = Utils.getLocalString("shareReport", "Share");
        String[] items = {viewReport, shareReport};
        // Preselects View with no item listener, so the choice is read only when OK is pressed.
        builder.setSingleChoiceItems(items, 0, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A position of -1, meaning no checked row, matches neither branch, so nothing is
                // launched.
                int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (checkedPosition == 0) {
                    viewReport(reportFile, mimeType);
                    dialog.dismiss();
                } else if (checkedPosition == 1) {
                    shareReport(reportFile, mimeType);
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void shareReport(File reportFile, String contentType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);
        Uri shareUri = FileUtils.convertUriForFileProvider(getContext(), reportFile);
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
        // The read grant lets the receiving app open the file URI; without it, the receiver could
        // not read the report.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking resolveActivity first avoids the ActivityNotFoundException that startActivity
        // throws when no app handles the intent.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            Timber.e("No applications to share a report found on device");
            Toast.makeText(getContext(), "No applications to share a report found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void viewReport(File reportFile, String contentType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri shareUri = FileUtils.convertUriForFileProvider(getContext(), reportFile);
        // Data and type are set in one call because setType alone clears the data and setData
        // alone clears the type.
        intent.setDataAndType(shareUri, contentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            Timber.e("No applications to view a report found on device");
            Toast.makeText(getContext(), "No applications to view a report found on device", Toast.LENGTH_LONG).show();
        }
    }
}
