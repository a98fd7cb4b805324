/*
 * Defines the contract between the multiple-photo input view and its presenter. The presenter
 * decides which pick actions to offer and requests permissions through the view. It launches
 * camera, library, cloud or album screens with request codes, then pushes the resulting photo list
 * back through showPhotoItem or clearAll. SelectionItems carries each offered action from the
 * presenter to the dialog and back by its id.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.os.Bundle;

import com.solrafen.norranex.imageloader.Photo;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.mvpPresenters.BasePresenterContract;
import com.solrafen.norranex.ui.mvpPresenters.NorranexPresenterContract;
import com.solrafen.norranex.ui.mvpView.BaseViewContract;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.values.SPhotoSetValue;

import java.io.File;
import java.util.List;

import norranex.store2phone.com.permissiondispatcher.PermissionsReport;

public interface MultiplePhotoContract {
    /**
     * Passive side: it renders state and starts the screens, while the decisions and the request
     * codes come from the presenter.
     */
    interface View extends BaseViewContract<Presenter> {
        void setDrawableFactory(DrawableFactory drawableFactory);

        void setPadding(int left, int top, int right, int bottom);

        void showPhotoItem(List<Photo> list);

        void clearAll();

        void checkPermissions(String... permissions);

        boolean checkNeedShowingRationale(String permission);

        void showAlbum(int actionCode, Bundle args);

        /**
         * Each item's id is what the dialog hands back to Presenter.actionChosen; name is only the
         * label shown.
         */
        void showActionDialog(List<SelectionItems> list);

        void openLibrary(int actionCode);

        void openCamera(int actionCode, File imageFile);

        void openCloud(int actionCode);

        void showRationaleForPermission();

        void showLoading();

        void hideLoading();

        void showError(String message);

        void showError(int resId);

        void init();

        void setRequired(boolean required);

        void setEnabled(boolean isEnabled);

        void setViewMode(int viewMode);
    }

    /**
     * Also receives activity results and reports value changes, so one instance holds the
     * control's current photo set.
     */
    interface Presenter extends ViewLifecycleListener, BasePresenterContract, NorranexPresenterContract<SPhotoSetValue>, SCanBeChanged, WaitActivityResult {
        void addNewPhotoItem();

        void showPhotoItemInFullScreen(int position);

        void actionChosen(String action);

        void processPermissionReport(PermissionsReport permissionsReport);
    }

    class SelectionItems {
        String name;
        String id;

        public SelectionItems(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }
}
