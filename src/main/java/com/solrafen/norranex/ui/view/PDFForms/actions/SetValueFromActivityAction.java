/*
 * Base for form actions that set a PDF field's value from the result of another screen. It holds
 * the context, a parent control id and an ActivityStarter that launches that screen. Subclasses
 * receive the returned value through setExternalValue.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.ui.view.PDFForms.PdfField;

public abstract class SetValueFromActivityAction extends SetItemValueAction {
    private Context context;
    private String parentControlId;
    private ActivityStarter activityStarter;
    /**
     * Lets the request go through either an Activity or a Fragment, so the result comes back to
     * whichever one started it.
     */
    public interface ActivityStarter {
        void startActivityForResult(final Intent intent, int requestCode);
    }

    public SetValueFromActivityAction(Context context, String text, PdfField pdfField, String parentControlId) {
        super(text, pdfField);
        this.context = context;
        this.parentControlId = parentControlId;
        // The context must be an Activity, or this cast throws ClassCastException. The default
        // starter launches from that Activity until setActivityStarter replaces it.
        this.activityStarter = activityStarter((Activity) context);
    }

    public static ActivityStarter activityStarter(final Activity activity) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }
        };
    }

    public static ActivityStarter activityStarter(final Fragment fragment) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }
        };
    }

    /**
     * Subclasses apply the value obtained from the started screen; nothing in this class calls it.
     */
    public abstract void setExternalValue(Object value);

    @Override
    public void run() {
        super.run();
    }

    protected String getParentControlId() {
        return parentControlId;
    }

    protected Context getContext() {
        return context;
    }

    ActivityStarter getActivityStarter() {
        return activityStarter;
    }

    /**
     * Passing activityStarter(fragment) here sends later requests through the Fragment, so its
     * onActivityResult gets the reply instead of the Activity's.
     */
    public void setActivityStarter(ActivityStarter activityStarter) {
        this.activityStarter = activityStarter;
    }
}
