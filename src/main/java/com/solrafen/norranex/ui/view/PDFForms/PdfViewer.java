/*
 * Shows a fillable PDF form for one configured control and lets the user fill, add, clear and
 * reset its fields. setValue takes an SPdfFormValue whose path PdfFormDownloadTask downloads or
 * resolves locally; loadPdf then runs a hidden WebView preload page that reports PdfInfo, and
 * onDocumentPreLoaded builds a PdfFormPagerAdapter whose ViewPager creates one PdfPageView per
 * page, each restored from the value's saved fields. Field taps come back through requestValue,
 * fieldAdded and newFieldRequest, which build MenuAction lists; actions that start an activity are
 * recorded in currentActionState so onActivityResult can route the result, waiting in
 * pendedActivityResult if that page has no view yet. getValue and getLazyValue gather fields back
 * from the live page views, and currentPageView, currentActionState and the two deferred-task
 * queues are the state shared between these paths.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.asynctask.EncodeCodeHelper;
import com.solrafen.norranex.asynctask.FileDownloadTask;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.HelpMessageMode;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.PDFForms.Security.PasswordHandler;
import com.solrafen.norranex.ui.view.PDFForms.Security.PermissionsHandler;
import com.solrafen.norranex.ui.view.PDFForms.Security.SecurityHandlersFactory;
import com.solrafen.norranex.ui.view.PDFForms.actions.ChangeFontSizeAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.ChooseActionDialogAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.ChooseImageFromLibraryAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.DrawImageAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.ItemMenuAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetAudioValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetBarCodeValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetDateTimeValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetItemValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetMapValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetPhotoValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetValueFromActivityAction;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.customListDialog.CustomListDialog;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Acts at once as the pager's page-change listener, the adapter's and pages' callback target, the
 * JavaScript bridge listener and the host form's view, so most public methods here are callbacks
 * rather than calls made by the host.
 */
public class PdfViewer extends FrameLayout implements ViewPager.OnPageChangeListener, HasSerializableState, LazyView, PdfFormPagerAdapter.Listener, PdfPageView.PageListener, WebAppInterface.WebAppListener, SCanBeChanged, SView<SPdfFormValue>, WaitActivityResult, WantToAppMenu {
    /**
     * Key into the application config; it also seeds the view id, the help preferences file name,
     * and the check that an incoming activity result belongs to this viewer.
     */
    private String controlId;

    private ViewPager viewPager;
    /**
     * Stays null until the preload page has reported PdfInfo, so clear, reset, field collection
     * and activity-result routing all check it before use.
     */
    private PdfFormPagerAdapter pagerAdapter = null;

    /**
     * Set only by onPageSelected and may be null; every field action dereferences it, so actions
     * assume the page they were opened from is still the selected one.
     */
    private PdfPageView currentPageView = null;
    /**
     * Popup listing the add-control actions, reused for every tap on empty page space.
     */
    private PdfFieldsToolbarWindow toolbarWindow;
    /**
     * Records the action waiting for an external result: its index in the list it came from (-2
     * means the default-action list, with currentActionSubIndex as the position) and its 1-based
     * page number.
     */
    private CurrentActionState currentActionState = new CurrentActionState();
    private PageIndicator pageIndicator;
    private File savedFile;
    private String filePath;
    private ImageButton zoomOut;
    private ImageButton zoomIn;
    /**
     * Runnables that need the document's page count before running; each runs once in
     * onDocumentPreLoaded and the list is then emptied.
     */
    private List<Runnable> afterDocumentPreloaded = new ArrayList<>();
    /**
     * Tasks keyed by zero-based page index; onPageCreated runs and removes them once the view for
     * that index exists.
     */
    private SparseArray<List<PdfPageTask>> afterPageCreated = new SparseArray<>();
    /**
     * An activity result that arrived while the target page had no view; pageStateChanged delivers
     * it once that page has loaded or restored its state.
     */
    private SBundle pendedActivityResult;
    private UserInputListener inputListener;
    /**
     * Must be set through setValue before any page is created, since onPageCreated, getValue,
     * clearForm and getAutofillValues read it without a null check.
     */
    private SPdfFormValue value;
    /**
     * Read from the control config in init; when false, a newly added plain TEXT field opens no
     * editor on its own.
     */
    private boolean showDefaultActionForControls = true;

    public PdfViewer(Context context, String controlId) {
        super(context);
        init(controlId);
    }

    /**
     * Wraps a file name in "%%" markers, for example "photo.jpg" becomes "%%photo.jpg%%".
     */
    public static String coverNotUploadedLink(String fileName) {
        return "%%" + fileName + "%%";
    }

    /**
     * Blocks the calling thread on Glide's future until the bitmap is decoded, then writes it back
     * as JPEG to a file named by the same source string; Glide does not allow this blocking get on
     * the main thread.
     */
    public static String prepareImage(String imageSrc, Context context) throws ExecutionException, InterruptedException {
        Bitmap bitmap = GlideApp.with(context).asBitmap().load(imageSrc).submit().get();
        return saveBitmapToFile(bitmap, imageSrc);
    }

    /**
     * Writes the bitmap as quality-100 JPEG; any failure is only logged, and the given name is
     * returned whether or not the write succeeded.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String fileName) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // Closing in finally releases the stream even when compress throws; a close failure is
            // logged and does not change the return value.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }
        return fileName;
    }

    static void processPhotoResult(String controlId, String fileUri, SetValueFromActivityAction receiver) {
        receiver.setExternalValue(Uri.parse(fileUri).getPath());
    }

    /**
     * Copies the picked content into a local file first; when that copy yields null the method
     * returns and the field keeps its old value.
     */
    static void processChooseFromLibraryResult(Context context, String parentControlId, Intent data, SetValueFromActivityAction receiver) {
        File resolved = FileUtils.resolveContent(context, parentControlId, "", data.getData());
        if (resolved == null) {
            return;
        }
        receiver.setExternalValue(resolved.getAbsolutePath());
    }

    static void processMapResult(Intent data, SetValueFromActivityAction receiver) {
        // Bundle.getDouble returns 0.0 for a missing key, so a result without coordinates yields a
        // location at 0,0 rather than an error.
        Bundle intentExtras = data.getExtras();
        double lng = intentExtras.getDouble("longitude");
        double lat = intentExtras.getDouble("latitude");
        String address = intentExtras.getString("address");
        String image = intentExtras.getString("file");

        // Note the argument order: latitude first, then longitude, then the address text, with the
        // map snapshot path attached afterwards.
        SLocationValue locationValue = new SLocationValue(lat, lng, address);
        locationValue.setPath(image);

        receiver.setExternalValue(locationValue);
    }

    /**
     * Encoding runs on an AsyncTask producing a 640 by 320 image, so the field value is set later
     * in onSuccess, after this method has returned; on error the field is left unchanged.
     */
    static void processBarCodeScan(final Context context, final String parentControlId, final Intent data, final SetValueFromActivityAction receiver) {
        SCodeValue container = new SCodeValue();
        android.os.AsyncTask<Void, Void, String> asyncTask = EncodeCodeHelper.encodeFromAsync(context, new AsyncHandler<SCodeValue>() {
            @Override
            public void onSuccess(SCodeValue result) {
                receiver.setExternalValue(result);
            }

            @Override
            public void onError(Exception e) {

            }
        }, container, data, 640, 320);
        asyncTask.execute();
    }

    static void processDrawResult(Intent data, SetValueFromActivityAction receiver) {
        String fileUri = data.getExtras().getString("image_uri");

        File file = new File(fileUri);
        if (!StringUtils.isEmpty(fileUri)) {
            receiver.setExternalValue(Uri.fromFile(file).toString());
        }
    }

    /**
     * Offers a single Help entry only when the control's help mode is BOTH or ON_NAVIGATION_BAR;
     * choosing it forces the help content to open even if it was shown before.
     */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        PdfFormControl control = (PdfFormControl) NorranexApplication.getConfig().getControlById(getControlId());
        if (control.getHelpMessageMode() == HelpMessageMode.BOTH || control.getHelpMessageMode() == HelpMessageMode.ON_NAVIGATION_BAR) {
            List<CustomMenuItem> items = new ArrayList<>();
            CustomMenuItem item = new CustomMenuItem();
            item.title = "Help";
            item.action = new Runnable() {
                @Override
                public void run() {
                    showHelpIfNeeded(true);
                }
            };
            items.add(item);
            return items;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Saves the pending action only when it is an ItemMenuAction, because restoring it needs the
     * field it acts on to rebuild the same action list; the pager position is always saved.
     */
    @Override
    public Serializable getState() {
        Timber.d("getState");
        State state = new State();
        if (currentActionState.currentAction != null) {
            if (currentActionState.currentAction instanceof ItemMenuAction) {
                state.currentActionState = currentActionState;
                state.fieldForAction = ((ItemMenuAction) currentActionState.currentAction).getItemOptions();
            }
        }

        state.activePage = viewPager.getCurrentItem();
        return state;
    }

    /**
     * Rebuilds the pending action by regenerating the action list for the saved field and picking
     * the saved index, so the list builders must return the same order on restore as when the
     * action was chosen.
     */
    @Override
    public void loadState(final Serializable serializable) {
        Timber.d("loadState");
        if (serializable == null) return;

        final State typedState = (State) serializable;
        if (typedState.currentActionState != null && typedState.fieldForAction != null) {
            currentActionState = typedState.currentActionState;
            // -2 is the marker written by fieldAdded and createActionsChooser for actions picked
            // from the default list; any other index points into getActionsForField's list.
            if (currentActionState.currentActionIndex == -2) {
                List<MenuAction> actions = getDefaultActionsForField(typedState.fieldForAction);
                currentActionState.currentAction = actions.get(currentActionState.currentActionSubIndex);
            } else {
                List<MenuAction> actions = getActionsForField(typedState.fieldForAction);
                currentActionState.currentAction = actions.get(currentActionState.currentActionIndex);
            }
        }
        if (currentActionState != null) {
            // The task is keyed by zero-based page index, so a pending action on page 3 waits
            // under key 2 until onPageCreated sees a view whose page number is 3.
            addAfterPageCreated(currentActionState.pageNumber - 1, new PdfPageTask() {
                @Override
                public void run(PdfPageView pageView) {
                    if (currentActionState != null && currentActionState.currentAction instanceof SetValueFromActivityAction) {
                        // The activity starter and the field listener belong to the new view
                        // hierarchy, so they are re-attached to the recreated page view before any
                        // result is delivered.
                        SetValueFromActivityAction.ActivityStarter activityStarter = SetValueFromActivityAction.activityStarter((Activity) getContext());
                        SetValueFromActivityAction action = (SetValueFromActivityAction) currentActionState.currentAction;
                        action.setActivityStarter(activityStarter);
                        action.setFieldValueListener(pageView);
                    }
                }
            });
        }
        // Page selection must wait for the adapter, which exists only after the document has
        // preloaded.
        afterDocumentPreloaded.add(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(typedState.activePage);
            }
        });
    }

    /**
     * Stores the current fields into the value and passes it on only when every field is valid;
     * otherwise a toast is shown and the callback is never called.
     */
    @Override
    public void getLazyValue(final LazyValueCallback callback) {
        Timber.d("getLazyValue");
        if (callback == null) throw new IllegalArgumentException("callback must be not null");

        List<PdfField> fields = collectFieldsFromPages();
        value.setPdfFormFields(fields);
        if (isAllFieldsValid(fields)) {
            callback.onValueReceived(value);
        } else {
            reportError("Field placed incorrectly");
        }
    }

    /**
     * Returns false for results meant for another control so the result bus can offer them
     * elsewhere; for this control it returns true even when the result is cancelled or processing
     * throws.
     */
    @Override
    public boolean onActivityResult(final SBundle sbundle) {
        if (!sbundle.getControlId().equals(getControlId())) return false;

        try {
            if (sbundle.getResultCode() == Activity.RESULT_OK) {
                processActivityResult(sbundle);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return true;
    }

    /**
     * A user-initiated clear asks for confirmation first; a programmatic clear empties the fields
     * immediately.
     */
    public void clear(boolean userInitiated) {
        if (userInitiated) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(Utils.getLocalString("pdfFormClearVerify", "Clear Form"))
                    .setMessage(Utils.getLocalString("pdfFormClearMessage", "Are you sure you want to clear all data in form fields?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            clearForm();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            clearForm();
        }
    }

    /**
     * Resetting restores each field's default and then reapplies data-source autofill values;
     * user-initiated calls confirm through a dialog first.
     */
    public void reset(boolean userInitiated) {
        if (userInitiated) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(Utils.getLocalString("pdfFormResetVerify", "Reset Form"))
                    .setMessage(Utils.getLocalString("pdfFormResetMessage", "Are you sure you want to reset to default data in form fields?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resetForm();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            resetForm();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Replaces the value's field list with fields gathered from page views that currently exist,
     * so fields on pages without a view are not in the returned list.
     */
    @Override
    public SPdfFormValue getValue() {
        Timber.d("getValue");
        List<PdfField> fields = collectFieldsFromPages();
        value.setPdfFormFields(fields);
        return value;
    }

    /**
     * Field clearing for UPDATE submissions happens before the path check; an empty path shows an
     * error dialog that closes the form, otherwise the PDF is fetched with a progress dialog.
     */
    @Override
    public void setValue(SPdfFormValue value) {
        Timber.d("setValue" + value);
        this.value = value;
        clearFieldsFromValue(value);
        String url = value.getPath();
        if (StringUtils.isEmpty(url)) {
            showNoPdfError();
            return;
        }
        new PdfFormDownloadTask(getContext(), url, true, false).execute();
    }

    /**
     * For a data-source action of type UPDATE the saved fields are dropped, so onPageCreated finds
     * nothing to restore and pages show the document's own content plus autofill values.
     */
    private void clearFieldsFromValue(SPdfFormValue value) {
        PdfFormControl control = (PdfFormControl) NorranexApplication.getConfig().getControlById(getControlId());
        if (control != null) {
            FormAction action = control.getDataSourceAction();
            if (action != null && action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                List<PdfField> fields = value.getPdfFormFields();
                if (fields != null) {
                    fields.clear();
                }
            }
        }
    }

    /**
     * Wires the new page to this viewer, starts loading it, restores only the saved fields whose
     * 1-based page matches, then runs and removes every task queued for that page's zero-based
     * index.
     */
    @Override
    public void onPageCreated(PdfPageView pageView) {
        pageView.setWebAppListener(this);
        pageView.setPageListener(this);
        pageView.load();

        final int page = pageView.getPageNumber();
        // Guava's filter returns a live view over the value's list, not a copy, so restoreState
        // receives the same PdfField objects the value holds.
        Collection<PdfField> fields = Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
            @Override
            public boolean apply(PdfField input) {
                return input.page == page;
            }
        });
        if (!fields.isEmpty()){
            pageView.restoreState(fields);
        }
        List<PdfPageTask> tasks = afterPageCreated.get(pageView.getPageNumber() - 1);
        if (tasks != null && !tasks.isEmpty()) {
            // Removing through the iterator while running makes each queued task run once even if
            // the page is created again later.
            Iterator<PdfPageTask> iter = tasks.iterator();
            while (iter.hasNext()) {
                PdfPageTask next = iter.next();
                next.run(pageView);
                iter.remove();
            }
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * For the document's own TEXT fields that have a data mapping, the field type is first
     * switched by the mapping's data type; for example a mapping of "date" turns it into
     * TEXT_DATE, so the list built next offers a date picker instead of a text editor.
     */
    @Override
    public void requestValue(final PdfField itemOptions) {
        if (!itemOptions.isUserField && itemOptions.itemType == FieldType.TEXT) {
            Map<String, PdfFormDataMapping> mappings = getFieldsMapping();
            String fieldName = itemOptions.name;
            if (mappings != null && mappings.containsKey(fieldName)) {
                PdfFormDataMapping mapping = mappings.get(fieldName);
                FieldType newType = getTextFieldTypeByDataType(mapping.getFieldType());
                if (newType != itemOptions.itemType) {
                    itemOptions.itemType = newType;
                    currentPageView.updateFieldSubtype(itemOptions);
                }
            }
        }

        // Each action records its index in this exact list when it runs, which loadState relies on
        // when it rebuilds the list with getActionsForField.
        final List<MenuAction> fieldActions = getActionsForField(itemOptions);
        for (final MenuAction action : fieldActions) {
            action.setListener(new MenuAction.RunActionListener() {
                @Override
                public void onRun(MenuAction action) {
                    currentActionState.currentActionIndex = fieldActions.indexOf(action);
                    currentActionState.pageNumber = currentPageView.getPageNumber();
                    currentActionState.currentAction = action;
                }
            });
            if (action instanceof SetItemValueAction) {
                ((SetItemValueAction) action).setFieldValueListener(currentPageView);
            }
        }
        // One action runs straight away with no menu; an empty list does nothing; two or more are
        // offered in a MenuDialog.
        if (fieldActions.size() == 1) {
            fieldActions.get(0).run();
        } else if (!fieldActions.isEmpty()) {
            MenuDialog dialog = new MenuDialog<MenuAction>(getContext(), fieldActions);
            dialog.setActionSelectListener(new MenuDialog.ActionSelectedListener<MenuAction>() {
                @Override
                public void onActionSelected(MenuAction action) {
                    currentActionState.currentAction = action;
                    currentActionState.pageNumber = currentPageView.getPageNumber();
                    if (action instanceof SetItemValueAction) {
                        ((SetItemValueAction) action).setFieldValueListener(currentPageView);
                    }
                    action.run();
                }
            });
            dialog.show();
        }
    }

    /**
     * Falls back to an empty map when the control is not in the config, so callers can call
     * containsKey and keySet without a null check.
     */
    private Map<String, PdfFormDataMapping> getFieldsMapping() {
        Map<String, PdfFormDataMapping> emptyMap = new HashMap<>();
        PdfFormControl control = (PdfFormControl) NorranexApplication.getConfig().getControlById(getControlId());
        return control != null ? control.getPdfFormDataMappings() : emptyMap;
    }

    /**
     * Shows the add-control toolbar where the user tapped; it does nothing until a page is
     * selected.
     */
    @Override
    public void newFieldRequest(final int left, final int top) {
        if (currentPageView == null) return;
        final WebView pdfView = currentPageView.getPdfView();

        // Posting onto the page's WebView defers the measuring and popup display until that view's
        // queued work has run.
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                if (toolbarWindow.isShowing()) {
                    toolbarWindow.dismiss();
                }

                // left and top are scaled by display density and shifted by the WebView's screen
                // position; for example left 100 at density 2.0 on a view at x 30 puts the popup
                // at x 230.
                int[] pdfLocation = new int[2];
                pdfView.getLocationOnScreen(pdfLocation);
                List<MenuAction> actions = getAddControlActions();

                // Every entry, the radio action included, receives the tap point so the field it
                // creates is placed there.
                for (MenuAction action : actions) {
                    if (action instanceof AddControlAction) {
                        ((AddControlAction)action).setPosition(left, top);
                    }
                }
                toolbarWindow.setActions(actions);

                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                toolbarWindow.showAtLocation(pdfView, Gravity.LEFT | Gravity.TOP, (int) (left * metrics.density + pdfLocation[0]), (int) (top * metrics.density + pdfLocation[1]));
            }
        });
    }

    @Override
    public String pathRequested() {
        return filePath;
    }

    /**
     * When a radio field becomes selected, every other radio with the same group name on every
     * page that has a view is switched to its disable value and unselected.
     */
    @Override
    public void reportFieldChanged(boolean valueChanged, PdfField fieldOptions) {
        if (fieldOptions != null && fieldOptions.itemType == FieldType.RADIO && Objects.equal(fieldOptions.value, fieldOptions.enableValue)) {
            int pageCount = pagerAdapter.getCount();
            for (int i = 0; i < pageCount; i++) {
                PdfPageView pageView = pagerAdapter.getPageView(i);
                if (pageView != null) {
                    List<PdfField> fields = pageView.getFields();
                    for (PdfField field : fields) {
                        // A field counts as the same one only when both fieldId and page match,
                        // since ids alone can repeat across pages; fields already at their disable
                        // value are skipped.
                        if (field.itemType == FieldType.RADIO && Objects.equal(field.name, fieldOptions.name) && !(fieldOptions.fieldId == field.fieldId && fieldOptions.page == field.page) && !Objects.equal(field.value, field.disableValue)) {
                            pageView.setFieldValue(field, field.disableValue);
                            pageView.setSelected(field, false);
                        }
                    }
                } else {
                    Timber.w("Page view for page: " + fieldOptions.page + " is null");
                }
            }
        }
        // Input is reported unless the new value equals the default; for example a field with
        // default "" changed to "abc" notifies the listener, but one set back to "" does not. A
        // null field always reports.
        if (fieldOptions == null || !StringUtils.equals(fieldOptions.defaultValue, fieldOptions.value)) onUserInput();
    }

    /**
     * Runs the permission handler for the page's PDF info; if any permission is restricted the
     * form is closed through a dialog.
     */
    @Override
    public void reportPdfInfo(PdfInfo pdfInfo) {
        SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions).execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
            @Override
            public void allow() {

            }
        });
        if (pdfInfo.permissions.isAnythingRestricted()) {
            passwordProtected();
        }
    }

    /**
     * Cancelling the password prompt closes this control's form.
     */
    @Override
    public void requestPassword(final String funcName) {
        SecurityHandlersFactory.getPasswordHandler().execute(getContext(), new PasswordHandler.Callback() {
            @Override
            public void cancelled() {
                NorranexApplication.getFormManager().popForm(new SFormValue(getControlId()), false);
            }
        });
    }

    @Override
    public void reportError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called after the user adds a new field: input is reported first, then the field's default
     * editor opens. Several defaults are offered in a chooser; a null or empty list opens nothing.
     */
    @Override
    public void fieldAdded(PdfField fieldOptions) {
        onUserInput();
        List<MenuAction> defaultFieldActions = getDefaultActionsForField(fieldOptions);

        if (defaultFieldActions != null && !defaultFieldActions.isEmpty()) {
            MenuAction action;
            if (defaultFieldActions.size() > 1) {
                action = createActionsChooser(defaultFieldActions);
            } else {
                action = defaultFieldActions.get(0);
                action.setListener(new MenuAction.RunActionListener() {
                    @Override
                    public void onRun(MenuAction menuAction) {
                        currentActionState.currentAction = menuAction;
                        currentActionState.currentActionSubIndex = 0;
                        // -2 marks the default-action list for loadState, and sub-index 0 is the
                        // only entry in a single-item list.
                        currentActionState.currentActionIndex = -2;
                        currentActionState.pageNumber = currentPageView.getPageNumber();
                    }
                });

            }
            // Value-setting actions write into the current page so the new field shows the chosen
            // value.
            if (action instanceof SetItemValueAction) {
                ((SetItemValueAction) action).setFieldValueListener(currentPageView);
            }
            action.run();
        }
    }

    /**
     * Builds a chooser that, on selection, records the pick as a default-list action with its
     * position in the given list and its page, then runs it against the current page.
     */
    private ChooseActionDialogAction createActionsChooser(final List<MenuAction> defaultFieldActions) {
        return new ChooseActionDialogAction(getContext(), "", defaultFieldActions, new MenuDialog.ActionSelectedListener<MenuAction>() {
            @Override
            public void onActionSelected(MenuAction a) {
                currentActionState.currentAction = a;
                currentActionState.currentActionIndex = -2;
                currentActionState.currentActionSubIndex = defaultFieldActions.indexOf(a);
                currentActionState.pageNumber = currentPageView.getPageNumber();
                if (a instanceof SetItemValueAction) {
                    ((SetItemValueAction) a).setFieldValueListener(currentPageView);
                }
                a.run();
            }
        });
    }

    /**
     * Passes the multiline change to the page that is currently selected.
     */
    public void setMultiline(final PdfField item, final boolean multiline) {
        currentPageView.setMultiline(item, multiline);
    }

    public void setUserInputListener(UserInputListener inputListener) {
        this.inputListener = inputListener;
    }

    // OnPageChangeListener
    @Override
    public void onPageSelected(int position) {
        PdfPageView pageView = pagerAdapter.getPageView(position);
        if (pageView != null) {
            updateZoomingControls(pageView);
            pageView.setSelected();
        }
        currentPageView = pageView;
    }

    // OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Zoom buttons are hidden while the user drags between pages and shown again when the drag
     * ends.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            zoomIn.setVisibility(View.GONE);
            zoomOut.setVisibility(View.GONE);
        } else {
            zoomIn.setVisibility(View.VISIBLE);
            zoomOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void pageSizeChanged(int page, float oldWidth, float oldHeight, float newWidth, float newHeight) {
    }

    /**
     * Zoom buttons update on the next loop pass; a pending activity result is delivered once its
     * page is ready.
     */
    @Override
    public void pageStateChanged(final PdfPageView pageView) {
        post(new Runnable() {
            @Override
            public void run() {
                updateZoomingControls(pageView);
            }
        });

        // A page counts as ready when it has LOADED and needs no restore, or when it needed a
        // restore and reached STATE_RESTORED, so a result never lands on a page before its saved
        // fields are back.
        if ((pageView.getPageState() == PdfPageView.PageState.LOADED && !pageView.isNeedRestoreState()) || (pageView.isNeedRestoreState() && pageView.getPageState() == PdfPageView.PageState.STATE_RESTORED)) {
            // The result goes only to the page the pending action was started from, matched by
            // 1-based page number.
            if (currentActionState != null && currentActionState.currentAction != null && currentActionState.pageNumber == pageView.getPageNumber()) {
                if (pendedActivityResult != null) {
                    processActivityResult(pendedActivityResult);
                    pendedActivityResult = null;
                }
            }
        }
    }

    @Override
    public void scaleChanged(float min, float scale, float max) {

    }

    @Override
    public void setCurrentField(PdfField field) {

    }

    @Override
    public void stateRestored() {

    }

    @Override
    public void interactionWithField(boolean hasInteraction) {

    }

    @Override
    public void onDocumentLoaded() {

    }

    @Override
    public void renderProgress(int total, int loaded) {

    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    /**
     * Page views are destroyed before the superclass detaches, including offscreen pages the pager
     * still holds.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pageView = pagerAdapter.getPageView(i);
                if (pageView != null) {
                    pageView.destroy();
                }
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void pageScaleChanged(PdfPageView pdfPageView) {
        updateZoomingControls(pdfPageView);
    }

    /**
     * Creates the list for a page on first use, so several tasks can queue for one page.
     */
    private void addAfterPageCreated(int page, PdfPageTask task) {
        List<PdfPageTask> tasks = afterPageCreated.get(page);
        if (tasks == null) {
            tasks = new ArrayList<>();
            afterPageCreated.put(page, tasks);
        }
        tasks.add(task);
    }

    /**
     * Picks the handler by the "activityResultType" string stored in the request bundle; only
     * actions of type SetValueFromActivityAction can receive a result.
     */
    private void processActivityResult(final SBundle sbundle) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (currentActionState.currentAction instanceof SetValueFromActivityAction) {
                    SetValueFromActivityAction action = (SetValueFromActivityAction) currentActionState.currentAction;
                    String activityResultType = sbundle.getBundle().getString("activityResultType");
                    Intent data = sbundle.getData();
                    try {
                        // Unknown type strings fall through with no effect; a null type makes the
                        // string switch throw NullPointerException, which the catch below logs.
                        switch (activityResultType) {
                            case "drawPhotoOption":
                                processDrawResult(data, action);
                                break;
                            case "scanBarCode":
                                processBarCodeScan(getContext(), getControlId(), data, action);
                                break;
                            case "map":
                                processMapResult(data, action);
                                break;
                            case "photo":
                                processPhotoResult(getControlId(), sbundle.getBundle().getString("output"), action);
                                break;
                            case "audio":
                                processAudioResult(data, action);
                                break;
                            case "chooseFromLibrary":
                                processChooseFromLibraryResult(getContext(), getControlId(), data, action);
                                break;
                            case "textEdit":
                                processTextEditResult(getContext(), data, action);
                                break;
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }
        };

        // The page index is pageNumber minus 1; when that page has no view yet the bundle is held
        // for pageStateChanged.
        if (pagerAdapter != null && pagerAdapter.getPageView(currentActionState.pageNumber - 1) != null) {
            task.run();
        } else {
            pendedActivityResult = sbundle;
        }
    }

    private void processAudioResult(Intent data, SetValueFromActivityAction receiver) {
        String fileUrl = data.getData().getPath();
        File file = new File(fileUrl);
        if (!fileUrl.isEmpty()) {
            receiver.setExternalValue(Uri.fromFile(file).toString());
        }
    }

    /**
     * Only the page at the pager's current position (page numbers are 1-based, pager positions
     * 0-based) may change the buttons.
     */
    private void updateZoomingControls(PdfPageView pdfPageView) {
        int pageNumber = pdfPageView.getPageNumber();
        int currentItem = viewPager.getCurrentItem();
        if (pageNumber == currentItem + 1) {
            // Any page state ordered at or after LOADED counts as loaded, so restored pages show
            // the buttons too.
            boolean isLoaded = pdfPageView.getPageState().compareTo(PdfPageView.PageState.LOADED) >= 0;
            zoomOut.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
            zoomIn.setVisibility(isLoaded ? View.VISIBLE : View.GONE);

            float displayScale = pdfPageView.getPageScale();
            // Scale limits use a 0.01 tolerance; for example scale 1.005 with minimum 1.0 counts
            // as at minimum and disables zoom out.
            boolean atMinScale = Math.abs(displayScale - pdfPageView.getMinScale()) < 0.01f;
            boolean atMaxScale = Math.abs(pdfPageView.getMaxScale() - displayScale) < 0.01f;
            zoomOut.setEnabled(isLoaded && !atMinScale);
            zoomIn.setEnabled(isLoaded && !atMaxScale);
        }
    }

    /**
     * Returns an empty immutable list before the adapter exists; otherwise concatenates fields
     * page by page in page order.
     */
    private List<PdfField> collectFieldsFromPages() {
        if (pagerAdapter == null) return Collections.emptyList();

        List<PdfField> result = new ArrayList<>();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            if (pageView != null) {
                result.addAll(pageView.getFields());
            }
        }
        return result;
    }

    /**
     * Clears the selected page first, then every other page; pages without a view are cleared
     * through the field objects stored in the value.
     */
    private void clearForm() {
        if (pagerAdapter == null) return;
        if (currentPageView != null) {
            currentPageView.clear();
        }
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            // Skips the selected page because it was already cleared, except when no page is
            // selected, in which case every page is handled here.
            if (pageView != currentPageView || currentPageView == null) {
                if (pageView != null) {
                    List<PdfField> fields = pageView.getFields();
                    for (PdfField field : fields) {
                        field.clear();
                    }
                    pageView.clear();
                } else {
                    // These are the same field objects held in the value, so clearing them changes
                    // what onPageCreated later restores.
                    Collection<PdfField> fields = getValuesForPage(i);
                    for (PdfField field : fields) {
                        field.clear();
                    }
                }
            }
        }
    }

    /**
     * Converts a zero-based pager index to the 1-based page number fields carry; index 0 selects
     * page 1.
     */
    private Collection<PdfField> getValuesForPage(final int index) {
        final int pageNumber = index + 1;
        return Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
            @Override
            public boolean apply(PdfField input) {
                return input.page == pageNumber;
            }
        });
    }

    /**
     * Maps a mapping data type to a text-field subtype; unknown strings keep TEXT and a null
     * string throws from the switch. "audio" maps to AUDIO rather than a TEXT_ variant.
     */
    private FieldType getTextFieldTypeByDataType(String type) {
        FieldType result = FieldType.TEXT;
        switch (type) {
            case "numeric":
                result = FieldType.TEXT_NUMBER;
                break;
            case "address":
                result = FieldType.TEXT_ADDRESS;
                break;
            case "location":
                result = FieldType.TEXT_LOCATION;
                break;
            case "time":
                result = FieldType.TEXT_TIME;
                break;
            case "date":
                result = FieldType.TEXT_DATE;
                break;
            case "datetime":
                result = FieldType.TEXT_DATETIME;
                break;
            case "image":
                result = FieldType.TEXT_IMAGE;
                break;
            case "audio":
                result = FieldType.AUDIO;
                break;
        }
        return result;
    }

    /**
     * Resets every field to its default first and only then applies autofill, so autofill wins
     * over defaults; pages without a view are reset but not autofilled.
     */
    private void resetForm() {
        if (pagerAdapter == null) return;
        Map<String, String> values = getAutofillValues();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            if (pageView != null) {
                List<PdfField> fields = pageView.getFields();
                for (PdfField field : fields) {
                    field.reset();
                }
                pageView.reset();
            } else {
                Collection<PdfField> fields = getValuesForPage(i);
                for (PdfField field : fields) {
                    field.reset();
                }
            }
        }

        // Autofill is matched by field name, so every field sharing a name on a page receives the
        // same value.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            if (pageView != null) {
                List<PdfField> fields = pageView.getFields();
                for (PdfField field : fields) {
                    String fieldName = field.name;
                    if (values.containsKey(fieldName)) {
                        pageView.autoFillField(field, values.get(fieldName));
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread after the preload page reports document info and permissions allow
     * editing; it shows first-use help and drains the preload queue.
     */
    private void onDocumentPreLoaded(PdfInfo pdfInfo) {
        showHelpIfNeeded(false);
        Timber.d("PDF document preloaded");

        for (Runnable runnable: afterDocumentPreloaded) {
            runnable.run();
        }
        afterDocumentPreloaded.clear();

        // Each page view loads the bundled viewer page and gets the field mappings and the current
        // autofill values.
        pagerAdapter = new PdfFormPagerAdapter("file:///android_asset/pdfviewer/index.html", pdfInfo.pagesCount, this, getFieldsMapping(), getAutofillValues());
        viewPager.setAdapter(pagerAdapter);
        // With an offscreen limit of 2 the pager keeps up to two pages on each side alive; pages
        // further away have no view, which is why the page loops here check for null.
        viewPager.setOffscreenPageLimit(2);
        if (pageIndicator instanceof UnderlinePageIndicator) {
            ((UnderlinePageIndicator) pageIndicator).setFades(false);
        }
        ((View)pageIndicator).setVisibility(View.VISIBLE);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(this);
        ((View)pageIndicator).post(new Runnable() {
            @Override
            public void run() {
                onPageSelected(0);
            }
        });

        // A single-page document hides the indicator it just made visible.
        if (pdfInfo.pagesCount == 1) {
            ((View) pageIndicator).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a map from PDF input field id to data-source value for mappings marked
     * fill-from-data-source; with no data-source item it is empty.
     */
    private Map<String, String> getAutofillValues() {
        HashMap<String, String> map = new HashMap<>();
        DatasourceItem dataSourceItem = value.getDataSourceItem();
        if (dataSourceItem != null) {
            Map<String, String> rawValues = dataSourceItem.getRawValues();
            Map<String, PdfFormDataMapping> mappings = getFieldsMapping();
            for (String inputFieldId: mappings.keySet()) {
                PdfFormDataMapping mapping = mappings.get(inputFieldId);
                if (mapping.isFillFromDs()) {
                    String name = mapping.getInputFieldId();
                    String rawValue = rawValues.get(mapping.getFieldId());
                    // TEXT_DATE values are converted from a UTC datetime to local text; when
                    // parsing fails the raw value is used unchanged.
                    if (mapping.getPdfFieldType() == FieldType.TEXT_DATE) {
                        try {
                            rawValue = DateTimeUtils.convertDateToLocalString(DateTimeUtils.parseUTCStringDate(rawValue, "datetime"), "datetime");
                        } catch (Exception e) {
                            Timber.d(e.getMessage());
                        }
                    }
                    map.put(name, rawValue);
                }
            }
        }
        return map;
    }

    /**
     * Uses a hidden throwaway WebView that loads the bundled preload page, which reads the PDF at
     * filePath and reports its page count and permissions back through PreloadJsInterface.
     */
    private void loadPdf() {
        final WebView webView = new WebView(getContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // JavaScript must run for the preload page to parse the PDF and call back into the
        // interface.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Remote WebView debugging is turned on only when the app is built debuggable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        PreloadJsInterface jsInterface = new PreloadJsInterface(webView);
        jsInterface.setWebAppListener(new PreloadJsInterface.WebAppListener() {
            @Override
            public String pathRequested() {
                return filePath;
            }

            @Override
            public void reportPdfInfo(final PdfInfo pdfInfo) {
                Timber.d("PDF info loaded");
                SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions).execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
                    @Override
                    public void allow() {
                        // View removal and adapter setup are posted to this view's queue so they
                        // run on the UI thread after the permission callback returns.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeView(webView);
                                onDocumentPreLoaded(pdfInfo);
                            }
                        });

                    }
                });
            }

            @Override
            public void requestPassword(String funcName) {
                PdfViewer.this.requestPassword(funcName);
            }
        });

        Timber.d("Load pdf called");
        // Hidden yet attached: the WebView only needs to run the page's script, not to be shown.
        webView.setVisibility(GONE);
        addView(webView);
        // The URL is loaded on a later pass, after addView has attached the WebView.
        post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/pdfviewer/preload.html");
            }
        });
    }

    /**
     * An empty list counts as valid.
     */
    private boolean isAllFieldsValid(List<PdfField> fields) {
        for (PdfField field: fields) {
            if (!field.isValid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs a PdfFormControl in the config for this id, since its default-action flag is read
     * without a null check; the view id comes from the id's hash so the same control keeps the
     * same view id.
     */
    private void init(String controlId) {
        setId(controlId.hashCode());
        this.controlId = controlId;

        PdfFormControl control = (PdfFormControl) NorranexApplication.getConfig().getControlById(controlId);
        showDefaultActionForControls = control.isShowDefaultControlAction();

        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.pdf_viewer, this);

        viewPager = (ViewPager) findViewById(R.id.pdf_view_pager);
        pageIndicator = (PageIndicator) findViewById(R.id.pdf_view_page_indicator);

        zoomIn = (ImageButton) findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden until updateZoomingControls sees a loaded page, so
                // currentPageView is set whenever it can be clicked.
                currentPageView.zoomIn();
            }
        });
        zoomIn.setVisibility(View.GONE);

        zoomOut = (ImageButton) findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPageView.zoomOut();
            }
        });
        zoomOut.setVisibility(View.GONE);
        toolbarWindow = new PdfFieldsToolbarWindow(getContext());
        toolbarWindow.setOutsideTouchable(true);
        toolbarWindow.setFocusable(true);
        toolbarWindow.setTouchable(true);

        // Software layer type makes this view and its children draw without hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        afterPageCreated.clear();
        afterDocumentPreloaded.clear();
    }

    /**
     * First-usage help shows a dialog once per control, tracked by a "help_shown" flag in a
     * per-control preferences file; a forced call skips the dialog and opens the help package
     * directly.
     */
    private void showHelpIfNeeded(boolean mustShowHelp) {
        final PdfFormControl config = (PdfFormControl) NorranexApplication.getConfig().getControlById(controlId);
        SharedPreferences preferences = NorranexApplication.getInstance().getSharedPreferences("PDFFormControlPreferences_" + controlId, Context.MODE_PRIVATE);
        HelpMessageMode mode = config.getHelpMessageMode();
        boolean helpIsShown = preferences.getBoolean("help_shown", false);
        final boolean showHelp = (mode == HelpMessageMode.FIRST_USAGE || mode == HelpMessageMode.BOTH) && !helpIsShown;
        final String path = config.getHelpMessageUrl();
        // The help package is a zip fetched from the config URL and unpacked into a cache
        // directory named after that URL; an already unpacked directory is reused with no further
        // unzip.
        final FileDownloadTask downloader = new FileDownloadTask(getContext(), path, true) {

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                File dir = InternalStorageProvider.getInstance().getAppStorage()
                        .downloads().newCachedFile(path + "_unzipped");
                // No cache location means no help is shown; a missing download with no unpacked
                // copy also stops here.
                if (dir == null) {
                    return;
                }
                if (!dir.exists()) {
                    if (file == null) {
                        return;
                    }
                    dir.mkdir();
                    FileUtils.unzip(file, dir);
                    file.delete();
                }
                String url = dir.getPath() + "/index.html";
                if (!url.startsWith("file://")) {
                    url = "file://" + url;
                }
                HelpView helpView = new HelpView();
                helpView.setHelpPath(url);
                helpView.show(((Activity) getContext()).getFragmentManager(), "HelpView");
            }
        };
        // The flag is stored before the dialog appears, so dismissing the first-use dialog still
        // counts as shown.
        if (showHelp || mustShowHelp) {
            preferences.edit().putBoolean("help_shown", true).apply();
        }
        if (showHelp){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("This PDF form is editable. Tap on a free space to add your own text, image or input field.")
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Utils.getLocalString("seeMoreButton", "See more"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        downloader.execute();
                    }
                });
            builder.show();
        } else if (mustShowHelp) {
            downloader.execute();
        }
    }

    /**
     * Reports a failed download when the device was offline at start; the dialog must be closed
     * through its button.
     */
    private void showNoConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setMessage(Utils.getLocalString("noInternetConnection", "'No Internet connection. Can't load PDF"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * Nine entries in toolbar order; all but the radio entry add one field of the given type, and
     * the radio entry asks for a group and values first.
     */
    private List<MenuAction> getAddControlActions() {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarTextField", "Text input"), FieldType.TEXT));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarText", "Static text"), FieldType.STATIC_TEXT));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarSignature", "Signature"), FieldType.SIGNATURE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarPhoto", "Photo/Draw"), FieldType.IMAGE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarMap", "Map"), FieldType.MAP_IMAGE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarCode", "Bar/QR code"), FieldType.BARCODE_IMAGE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarCheckbox", "Checkbox"), FieldType.CHECKBOX));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarDropdown", "Dropdown list"), FieldType.DROPDOWN));
        actions.add(new AddRadioControlAction(Utils.getLocalString("PDFToolbarRadio", "Radio button")));
        return actions;
    }

    /**
     * Copies the text dialog's result extras into an EditTextResult; a missing multiline flag
     * reads as false.
     */
    private void processTextEditResult(Context context, Intent data, SetValueFromActivityAction receiver) {
        EditTextResult result = new EditTextResult();
        result.isMultiline = data.getBooleanExtra(CustomTextDialog.RESULT_MULTILINE_KEY, false);
        result.text = data.getStringExtra(CustomTextDialog.RESULT_TEXT_KEY);
        receiver.setExternalValue(result);
    }

    /**
     * Returns null for CHECKBOX and RADIO, and for plain TEXT when default actions are off;
     * unlisted types get an empty list. loadState indexes into this list, so its order must stay
     * stable.
     */
    private List<MenuAction> getDefaultActionsForField(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        switch (itemOptions.itemType) {
            case TEXT:
            case STATIC_TEXT:
                // STATIC_TEXT always opens its editor since it has no value other than its text.
                if (showDefaultActionForControls || itemOptions.itemType == FieldType.STATIC_TEXT) {
                    result.add(new EditTextFieldValueAction(getContext(), "", itemOptions, getControlId()));
                    return result;
                }
                return null;
            case IMAGE:
                result.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", itemOptions, SetPhotoValueAction.PHOTO_TYPE));
                result.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", itemOptions, 1));
                result.add(new DrawImageAction(getContext(), getControlId(), "Draw", itemOptions, DrawImageAction.IMAGE_TYPE, true));
                return result;
            case SIGNATURE:
                result.add(new DrawImageAction(getContext(), getControlId(), "", itemOptions, DrawImageAction.IMAGE_TYPE));
                return result;
            case DROPDOWN:
                result.add(new EditDropdownFieldOptions("", itemOptions));
                return result;
            case QR_CODE_IMAGE:
            case BARCODE_IMAGE:
                result.add(new SetBarCodeValueAction(getContext(), getControlId(), "", itemOptions, SetBarCodeValueAction.IMAGE_TYPE));
                return result;
            case MAP_IMAGE:
                result.add(new SetMapValueAction(getContext(), getControlId(), "", itemOptions, SetMapValueAction.MAP_IMAGE));
                return result;
            case CHECKBOX:
            case RADIO:
                return null;
            default:
                return result;
        }
    }

    /**
     * Builds the type-specific actions, then puts "Move and resize" first and "Delete" second; for
     * example a resizable user TEXT field yields Move and resize, Delete, Edit, Font size.
     */
    private List<MenuAction> getActionsForField(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();

        switch (itemOptions.itemType) {
            case BARCODE_IMAGE:
            case QR_CODE_IMAGE:
                result.addAll(getBarcodeFieldActions(itemOptions));
                break;
            case AUDIO:
                result.add(new SetAudioValueAction(getContext(), getControlId(), "", itemOptions));
                break;
            case MAP_IMAGE:
                result.addAll(getMapImageFieldActions(itemOptions));
                break;
            case CHECKBOX:
                result.addAll(getCheckboxFieldActions(itemOptions));
                break;
            case DROPDOWN:
                result.addAll(getDropdownFieldActions(itemOptions));
                break;
            case RADIO:
                result.addAll(getRadioFieldActions(itemOptions));
                break;
            case IMAGE:
                result.addAll(getImageFieldActions(itemOptions));
                break;
            case SIGNATURE:
                result.addAll(getSignatureFieldActions(itemOptions));
                break;
            case TEXT:
            case STATIC_TEXT:
                result.addAll(getTextFieldActions(itemOptions));
                break;
            case TEXT_NUMBER:
                result.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), itemOptions, getControlId()));
                break;
            case TEXT_DATETIME:
                result.add(new SetDateTimeValueAction(getContext(), "", itemOptions, true, true));
                break;
            case TEXT_TIME:
                result.add(new SetDateTimeValueAction(getContext(), "", itemOptions, false, true));
                break;
            case TEXT_DATE:
                result.add(new SetDateTimeValueAction(getContext(), "", itemOptions, true, false));
                break;
            case TEXT_LOCATION:
                result.add(new SetMapValueAction(getContext(), getControlId(), "", itemOptions, SetMapValueAction.MAP_COORDINATES));
                break;
            case TEXT_ADDRESS:
                result.add(new SetMapValueAction(getContext(), getControlId(), "", itemOptions, SetMapValueAction.MAP_ADDRESS));
                break;
            case TEXT_IMAGE:
                List<MenuAction> chooserActions = new ArrayList<>();
                chooserActions.add(new DrawImageAction(getContext(), getControlId(), "Signature link", itemOptions, DrawImageAction.LINK_TYPE));
                chooserActions.add(new SetPhotoValueAction(getContext(), getControlId(), "Link on photo", itemOptions, SetPhotoValueAction.LINK_TYPE));
                chooserActions.add(new SetMapValueAction(getContext(), getControlId(), "Link to map image", itemOptions, SetMapValueAction.MAP_IMAGE_LINK));
                chooserActions.add(new SetBarCodeValueAction(getContext(), getControlId(), "Link to bar/qr image", itemOptions, SetBarCodeValueAction.LINK_TYPE));
                // The four link choices sit behind a single chooser entry, so the field menu shows
                // one action for this type.
                result.add(createActionsChooser(chooserActions));
                break;
        }

        // The inserts shift the indexes of the type actions, so a restored index matches only
        // while these flags are unchanged.
        if (itemOptions.canEditPositionAndSize){
            result.add(0, new EditSizeAndPositionAction(Utils.getLocalString("PDFInputViewAdjustSize", "Move and resize"), itemOptions));
        }
        if (itemOptions.isUserField){
            result.add(1, new RemoveFieldAction(Utils.getLocalString("PDFInputViewDelete", "Delete"), itemOptions));
        }
        return result;
    }

    /**
     * Map image fields can be re-picked on the map or cleared.
     */
    private List<MenuAction> getMapImageFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new SetMapValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), itemOptions, SetMapValueAction.MAP_IMAGE));
        result.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        return result;
    }

    /**
     * Barcode and QR image fields can be scanned again or cleared.
     */
    private List<MenuAction> getBarcodeFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new SetBarCodeValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewScan", "Scan"), itemOptions, SetBarCodeValueAction.IMAGE_TYPE));
        result.add(new PdfViewer.ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        return result;
    }

    /**
     * The toggle's label and direction are fixed when the list is built, from the checkbox's value
     * at that moment.
     */
    private List<MenuAction> getCheckboxFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new PdfViewer.ChangeCheckedStateAction(Utils.getLocalString("PDFCheckboxSelect", "Select"), Utils.getLocalString("PDFCheckboxDeselect", "Deselect"), itemOptions));
        result.add(new PdfViewer.ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        return result;
    }

    /**
     * Radio fields can be selected or have their group and enable value edited.
     */
    private List<MenuAction> getRadioFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new PdfViewer.CheckRadioButtonAction(Utils.getLocalString("PDFCheckboxSelect", "Select"), itemOptions));
        result.add(new EditRadioButtonOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), itemOptions));
        return result;
    }

    /**
     * "Choose value" appears only when the dropdown has options; editing options, font size and
     * clearing are offered only for fields the user added.
     */
    private List<MenuAction> getDropdownFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        if (itemOptions.options != null && !itemOptions.options.isEmpty()) {
            result.add(new ChooseDropdownValue("Choose value", itemOptions));
        }
        if (itemOptions.isUserField) {
            result.add(new EditDropdownFieldOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), itemOptions));
            result.add(new ChangeFontSizeAction(getContext(), "Font size", itemOptions, new ChangeFontSizeAction.FontChangedListener() {
                @Override
                public void fontChanged(PdfField field, int newFontSize) {
                    currentPageView.setFontSize(itemOptions, newFontSize);
                }
            }));
            result.add(new PdfViewer.ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        }
        return result;
    }

    /**
     * Signature fields can be redrawn or cleared.
     */
    private List<MenuAction> getSignatureFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), itemOptions, DrawImageAction.IMAGE_TYPE));
        result.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        return result;
    }

    /**
     * Image fields offer photo, library pick, drawing on the photo and clear.
     */
    private List<MenuAction> getImageFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", itemOptions, SetPhotoValueAction.PHOTO_TYPE));
        result.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", itemOptions, 1));
        result.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewAnnotate", "Draw on Photo"), itemOptions, DrawImageAction.IMAGE_TYPE));
        result.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        return result;
    }

    /**
     * Every text field can be edited; only fields the user added can change font size.
     */
    private List<MenuAction> getTextFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), itemOptions, getControlId()));

        if (itemOptions.isUserField) {
            result.add(new ChangeFontSizeAction(getContext(), "Font size", itemOptions, new ChangeFontSizeAction.FontChangedListener() {
                @Override
                public void fontChanged(PdfField field, int newFontSize) {
                    currentPageView.setFontSize(itemOptions, newFontSize);
                }
            }));
        }
        return result;
    }

    /**
     * Tells the user the restricted document cannot be edited and closes the form on OK.
     */
    private void passwordProtected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("This PDF document is protected from changes and not supported");
        builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NorranexApplication.getFormManager().popForm(new SFormValue(), false);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Any edit deletes the cached saved file and forgets it, then notifies the input listener if
     * one is set.
     */
    private void onUserInput() {
        if (savedFile != null) {
            savedFile.delete();
            savedFile = null;
        }
        if (inputListener != null) {
            inputListener.onUserInput();
        }
    }

    /**
     * Non-cancelable; confirming closes this control's form.
     */
    private void showNoPdfError() {
        new AlertDialog.Builder(getContext()).setMessage("No PDF document attached").setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, which) -> {
                    dialog.dismiss();
                    NorranexApplication.getFormManager().popForm(new SFormValue(controlId), false);
                })
                .show();
    }


    /**
     * Deletes the field from the current page.
     */
    class RemoveFieldAction extends ItemMenuAction {
        public RemoveFieldAction(String name, PdfField item) {
            super(name, item);
        }

        @Override
        public void run() {
            super.run();
            currentPageView.removeField(getItemOptions());
        }

        @Override
        public int getIcon() {
            return 0;
        }
    }

    /**
     * Runs the page script that starts interactive move and resize; for fieldId 7 the call is
     * "editSizeAndPosition(7, true);".
     */
    class EditSizeAndPositionAction extends ItemMenuAction {

        public EditSizeAndPositionAction(String name, PdfField item) {
            super(name, item);
        }

        @Override
        public void run() {
            currentPageView.getJsInterface().callJavascript("editSizeAndPosition(" + getItemOptions().fieldId + ", true);");
        }

        @Override
        public int getIcon() {
            return 0;
        }
    }

    /**
     * Shows the options as a single-choice list with the current value preselected; OK with
     * nothing checked clears the field, otherwise the checked option's value is written.
     */
    class ChooseDropdownValue extends ItemMenuAction {
        public ChooseDropdownValue(String name, PdfField item) {
            super(name, item);
        }

        @Override
        public void run() {
            super.run();
            List<MenuAction> actions = new ArrayList<>();
            for (Option option: getItemOptions().options) {
                actions.add(new SetDropdownValueAction(option, getItemOptions()));
            }
            final ArrayAdapter<MenuAction> adapter = new ArrayAdapter<MenuAction>(PdfViewer.this.getContext(),
                    android.R.layout.select_dialog_singlechoice, actions);

            final CustomListDialog menuDialog = new CustomListDialog(PdfViewer.this.getContext(), false, null);

            menuDialog.getListView().setAdapter(adapter);
            menuDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            String okLabel = Utils.getLocalString("okButton", "OK");
            menuDialog.setButton(DialogInterface.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CustomListDialog alertDialog = (CustomListDialog)dialog;
                    int index = alertDialog.getListView().getCheckedItemPosition();
                    // -1 is ListView.INVALID_POSITION, meaning no row is checked.
                    if (index == -1) {
                        new ClearFieldAction("", getItemOptions()).run();
                    } else {
                        SetDropdownValueAction action = (SetDropdownValueAction) adapter.getItem(index);
                        action.setFieldValueListener(currentPageView);
                        action.run();
                    }
                }
            });
            String cancelLabel = Utils.getLocalString("cancelButton", "Cancel");
            menuDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Finds the row whose option value equals the field's current value; no match leaves
            // -1, so no row starts checked.
            int checkedItem = -1;
            int index = 0;
            for (Option option: getItemOptions().options) {
                if (option.value.equals(getItemOptions().value)) {
                    checkedItem = index;
                    break;
                }
                index++;
            }

            menuDialog.setCanceledOnTouchOutside(false);
            menuDialog.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuDialog.getListView().setItemChecked(-1, true);
                }
            });
            menuDialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));
            menuDialog.getListView().setItemChecked(checkedItem, true);
            menuDialog.show();
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }
    }

    /**
     * Shows the option's title but writes its value into the field.
     */
    static class SetDropdownValueAction extends SetItemValueAction {
        private Option option;

        public SetDropdownValueAction(Option option, PdfField field) {
            super(option.title, field);
            this.option = option;
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(option.value);
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }
    }

    /**
     * Label and direction are decided at construction from the current value, which must be
     * non-null: for enable "Yes", disable "Off" and value "Off" the label is "Select" and run
     * writes "Yes".
     */
    static class ChangeCheckedStateAction extends SetItemValueAction {
        private boolean isCheckAction = true;

        public ChangeCheckedStateAction(String checkLabel, String uncheckLabel, PdfField item) {
            super(item.value.equals(item.enableValue) ? uncheckLabel : checkLabel, item);
            isCheckAction = item.value.equals(item.disableValue);
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(isCheckAction ? getItemOptions().enableValue : getItemOptions().disableValue);
        }

        @Override
        public int getIcon() {
            return R.drawable.checkbox;
        }
    }

    /**
     * Always writes the enable value; selecting an already selected radio writes the same value
     * again.
     */
    static class CheckRadioButtonAction extends SetItemValueAction {
        public CheckRadioButtonAction(String name, PdfField item) {
            super(name, item);
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(getItemOptions().enableValue);
        }

        @Override
        public int getIcon() {
            return R.drawable.checkbox;
        }
    }

    /**
     * Loads the page's existing radio group names as a JSON string array to suggest them, then
     * lets the user rename the group and change the enable value.
     */
    class EditRadioButtonOptions extends ItemMenuAction {
        public EditRadioButtonOptions(String name, PdfField item) {
            super(name, item);
        }

        @Override
        public void run() {
            super.run();
            currentPageView.getRadioGroups(new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    List<String> items = new ArrayList<>();
                    JsonArray array = new JsonParser().parse(result).getAsJsonArray();
                    for (JsonElement el: array) {
                        items.add(el.getAsString());
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(PdfViewer.this.getContext());
                    View dialogView = View.inflate(PdfViewer.this.getContext(), R.layout.edit_radio_options_dialog, null);
                    ImageButton groupButton = (ImageButton) dialogView.findViewById(R.id.show_groups_button);
                    final AutoCompleteTextView groupNameText = (AutoCompleteTextView) dialogView.findViewById(R.id.group_name_edit);
                    groupNameText.setText(getItemOptions().name);
                    final EditText valueText = (EditText) dialogView.findViewById(R.id.value_edit);
                    valueText.setText(getItemOptions().enableValue);
                    ((TextView) dialogView.findViewById(R.id.group_name_text)).setText(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group"));
                    ((TextView) dialogView.findViewById(R.id.value_text)).setText(Utils.getLocalString("pdfRadioEnableValue", "Enable Value"));
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(PdfViewer.this.getContext(), android.R.layout.simple_list_item_1, items);
                    groupNameText.setAdapter(adapter);

                    builder.setView(dialogView);
                    final AlertDialog groupsListDialog = builder.create();

                    groupsListDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String groupName = groupNameText.getText().toString();
                            String value = valueText.getText().toString();
                            // built as JSON so quotes and backslashes in user input are escaped
                            JsonObject fieldOptions = new JsonObject();
                            fieldOptions.addProperty("groupName", groupName);
                            fieldOptions.addProperty("value", value);
                            // The options object reaches the page as JSON text, for example
                            // {"groupName":"g1","value":"A"}.
                            currentPageView.setFieldOptions(getItemOptions(), fieldOptions.toString());
                            dialog.dismiss();
                        }
                    });
                    groupsListDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    groupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            groupNameText.showDropDown();
                        }
                    });
                    groupNameText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // OK is enabled only while both the group name and the value are
                            // non-blank; each watcher checks the other field too.
                            boolean enable = StringUtils.isNotBlank(s) && StringUtils.isNotBlank(valueText.getText());
                            groupsListDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    valueText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean enable = StringUtils.isNotBlank(s) && StringUtils.isNotBlank(groupNameText.getText());
                            groupsListDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    groupsListDialog.show();
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

        @Override
        public int getIcon() {
            return R.drawable.radio_button;
        }
    }

    /**
     * Edits a copy of the dropdown options, then sends them to the page as a JSON array such as
     * [{"title":"Red","value":"r"}].
     */
    class EditDropdownFieldOptions extends ItemMenuAction {
        public EditDropdownFieldOptions(String name, PdfField item) {
            super(name, item);
        }

        @Override
        public void run() {
            super.run();
            final PdfField itemOptions = getItemOptions();
            List<Option> options = new ArrayList<>();
            if (itemOptions.options != null) {
                options.addAll(itemOptions.options);
            }
            EditDropdownOptionsDialog dlg = new EditDropdownOptionsDialog(PdfViewer.this.getContext(), options);
            dlg.setTitle(Utils.getLocalString("pdfFieldPropertiesTitle", "Properties"));
            dlg.setEditCompleteListener(new EditDropdownOptionsDialog.OnEditCompleteListener() {
                @Override
                public void complete(List<Option> options) {
                    JsonArray array = new JsonArray();
                    for (Option option: options) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("title", option.title);
                        obj.addProperty("value", option.value);
                        array.add(obj);
                    }
                    currentPageView.setFieldOptions(itemOptions, array.toString());
                }
            });

            dlg.show();
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }
    }

    /**
     * Carries the text dialog's result to EditTextFieldValueAction through setExternalValue.
     */
    static class EditTextResult {
        public String text;
        public boolean isMultiline;
    }

    /**
     * Opens the text dialog with a request code registered on the result bus under type
     * "textEdit", so the reply comes back through onActivityResult and processTextEditResult into
     * setExternalValue.
     */
    class EditTextFieldValueAction extends SetValueFromActivityAction {
        public EditTextFieldValueAction(Context context, String actionLabel, PdfField item, String parentControlId) {
            super(context, actionLabel, item, parentControlId);
        }

        @Override
        public void setExternalValue(Object value) {
            EditTextResult result = (EditTextResult) value;
            Boolean fieldMultiline = getItemOptions().isMultiline;
            // Multiline is switched only for fields that carry a multiline flag and only when the
            // dialog's choice differs from it.
            if (fieldMultiline != null && fieldMultiline != result.isMultiline) {
                PdfViewer.this.setMultiline(getItemOptions(), result.isMultiline);
            }
            notifyValueChanged(result.text);
        }

        @Override
        public void run() {
            super.run();
            PdfField itemOptions = getItemOptions();
            CustomTextDialog dialog = new CustomTextDialog();
            dialog.setCancelable(false);
            dialog.setItemOptions(itemOptions);
            dialog.setParentControlId(PdfViewer.this.getControlId());
            // The multiline toggle is offered only for user-added TEXT fields that already have a
            // multiline flag.
            dialog.setCanChangeMultiline(itemOptions.isUserField && itemOptions.isMultiline != null && itemOptions.itemType == FieldType.TEXT);
            SBundle waitActivityResult = new SBundle(PdfViewer.this.getControlId());

            int requestCode = ActivityResultBus.getInstance().generateRequestCode(waitActivityResult);
            Bundle data = waitActivityResult.getBundle();
            data.putString("activityResultType", "textEdit");
            dialog.setRequestCodeForActivityResult(requestCode);
            dialog.show(((Activity) getContext()).getFragmentManager(), "TextEdit");
        }

        @Override
        public int getIcon() {
            return R.drawable.text_field;
        }
    }

    /**
     * Empties the field's value on the current page.
     */
    class ClearFieldAction extends ItemMenuAction {
        public ClearFieldAction(String name, PdfField item) {
            super(name, item);
        }

        @Override
        public void run() {
            super.run();
            currentPageView.clearField(getItemOptions());
        }

        @Override
        public int getIcon() {
            return R.drawable.clear_form;
        }
    }

    /**
     * Adds a whole radio group at once: after the user picks a group name and values, one radio
     * per value is created in a vertical column at the tapped point.
     */
    class AddRadioControlAction extends AddControlAction {

        private String groupName;
        private List<String> values;

        public AddRadioControlAction(String name) {
            super(name, FieldType.RADIO);
        }

        @Override
        public void run() {
            currentPageView.getRadioGroups(new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    List<String> items = new ArrayList<>();
                    JsonArray array = new JsonParser().parse(result).getAsJsonArray();
                    for (JsonElement el: array) {
                        items.add(el.getAsString());
                    }

                    AddRadioGroupDialog dlg = new AddRadioGroupDialog(PdfViewer.this.getContext(), R.style.CustomTheme_Dialog);
                    dlg.setGroups(items);
                    dlg.setEditCompleteListener(new AddRadioGroupDialog.OnEditCompleteListener() {
                        @Override
                        public void complete(String groupName, List<String> options) {
                            // Group and values are kept on the action because getFunctionParams
                            // reads them, so they must be set before it runs.
                            AddRadioControlAction.this.groupName = groupName;
                            AddRadioControlAction.this.values = options;
                            JsonObject params = new JsonObject();
                            params = getFunctionParams(params);

                            currentPageView.addMultipleUserFields(getControlType(), params.toString());
                        }
                    });
                    dlg.show();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }

        /**
         * Builds one control entry per value; group "g" with values A and B gives controls
         * [{"enableValue":"A","groupName":"g"},{"enableValue":"B","groupName":"g"}] plus
         * "alignment":"vertical", then the tap position from the superclass.
         */
        @Override
        protected JsonObject getFunctionParams(JsonObject params) {
            JsonArray array = new JsonArray();
            for (String value: values) {
                JsonObject object = new JsonObject();
                object.addProperty("enableValue", value);
                object.addProperty("groupName", groupName);
                array.add(object);
            }
            params.add("controls", array);
            params.addProperty("alignment", "vertical");

            return super.getFunctionParams(params);
        }

        @Override
        public int getIcon() {
            return R.drawable.radio_button;
        }
    }

    /**
     * Adds one user field of the given type; x and y hold the tap point, and -1 means no position
     * was set.
     */
    class AddControlAction extends MenuAction {

        private FieldType controlType;
        private int x = -1;
        private int y = -1;

        public AddControlAction(String name, FieldType controlType) {
            super(name);
            this.controlType = controlType;
        }

        @Override
        public int getIcon() {
            // Types without their own icon return 0.
            switch (controlType) {
                case TEXT:
                    return R.drawable.text_field;
                case STATIC_TEXT:
                    return R.drawable.static_text;
                case SIGNATURE:
                    return R.drawable.signature;
                case IMAGE:
                    return R.drawable.image_from_gallery;
                case CHECKBOX:
                    return R.drawable.checkbox;
                case DROPDOWN:
                    return R.drawable.dropdown_list;
                case RADIO:
                    return R.drawable.radio_button;
                case MAP_IMAGE:
                    return R.drawable.map_image;
                case BARCODE_IMAGE:
                case QR_CODE_IMAGE:
                    return R.drawable.barcode_image;
                default:
                    return 0;
            }
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Sends the new field's parameters to the current page and then counts the addition as
         * user input.
         */
        @Override
        public void run() {
            super.run();
            JsonObject params = new JsonObject();
            params = getFunctionParams(params);

            currentPageView.addUserField(controlType, params.toString());
            onUserInput();
        }

        /**
         * Position is sent only when both coordinates are set, and the subtype only when it is
         * non-blank; x 120, y 45 and a blank subtype give {"x":120,"y":45}.
         */
        protected JsonObject getFunctionParams(JsonObject params) {
            if (x != -1 && y != -1) {
                params.addProperty("x", x);
                params.addProperty("y", y);
            }
            if (StringUtils.isNotBlank(controlType.subtype)) {
                params.addProperty("subtype", controlType.subtype);
            }
            return params;
        }

        protected FieldType getControlType() {
            return controlType;
        }

    }

    /**
     * Saved across view recreation by getState; fieldForAction is the field needed to rebuild the
     * pending action's list, and activePage is the pager position.
     */
    private static class State implements Serializable {
        private static final long serialVersionUID = 758275682416618666L;

        public String stateString = "";
        public CurrentActionState currentActionState;
        public PdfField fieldForAction;
        public int activePage;
    }

    /**
     * Fetches the PDF for setValue; connectivity is noted before the download so a failure can be
     * reported as offline or as a missing document.
     */
    private class PdfFormDownloadTask extends FileDownloadTask {
        private boolean isPreview = false;
        private boolean notConnected = false;

        public PdfFormDownloadTask(Context context, String url, boolean showProgressDlg, boolean isPreview) {
            super(context, url, showProgressDlg);
            this.isPreview = isPreview;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage(Utils.getLocalString("pdfDownload", "Downloading PDF…"));
            if (!Utils.isConnected()) {
                notConnected = true;
            }
        }

        @Override
        protected File doInBackground(Void... params) {
            String url = getUrl();
            Timber.d("Load pdf from " + getUrl());
            if (url.startsWith("file://")) {
               return new File(Uri.parse(url).getPath());
            } else {
                return super.doInBackground(params);
            }
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            if (result != null && !isHasErrors()) {
                filePath = result.getPath();
                if (!filePath.startsWith("file://")) {
                    filePath = "file://" + result.getPath();
                }
                loadPdf();
            } else {
                if (notConnected) {
                    showNoConnectionError();
                } else {
                    showNoPdfError();
                }

            }
        }
    }
}
