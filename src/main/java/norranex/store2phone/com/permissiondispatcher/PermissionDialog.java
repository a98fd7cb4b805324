/*
 * Shows an alert dialog that explains a permission, with a dismiss button and optionally a button
 * that opens this app's system settings page. Callers chain the nested Builder from withContext,
 * then call build, then showExplanation. build turns any unset text into an empty string, while
 * the icon and the settings listener may stay null. The positive button appears only after
 * setOpenSettingsButton, because that is the only place the listener is assigned.
 */
package norranex.store2phone.com.permissiondispatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

public class PermissionDialog {
    private final Context context;
    private final String title;
    private final String message;
    private final String positiveButtonText;
    private final String negativeButtonText;
    private final Drawable icon;
    private final DialogInterface.OnClickListener onClickListener;

    /**
     * Takes the negative text before the positive text, and build passes them in that order.
     */
    private PermissionDialog(Context context, String title, String message, String negativeButtonText, String positiveButtonText, Drawable icon, DialogInterface.OnClickListener onClickListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    public void showExplanation() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Without a listener the positive button is left off entirely, so positive text on its own
        // has no visible effect.
        if (onClickListener != null){
            dialogBuilder.setPositiveButton(positiveButtonText, onClickListener);
        }
        dialogBuilder.show();
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private Drawable icon;
        private DialogInterface.OnClickListener onClickListener;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public Builder setOpenSettingsButton(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            this.onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Targets this app's own details screen through a package: URI built from the
                    // context's package name. FLAG_ACTIVITY_NEW_TASK lets the start succeed even
                    // when the builder was given a context that is not an Activity.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            };
            return this;
        }

        /**
         * Replaces null text fields with empty strings in place, so the builder's own fields
         * change too and a later build sees the same values.
         */
        public PermissionDialog build() {
            title = title == null ? "" : title;
            message = message == null ? "" : message;
            positiveButtonText = positiveButtonText == null ? "" : positiveButtonText;
            negativeButtonText = negativeButtonText == null ? "" : negativeButtonText;
            return new PermissionDialog(context, title, message, negativeButtonText, positiveButtonText, icon, onClickListener);
        }

    }


}
