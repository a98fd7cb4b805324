/*
 * Drives a multi-photo form input: it offers camera, library or cloud as sources, checks
 * permissions through the view, starts the chosen screen with a request code tied to this control,
 * and turns the returned files into the control's photo set. Each launch stores the control id and
 * an action tag in an SBundle, and onActivityResult uses both to route the result to the matching
 * handler. Results may be copied and compressed off the main thread before being prepended to the
 * value. setValue then clones the value, updates the view and notifies the value listener, while
 * setResult also signals user input. chosenAction carries the picked source across the
 * asynchronous permission round trip.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.InputTheme;
import com.solrafen.norranex.imageloader.Photo;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.validation.ValidationsFactory;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.zhihu.matisse.Matisse;

import id.zelory.compressor.Compressor;

import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import norranex.store2phone.com.permissiondispatcher.PermissionsReport;

import timber.log.Timber;

public class MultiplePhotoPresenter implements MultiplePhotoContract.Presenter {
    private static final String ACTION_NONE = "actionNone";
    private static final String ACTION_CAMERA = "actionCamera";
    private static final String ACTION_LIBRARY = "actionLibrary";
    private static final String ACTION_CLOUD = "actionCloud";
    private static final String ACTION_ALBUM = "actionAlbum";
    private static final String MULTIPLE_PHOTO_RESULT_ACTION = "multiplePhotoResultAction";
    private static final String PATH_CAMERA_KEY = "pathCameraKey";

    /**
     * Holds the background compression and copy jobs so onDestroyView can dispose them.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final MultiplePhotoInput control;
    private final MultiplePhotoContract.View viewContract;
    private SViewListener sViewListener;
    private UserInputListener userInputListener;
    private SPhotoSetValue value;
    /**
     * Source picked before the permission request; it is read when the permission report arrives,
     * so it must be set before checkPermissions is called.
     */
    private String chosenAction = ACTION_NONE;

    public MultiplePhotoPresenter(MultiplePhotoInput control, MultiplePhotoContract.View viewContract) {
        // Registers with the view before the fields are assigned, so any callback the view makes
        // from setPresenter would still see control as null.
        viewContract.setPresenter(this);
        this.control = control;
        this.viewContract = viewContract;
    }

    public void init(AppTheme appTheme, double scaleFactor) {
        InputTheme inputTheme = appTheme.getInputThemeByName(control.getInputThemeName());
        DrawableFactoryImpl drawableFactory = new DrawableFactoryImpl(scaleFactor, inputTheme);
        viewContract.setDrawableFactory(drawableFactory);
        // View mode 0 is read-only and 1 is editable.
        viewContract.setViewMode(control.isReadOnly() ? 0 : 1);
        // Theme padding is scaled and truncated to whole pixels, e.g. a left padding of 7 at scale
        // 1.5 gives 10.5, passed as 10.
        viewContract.setPadding((int) (inputTheme.getPadding().getLeft() * scaleFactor),
                (int) (inputTheme.getPadding().getTop() * scaleFactor),
                (int) (inputTheme.getPadding().getRight() * scaleFactor),
                (int) (inputTheme.getPadding().getBottom() * scaleFactor));
        // Runs last, once the drawable factory, mode and padding are already set.
        viewContract.init();
    }

    @Override
    public void addNewPhotoItem() {
        List<MultiplePhotoContract.SelectionItems> actionItems = new ArrayList<>();
        if (control.isAllowTakePhoto()) {
            String localName = Utils.getLocalString("takePhotoOption", "Take a Photo");
            actionItems.add(new MultiplePhotoContract.SelectionItems(localName, ACTION_CAMERA));
        }
        if (control.isAllowChooseFromLibrary()) {
            String libraryName = Utils.getLocalString("chooseLibraryOption", "Choose from library");
            actionItems.add(new MultiplePhotoContract.SelectionItems(libraryName, ACTION_LIBRARY));
            // Allowing the library also adds the cloud option, so with the library enabled the
            // list has at least two entries and the dialog is shown; only camera alone reaches the
            // single-item path.
            actionItems.add(new MultiplePhotoContract.SelectionItems("From cloud storage", ACTION_CLOUD));
        }
        // When no source is allowed, tapping add does nothing.
        if (actionItems.isEmpty()) {
            return;
        }
        if (actionItems.size() == 1) {
            // With one option the dialog is skipped, e.g. camera alone goes straight to the camera
            // permission check.
            actionChosen(actionItems.get(0).id);
        } else {
            viewContract.showActionDialog(actionItems);
        }
    }

    @Override
    public void showPhotoItemInFullScreen(int position) {
        SBundle sBundle = new SBundle(control.getControlId());
        // Tagged as album so the edited list coming back is routed to processAlbumResult.
        sBundle.getBundle().putString(MULTIPLE_PHOTO_RESULT_ACTION, ACTION_ALBUM);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // Assumes the value has been set and its data is an ArrayList, because the bundle needs a
        // Serializable list.
        ArrayList<SPhotoSetValue.PhotoItem> data = (ArrayList<SPhotoSetValue.PhotoItem>) getValue().getData();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POSITION", position);
        bundle.putSerializable("KEY_IMAGES", data);
        // The full-screen album gets the start position and the control's share, delete and edit
        // rights.
        bundle.putBoolean("sharing_enabled", control.hasSharePermission());
        bundle.putBoolean("removing_enabled", control.hasDeletePermission());
        bundle.putBoolean("editing_enabled", control.hasEditPermission());
        viewContract.showAlbum(requestCode, bundle);
    }

    @Override
    public void actionChosen(String action) {
        switch (action) {
            case ACTION_CAMERA:
                chosenAction = ACTION_CAMERA;
                // The camera opens only after processPermissionReport sees the permission granted.
                viewContract.checkPermissions(Manifest.permission.CAMERA);
                break;
            case ACTION_LIBRARY:
                chosenAction = ACTION_LIBRARY;
                viewContract.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            // Cloud needs no permission and opens at once; execution then continues into the next
            // case, so chosenAction ends as ACTION_NONE.
            case ACTION_CLOUD:
                chosenAction = ACTION_CLOUD;
                openCloud();
            case ACTION_NONE:
            default:
                chosenAction = ACTION_NONE;
                break;
        }
    }

    private void openCamera() {
        // The target file is created before launch and its path is stored in the bundle, because
        // the camera result is matched back to this path.
        File imageFile = getImageFile();
        SBundle sBundle = new SBundle(getControlId());
        sBundle.getBundle().putString(MULTIPLE_PHOTO_RESULT_ACTION, ACTION_CAMERA);
        sBundle.getBundle().putString(PATH_CAMERA_KEY, imageFile.getAbsolutePath());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openCamera(requestCode, imageFile);
    }

    private File getImageFile() {
        // The file name is the current time in milliseconds plus .jpg, inside the app's photos
        // storage.
        return InternalStorageProvider.getInstance().getAppStorage().photos().newFile(System.currentTimeMillis() + ".jpg");
    }

    private void openLibrary() {
        SBundle sBundle = new SBundle(control.getControlId());
        sBundle.getBundle().putString(MULTIPLE_PHOTO_RESULT_ACTION, ACTION_LIBRARY);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openLibrary(requestCode);
    }

    private void openCloud() {
        SBundle sBundle = new SBundle(control.getControlId());
        sBundle.getBundle().putString(MULTIPLE_PHOTO_RESULT_ACTION, ACTION_CLOUD);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openCloud(requestCode);
    }

    @Override
    public boolean onActivityResult(SBundle activityResult) {
        // Cancelled or failed results, and results for another control, return false; a matching
        // OK result returns true even when the action tag matches no case.
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        if (!getControlId().equals(activityResult.getControlId())) {
            return false;
        }
        // The action tag stored at launch picks the handler; a missing tag becomes an empty string
        // and matches no case.
        switch (activityResult.getBundle().getString(MULTIPLE_PHOTO_RESULT_ACTION, "")) {
            case ACTION_CAMERA:
                processCameraResult(activityResult);
                break;
            case ACTION_LIBRARY:
                processLibraryResult(activityResult);
                break;
            case ACTION_ALBUM:
                processAlbumResult(activityResult);
                break;
            case ACTION_CLOUD:
                processCloudResult(activityResult);
                break;
        }
        return true;
    }

    @Override
    public void processPermissionReport(PermissionsReport permissionsReport) {
        // A permission absent from the manifest is reported as an error instead of being
        // requested.
        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
            viewContract.showError(R.string.permissionsErrorMessage);
            return;
        }
        if (permissionsReport.isAllPermissionsGranted()) {
            // Only camera and library go through permissions; any other chosenAction does nothing
            // here.
            switch (chosenAction) {
                case ACTION_CAMERA:
                    openCamera();
                    break;
                case ACTION_LIBRARY:
                    openLibrary();
                    break;
            }
        } else {
            // At most one rationale is shown, for the first denied dangerous permission that needs
            // it; if none needs it, nothing is shown.
            for (String dangerousPermissionName : permissionsReport.getDangerousPermissionName()) {
                if (viewContract.checkNeedShowingRationale(dangerousPermissionName)) {
                    viewContract.showRationaleForPermission();
                    break;
                }
            }
        }
    }

    /**
     * Required state is on only for a required control whose value is null or fails the empty
     * validation, meaning a status other than 0.
     */
    private boolean needRequiredState() {
        if (!control.isRequired()) {
            return false;
        }
        if (getValue() == null) {
            return true;
        }
        return ValidationsFactory.empty().validate(getValue()).getStatus() != 0;
    }

    private void processCameraResult(SBundle activityResult) {
        // The path was saved when the camera was launched, and it is read back from the returned
        // bundle.
        String path = activityResult.getBundle().getString(PATH_CAMERA_KEY);
        if (path == null) {
            showLoadImageError();
        } else {
            processingPhotosFromResult(Lists.newArrayList(path));
        }
    }

    private void processLibraryResult(SBundle activityResult) {
        // Matisse returns the picked files as paths; a null list is shown as a load error.
        List<String> result = Matisse.obtainPathResult(activityResult.getData());
        if (result == null) {
            showLoadImageError();
        } else {
            processingPhotosFromResult(result);
        }
    }

    private void showLoadImageError() {
        viewContract.showError("Image failed to load");
    }

    private void processingPhotosFromResult(List<String> photosUri) {
        int resolutionInPx = getResolutionInPx(control.getResolution());
        // Resolution type 0 or any unmapped value gives 0 px, and the photos are added as they
        // are; otherwise they are compressed first.
        if (resolutionInPx == 0) {
            addPhotos(photosUri);
        } else {
            compressPhoto(photosUri, resolutionInPx);
        }
    }

    /**
     * Wraps each path as a PhotoItem and inserts the batch at index 0, so the new photos come
     * first in their picked order. It needs setValue to have run once, since value starts null.
     */
    private void addPhotos(List<String> paths) {
        ArrayList<SPhotoSetValue.PhotoItem> photoItems = new ArrayList<>();
        for (String path : paths) {
            photoItems.add(new SPhotoSetValue.PhotoItem(path, null));
        }
        SPhotoSetValue value = getValue();
        value.addAll(0, photoItems);
        setResult(value);
    }

    private void compressPhoto(List<String> photosUri, final int finalMaxWidth) {
        // Loading stays visible until CustomSingleObserver hides it on success or on error.
        viewContract.showLoading();
        Observable.fromIterable(photosUri)
                .map(photoPath -> {
                    try {
                        return compress(photoPath, finalMaxWidth);
                    } catch (IOException e) {
                        // The checked IOException is wrapped so the stream can carry it to
                        // onError, which shows a single load error for the whole batch.
                        throw Exceptions.propagate(e);
                    }
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CustomSingleObserver());
    }

    /**
     * Compresses into a new timestamped file from getImageFile and returns that new file's path.
     */
    private String compress(String photoPath, int maxWidth) throws IOException {
        File imageFile = getImageFile();
        File photoFile = new File(photoPath);
        File compressedPhotoFile = new Compressor().setMaxSize(maxWidth).compressToFile(photoFile, imageFile);
        return compressedPhotoFile.getAbsolutePath();
    }

    private void processCloudResult(SBundle activityResult) {
        Intent data = activityResult.getData();
        List<Uri> list = new ArrayList<>();

        // Multi-select results come in ClipData; a single pick comes as the intent's data Uri.
        if (data.getClipData() != null) {
            int count = data.getClipData().getItemCount();
            int currentItem = 0;
            while (currentItem < count) {
                Uri imageUri = data.getClipData().getItemAt(currentItem).getUri();
                list.add(imageUri);
                currentItem++;
            }
        } else if (data.getData() != null) {
            list.add(data.getData());
        }
        // An empty selection shows an error and never shows loading.
        if (list.isEmpty()) {
            showLoadImageError();
            return;
        }
        final int finalMaxWidth = getResolutionInPx(control.getResolution());
        viewContract.showLoading();
        Observable.fromIterable(list)
                .filter(uri -> FileUtils.isImageMimeType(FileUtils.getMimeType(NorranexApplication.getContext(), uri)))
                .map(this::copyPictureFromLibrary)
                .map(photoPath -> {
                    // Cloud files are always copied, and are compressed only when a resolution is
                    // set, e.g. a type mapping to 0 px keeps the copied file as is.
                    if (finalMaxWidth == 0) {
                        return photoPath;
                    }
                    return compress(photoPath, finalMaxWidth);
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CustomSingleObserver());
    }

    private String copyPictureFromLibrary(Uri uri) {
        File imageFile = getImageFile();
        if (imageFile == null) return null;
        InputStream inputStream = null;
        try {
            inputStream = NorranexApplication.getContext().getContentResolver().openInputStream(uri);
            FileUtils.writeStreamToFile(inputStream, imageFile);
        } catch (Exception e) {
            // Failures are logged and turned into a null path rather than thrown.
            Timber.e(e);
            return null;
        }
        return imageFile.getAbsolutePath();
    }

    private void processAlbumResult(SBundle activityResult) {
        // The album screen returns the whole list, which replaces the current data entirely rather
        // than being merged.
        ArrayList<SPhotoSetValue.PhotoItem> images = (ArrayList<SPhotoSetValue.PhotoItem>) activityResult.getData().getSerializableExtra("KEY_IMAGES");
        SPhotoSetValue photoSet = getValue();
        photoSet.setData(images);
        setResult(photoSet);
    }

    /**
     * Used for changes that come from the user; setValue on its own does not fire the user-input
     * listener.
     */
    private void setResult(SPhotoSetValue val) {
        setValue(val);
        notifyUserInputListener();
    }

    @Override
    public SPhotoSetValue getValue() {
        return value;
    }

    @Override
    public void setValue(SPhotoSetValue value) {
        // Null becomes an empty set for this control; otherwise the result of value.clone with
        // this control id is stored.
        if (value == null) {
            this.value = new SPhotoSetValue(getControlId());
        } else {
            this.value = value.clone(getControlId());
        }
        // Runs after this.value is assigned, so needRequiredState never sees null here.
        viewContract.setRequired(needRequiredState());
        if (this.value.isEmpty()) {
            viewContract.clearAll();
        } else {
            List<SPhotoSetValue.PhotoItem> data = this.value.getData();
            // Each PhotoItem is wrapped as a Photo for the view's image loader.
            List<Photo> photoItems = new ArrayList<>(data.size());
            for (SPhotoSetValue.PhotoItem item : data) {
                photoItems.add(new Photo(item));
            }
            viewContract.showPhotoItem(photoItems);
        }
        // Every setValue, including calls from outside, reports to the value listener whenever it
        // wants updates.
        notifyValueChanged();
    }

    @Override
    public void onAttachedView() {
        //Do nothing
    }

    @Override
    public void onDetachedView() {
        //Do nothing
    }

    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        viewContract.setEnabled(isEnabled);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    @Override
    public void onDestroyView() {
        // Disposes pending compression and copy jobs so their callbacks do not reach the view, and
        // drops both listeners.
        compositeDisposable.clear();
        sViewListener = null;
        userInputListener = null;
    }

    private void notifyValueChanged() {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(getValue());
        }
    }

    private void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    /**
     * Maps the control's resolution type to a max pixel size: 3 gives 640, 2 gives 1280, 1 gives
     * 1920, and anything else gives 0, which disables compression.
     */
    public static int getResolutionInPx(int resolutionType) {
        switch (resolutionType) {
            case 3:
                return 640;
            case 2:
                return 1280;
            case 1:
                return 1920;
        }
        return 0;
    }

    /**
     * Shared by compressPhoto and processCloudResult; it receives the list of final file paths for
     * one batch.
     */
    private class CustomSingleObserver implements SingleObserver<List<String>> {
        @Override
        public void onSubscribe(Disposable d) {
            compositeDisposable.add(d);
        }

        @Override
        public void onSuccess(List<String> value) {
            viewContract.hideLoading();
            addPhotos(value);
        }

        @Override
        public void onError(Throwable e) {
            viewContract.hideLoading();
            showLoadImageError();
        }
    }
}
