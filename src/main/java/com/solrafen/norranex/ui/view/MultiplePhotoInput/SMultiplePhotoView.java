/*
 * Works as a horizontal photo-strip form input that only displays photos and runs intents, while a
 * MultiplePhotoContract presenter holds the value, permission logic and activity-result handling.
 * The presenter drives the view through showActionDialog, openCamera, openLibrary, openCloud,
 * showAlbum, the loading methods and showPhotoItem, and the view sends taps, the enabled state,
 * listeners and results back to it. setDrawableFactory and setViewMode must be called before init,
 * because init and createAdapter read both, and setPresenter must come before any callback.
 * Several methods cast the context to Activity, so the view must be inflated inside an Activity.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.GlideRequest;
import com.solrafen.norranex.imageloader.Photo;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.itemDecorations.BothSidesOfOffsetItemDecoration;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.CustomViewStates;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.List;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SMultiplePhotoView extends FrameLayout implements RecyclerView.OnItemTouchListener, ViewLifecycleListener, AddingPhotoSetRecyclerAdapter.OnPhotoAddingListener, MultiplePhotoContract.View,
        PhotoSetRecyclerAdapter.OnPhotoClickListener, SCanBeChanged, SView<SPhotoSetValue>, WaitActivityResult {

    /**
     * Supplies the background and the "add" action drawable; init and createAdapter dereference
     * it, so it must be set first.
     */
    private DrawableFactory drawableFactory;
    private PhotoSetRecyclerAdapter adapter;
    private MultiplePhotoContract.Presenter presenter;
    /**
     * Set by setRequired and read by onCreateDrawableState to add the custom required state.
     */
    private boolean needRequiredState = false;
    /**
     * Only read by createAdapter, so a change made after init leaves the existing adapter
     * unchanged.
     */
    private int viewMode = 1;

    RecyclerView recyclerView;
    ProgressBar progressBar;

    public SMultiplePhotoView(@NonNull Context context) {
        super(context);

        // With attachToRoot true the inflated layout becomes children of this FrameLayout, so the
        // lookups below search those children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.multiple_photo_view, this, true);

        recyclerView = view.findViewById(R.id.multiple_photo_recycler_view);
        progressBar = view.findViewById(R.id.multiple_photo_progress_bar);
    }

    @Override
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void init() {
        // Calls createAdapter below, which branches on viewMode, so setViewMode must already have
        // run.
        setBackground(drawableFactory.getBackgroundDrawable(getContext()));

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = createLayoutManager();
        recyclerView.setLayoutManager(mLayoutManager);

        int space = getResources().getDimensionPixelSize(R.dimen.multiple_photo_padding);
        BothSidesOfOffsetItemDecoration decoration = new BothSidesOfOffsetItemDecoration(space, 1);
        recyclerView.addItemDecoration(decoration);

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        // Registers this view so onInterceptTouchEvent can swallow strip gestures while disabled.
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public void setPresenter(MultiplePhotoContract.Presenter presenter) {
        this.presenter = presenter;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * One Glide request is configured here and shared by every cell, with color placeholders shown
     * during load and on failure.
     */
    public PhotoSetRecyclerAdapter createAdapter() {
        GlideRequest<Drawable> drawableGlideRequest = GlideApp.with(this)
                .asDrawable()
                .centerCrop()
                .placeholder(R.color.placeholder_color)
                .error(R.color.error_color);
        // only view mode 1 gets the "add photo" action cell
        if(viewMode != 1) {
            return new PhotoSetRecyclerAdapter(this, drawableGlideRequest);
        }

        Drawable actionDrawable = drawableFactory.getActionDrawable(getContext());
        // Passing this as the adding listener is what routes the action cell's tap to onAddPhoto.
        return new AddingPhotoSetRecyclerAdapter(this, drawableGlideRequest, this, actionDrawable);
    }

    @Override
    public void showActionDialog(final List<MultiplePhotoContract.SelectionItems> selectionItems) {
        // Labels are copied in list order, so the dialog's "which" index maps straight back to an
        // entry; tapping the second label gives which = 1 and sends selectionItems.get(1).id to
        // the presenter.
        int size = selectionItems.size();
        String[] items = new String[size];
        for(int i = 0; i < size; i++) {
            items[i] = selectionItems.get(i).name;
        }

        DialogInterface.OnClickListener listener = (dialog, which) -> presenter.actionChosen(selectionItems.get(which).id);

        String cancelButton = Utils.getLocalString("cancelButton", "Cancel");

        // The negative button has a null listener, so Cancel only dismisses and the presenter is
        // not told.
        new AlertDialog
                .Builder(getContext())
                .setItems(items, listener)
                .setCancelable(true)
                .setNegativeButton(cancelButton, null)
                .create()
                .show();
    }

    @Override
    public void openCamera(int requestCode, File file) {
        // The camera app writes the full image into the given file through a FileProvider URI, and
        // the grant lets that app write to it.
        Uri photoURI = FileUtils.convertUriForFileProvider(getContext(), file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        FileUtils.grantUriPermissionForFileProvider(getContext(), photoURI, intent);

        Activity activity = (Activity) getContext();
        // When no camera app resolves the intent, a toast is shown and no result ever reaches the
        // presenter for this request code.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(getContext(), "Camera not found on device", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openLibrary(int requestCode) {
        // Uses the Matisse picker for up to 100 numbered images, locked to portrait; the selection
        // comes back through the host Activity's result for requestCode.
        Matisse
                .from((Activity) getContext())
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(100)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(new GlideEngine())
                 .forResult(requestCode);
    }

    @Override
    public void openCloud(int requestCode) {
        Activity activity = (Activity) getContext();
        // Asks any content provider for one or more openable images, wrapped in a chooser; when
        // nothing resolves, the case is logged and shown as a toast.
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");
        String pickTitle = "Select Picture";
        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
        if (chooserIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(chooserIntent, requestCode);
        } else {
            Timber.e("No image sources found on device");
            Toast.makeText(activity,  "No image sources found on device", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showLoading() {
        // The recycler and the progress bar swap visibility, so only one of them is on screen at a
        // time; hideLoading reverses this.
        recyclerView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
    }

    @Override
    public void showPhotoItem(List<Photo> photos) {
        adapter.setItems(photos);
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(int messageId) {
        // Resolves the string resource and reuses the same long toast.
        showError(getContext().getString(messageId));
    }

    @Override
    public void clearAll() {
        adapter.clear();
    }

    @Override
    public void checkPermissions(String... permissions) {
        // The context must be an RxPermissionDispatcherActivity; the permission report is handed
        // to the presenter, which decides what to do next.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
                .requestReport(permissions)
                .subscribe(permissionsReport -> presenter.processPermissionReport(permissionsReport));
    }

    @Override
    public void showRationaleForPermission() {
        PermissionDialog.Builder
                .withContext(getContext())
                .setMessage("These permissions are necessary for you to be able to add photos to the input.")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    @Override
    public boolean checkNeedShowingRationale(String permission) {
        return RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), permission);
    }

    @Override
    public void showAlbum(int requestCode, Bundle bundle) {
        Context context = getContext();

        // Opens the full-screen gallery with the bundle the presenter built; its result returns
        // under requestCode.
        Intent intent = new Intent(context, FullScreenImageGalleryActivity.class);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public void setDrawableFactory(DrawableFactory drawableFactory) {
        this.drawableFactory = drawableFactory;
    }

    @Nullable
    @Override
    public SPhotoSetValue getValue() {
        // The value lives in the presenter, so it must be set before getValue or setValue is
        // called.
        return presenter.getValue();
    }

    @Override
    public void setValue(@Nullable SPhotoSetValue value) {
        presenter.setValue(value);
    }

    @Nullable
    @Override
    public String getControlId() {
        return presenter.getControlId();
    }

    /**
     * getControlId reads from the presenter, so whatever id is passed here is dropped.
     */
    @Override
    public void setControlId(@Nullable String controlId) {
        // immutable id
    }

    @Override
    public void setSViewListener(@Nullable SViewListener sViewListener) {
        presenter.setSViewListener(sViewListener);
    }

    @Override
    public boolean isViewEnabled() {
        // Reads the View's own enabled flag, whereas setViewEnabled goes through the presenter
        // instead of calling setEnabled directly.
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        presenter.setViewEnabled(enabled);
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
    public boolean onActivityResult(@Nullable SBundle sBundle) {
        // Returns the presenter's answer on whether it handled the result.
        return presenter.onActivityResult(sBundle);
    }

    @Override
    public void onPhotoClick(int position) {
        presenter.showPhotoItemInFullScreen(position);
    }

    @Override
    public void onAddPhoto() {
        presenter.addNewPhotoItem();
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        presenter.setUserInputListener(userInputListener);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot in the state array, for the required state merged below.
        final int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState) {
            mergeDrawableStates(states, CustomViewStates.REQUIRED_STATE_SET);
        }
        return states;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skips unchanged values; otherwise it updates the View and then the adapter, which must
        // already exist, so init has to have run.
        if(enabled == isEnabled()) return;
        super.setEnabled(enabled);
        adapter.setEnabled(enabled);
    }

    @Override
    public void setRequired(boolean required) {
        if (needRequiredState == required) {
            return;
        }
        // refreshDrawableState rebuilds the states through onCreateDrawableState, so the
        // background can show the required look.
        needRequiredState = required;
        adapter.setRequired(required);
        refreshDrawableState();
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Returning true while disabled makes the RecyclerView send the rest of the gesture to the
        // empty onTouchEvent below. Cell taps and scrolling are therefore ignored.
        return !isEnabled();
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onDestroyView() {
        // Forwards teardown to the presenter.
        presenter.onDestroyView();
    }
}
