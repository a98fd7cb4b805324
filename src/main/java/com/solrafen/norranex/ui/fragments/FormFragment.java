/*
 * Hosts a FormView and drives it through the fragment lifecycle. onCreateView reads the app config
 * and lets FormFragmentHelper either build a fresh form or restore one saved under
 * "mainSaveState", the key that onSaveInstanceState writes. Each time the options menu is prepared
 * it is rebuilt from two sources: custom items the form registers (group 1000, ids from 1001) and
 * standard Save/Clear/Submit/Reset items (group 100, ids 103/102/101/104) chosen by control type.
 * Selections are routed back to the view. The fragment also shows ads on some navigation actions
 * and handles login prompts and title changes reported by the view. formView is the shared state,
 * and the lifecycle and menu callbacks skip the form when it is null.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ads.SAds;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.ui.view.form.FormViewLayout;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import leakcanary.AppWatcher;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Registers itself as the view's login, title and menu provider in onCreateView and unregisters in
 * onDestroyView, so the view calls back into this fragment only while the view exists.
 */
public class FormFragment extends Fragment implements LoginListener, AppMenuProvider, FormView.NeedLoginListener, FormView.OnChangeTitleListener {

	/**
	 * Assigned in onCreateView and set back to null in onDestroyView; it stays null when the
	 * config was missing.
	 */
	private FormView formView = null;

	/**
	 * Applied to the Save item (id 103) on every menu prepare; changed through
	 * enableSaveOptionMenu.
	 */
	private boolean isEnableSaveButton = true;
	/**
	 * Items registered by the form; they stay until clearAllCustomMenuItems and survive menu
	 * rebuilds.
	 */
	private List<CustomMenuItem> customMenuItems = new ArrayList<>();
	/**
	 * Maps generated item ids to their actions; it is cleared and refilled on every prepare, so an
	 * id is meaningful only for the current menu.
	 */
	private HashMap<Integer, Runnable> customMenuItemsActions = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("onCreate");
		// Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
		// called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Timber.d("onCreateView");
		Config config = NorranexApplication.getConfig();

		if (config == null) {
			Timber.d("Config is null");
			// Returning no view leaves formView null, and onResume, onPause and
			// onPrepareOptionsMenu then skip the form.
			return null;
		}

		View view = inflater.inflate(R.layout.base_fragment, container, false);

		Bundle arguments = getArguments();
		formView = view.findViewById(R.id.form_view);
		formView.setNeedLoginListener(this);
		formView.setChangeTitleListener(this);
		formView.setAppMenuProvider(this);

		FormFragmentHelper formFragmentHelper = new FormFragmentHelper(arguments);
		// A saved instance state takes precedence; otherwise the helper builds a new state, which
		// may still load one passed in the arguments.
		if (savedInstanceState != null) {
			Serializable state = savedInstanceState.getSerializable("mainSaveState");
			formFragmentHelper.restoreState(formView, config, state);
		} else {
			formFragmentHelper.initNewState(formView, config);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Timber.d("onViewCreated");

		// Ads are shown only for the five listed actions; any other action, including a missing
		// one, skips them.
		NavigationAction navigationAction = (NavigationAction) this.getArguments().get("action_to");

		if (navigationAction == NavigationAction.DEFAULT
				|| navigationAction == NavigationAction.CHANGE_TAB
				|| navigationAction == NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT
				|| navigationAction == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW
				|| navigationAction == NavigationAction.NAVIGATION_BUTTON_CLICK) {
			showAd((FormViewLayout) view);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Timber.d("onCreateOptionsMenu");

		Config config = NorranexApplication.getConfig();

		if (config == null || formView == null) {
			return;
		}

		// Falls back to the app name when the form has no title, or an empty one.
		String title = formView.getTitle();
		if (StringUtils.isEmpty(title)) {
			title = config.getAppName();
		}

		NorranexApplication.getInstance().getAppModule().getActionBarPresenter().setTitle(getActivity(), title);
	}

	@Override
	public void onResume() {
		Timber.d("onResume");

		if (formView != null) {
			// Pending activity results are handed over before the view's own onResume runs.
			sendActivityResults();
			formView.onResume();
		}
		SAds.resume();
		super.onResume();
	}

	public void sendActivityResults() {
		formView.sendActivityResults(getActivityResults());
	}

	private Collection<SBundle> getActivityResults() {
		// Reads the bus's finished results, then clears them on the bus; only the map's values are
		// passed to the view.
		Map<Integer, SBundle> finishedResults = ActivityResultBus.getInstance().getFinishedResults();
		ActivityResultBus.getInstance().clearFinishedResults();
		return finishedResults.values();
	}

	@Override
	public void onStop() {
		Timber.i("onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Timber.d("onDestroyView");
		if (formView != null) {
			// Listeners are detached before the view is torn down, so the view no longer calls
			// back into this fragment afterwards.
			formView.setNeedLoginListener(null);
			formView.setChangeTitleListener(null);
			formView.setAppMenuProvider(null);
			formView.onDestroyView();
		}
		SAds.destroy();
		// Nulling the field makes the later callbacks skip the form.
		formView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Timber.i("onDestroy");
		super.onDestroy();
		// LeakCanary reports the fragment if it is not garbage collected after being destroyed.
		AppWatcher.INSTANCE.getObjectWatcher().watch(this);
	}

	@Override
	public void onPause() {
		Timber.d("onPause");
		if (formView != null) {
			formView.onPause();
		}
		SAds.pause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Timber.d("onSaveInstanceState");

		if (formView != null) {
			// Saved under the same key that onCreateView reads back.
			outState.putSerializable("mainSaveState", getFormState());
		}
		super.onSaveInstanceState(outState);
	}

	private void showAd(FormViewLayout formViewLayout) {
		// Nothing is shown when offline, when the config is missing or when ad removal was
		// purchased.
		if (!Utils.isConnected()) {
			return;
		}

		NorranexApplication norranexApplication = NorranexApplication.getInstance();
		Config config = NorranexApplication.getConfig();

		if (config == null) {
			return;
		}

		if (PurchaseHelper.isAdRemovePurchased()) {
			return;
		}

		//Interstitial
		InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
		// A bound of 0 or less disables interstitials. With a bound of 5, a count of 5 shows the
		// ad and resets the count to 0, while a count of 4 shows nothing.
		if (interstitialAdSettings != null && interstitialAdSettings.getRandomBound() > 0) {
			int adBoundsCount = norranexApplication.getAdBoundsCount();
			if (adBoundsCount >= interstitialAdSettings.getRandomBound()) {
				SAds.showInterstitial(getActivity(), interstitialAdSettings.getAdUnitId());

				Timber.d("Ad show: " + adBoundsCount + " : " + formView.getControl().toString());
				norranexApplication.setAdBoundsCount(0);
			}
		}


		//fixed banner
		AdSettings adSettings = formView.getControl().getAdSettings();
		// The banner comes from the current control's own ad settings, not from the app-wide
		// interstitial settings.
		if (adSettings != null && adSettings.isShowFixedBannerAd()) {
			String adUnitId = adSettings.getAdUnitId();
			String position = adSettings.getFixedPosition();
			// Only "bottom" changes the layout position, to 1; any other value keeps the layout's
			// default.
			if ("bottom".equals(position)) {
				formViewLayout.setAdditionalViewPosition(1);
			}
			SAds.showBanner(formViewLayout, adUnitId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A null result means the item was not handled here, so it falls through to super.
		Boolean result = null;
		if (item.getItemId() == android.R.id.home) {
			goBack();
			result = true;
		} else if (item.getGroupId() == 1000) {
			Runnable action = customMenuItemsActions.get(item.getItemId());
			if (action != null) {
				action.run();
			}
			result = true;
		} else if (item.getGroupId() == 100) {
			result = true;
			// Standard ids: 101 submit, 102 clear, 104 reset, 103 save; an unknown id in group 100
			// falls through to super.
			switch (item.getItemId()) {
				case 101:
					formView.formSubmit();
					break;
				case 102:
					// Both Clear and Reset also drop the saved data after changing the form.
					formView.formClear(true);
					formView.resetSavedData();
					break;
				case 104:
					formView.reset(true);
					formView.resetSavedData();
					break;
				case 103:
					formView.formSave();
					break;
				default:
					result = null;
					break;
			}
		}
		return result == null ? super.onOptionsItemSelected(item) : result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (formView == null) {
			return;
		}
		// Each fill removes its own group first, so repeated prepares do not duplicate items.
		fillCustomMenuItems(menu);
		fillStandardMenuItems(menu, formView.getControl());

		// findItem returns null when the current control offered no Save item.
		MenuItem item = menu.findItem(103);
		if (item != null) {
			item.setEnabled(isEnableSaveButton);
		}
	}

	private void fillCustomMenuItems(Menu menu) {
		customMenuItemsActions.clear();
		// Ids restart at 1001 on each prepare. A sub-menu holder uses an id but gets no action: a
		// plain item A and an item B with two sub-items give A=1001, B=1002, B's sub-items 1003
		// and 1004, and only 1001, 1003 and 1004 are mapped.
		Utils.Sequence counter = new Utils.Sequence(1001);
		int groupId = 1000;
		menu.removeGroup(groupId);

		for (CustomMenuItem menuItem : customMenuItems) {
			if (menuItem.subMenu.isEmpty()) {
				int itemId = counter.next();
				createMenuOption(menu, groupId, itemId, menuItem.title, menuItem.icon);
				customMenuItemsActions.put(itemId, menuItem.action);

			} else {
				MenuItem subMenuHolder = createMenuSubMenuHolder(menu, groupId, counter.next(), menuItem.title, menuItem.icon);
				for (CustomMenuItem subMenuItem : menuItem.subMenu) {
					int itemId = counter.next();
					// Sub-items keep group 1000, so onOptionsItemSelected routes them through the
					// custom actions map.
					createMenuOption(subMenuHolder.getSubMenu(), groupId, itemId, subMenuItem.title, subMenuItem.icon);
					customMenuItemsActions.put(itemId, subMenuItem.action);

				}
			}
		}
	}

	private void fillStandardMenuItems(Menu menu, Control control) {
		// The checks run in order and the first match wins; a control matching none of them gets
		// no standard items.
		boolean clear = false;
		boolean reset = false;
		boolean submit = false;
		boolean save = false;
		String submitLabel = null;
		int groupId = 100;
		menu.removeGroup(groupId);
		if (PdfFormControl.isPdfFormControl(control)) {
			PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);
			NavigationAction action = (NavigationAction) this.getArguments().get("action_to");
			// For a PDF form, DOCUMENT_UPLOAD_PDF_EDIT offers Save instead of Submit.
			if (action != NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
				submit = true;
				if (StringUtils.isNotBlank(pdfFormControl.getSubmitButtonLabel())) {
					submitLabel = pdfFormControl.getSubmitButtonLabel();
				}
			} else {
				save = true;
			}
			clear = pdfFormControl.isShowClearButton();
			reset = pdfFormControl.isShowResetButton();
		} else if (control instanceof UniversalForm) {
			UniversalForm universalForm = (UniversalForm) control;
			// A calculator form offers only Clear and ignores its button settings.
			if (universalForm.isCalculator()) {
				clear = true;
			} else {
				// Submit or Save appears only when the button is enabled and either shown on every
				// page or the last page is open; the button type picks which one.
				if (universalForm.isShowSubmitButton() && (universalForm.isSubmitButtonOnEachPage() || isOnLastPage())) {
					submit = universalForm.getSubmitButtonType() == UniversalForm.SUBMIT_BUTTON_TYPE_SUBMIT;
					save = universalForm.getSubmitButtonType() == UniversalForm.SUBMIT_BUTTON_TYPE_SAVE;
					if (StringUtils.isNotBlank(universalForm.getSubmitButtonLabel())) {
						submitLabel = universalForm.getSubmitButtonLabel();
					}
				}
				clear = universalForm.isShowClearButton();
				reset = universalForm.isShowResetButton();
			}
		} else if (control instanceof AbstractTableInput) {
			AbstractTableInput abstractTableInput = (AbstractTableInput) control;
			clear = abstractTableInput.isShowClearButton();
			reset = abstractTableInput.isShowResetButton();
			save = true;
		} else if (TableSelectionControl.isTableSelectionControl(control)) {
			save = true;
		} else if (control instanceof AbstractListInput) {
			clear = true;
			save = true;
		}

		// Items are added in the order Save, Clear, Submit, Reset.
		if (save) {
			createMenuOption(menu, groupId, 103, Utils.getLocalString("saveButton", "Save"), null);
		}

		if (clear) {
			createMenuOption(menu, groupId, 102, Utils.getLocalString("clearButton", "Clear"), null);
		}
		if (submit) {
			// A blank control label falls back to the localized "submitButton" string.
			if (submitLabel == null) {
				submitLabel = Utils.getLocalString("submitButton", "Submit");
			}
			createMenuOption(menu, groupId, 101, submitLabel, null);
		}
		if (reset) {
			createMenuOption(menu, groupId, 104, Utils.getLocalString("resetButton", "Reset"), null);
		}
	}

	private MenuItem createMenuSubMenuHolder(Menu menu, int groupId, int itemId, String title, Drawable icon) {
		// The holder is added under the given group and id, so removing the group clears it too.
		MenuItem subMenu = menu.addSubMenu(groupId, itemId, Menu.NONE, title).getItem();
		if (StringUtils.isNotBlank(title)) {
			subMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
			subMenu.setTitle(title);
		} else {
			subMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (icon != null) {
			subMenu.setIcon(icon);
		}

		return subMenu;
	}

	private MenuItem createMenuOption(Menu menu, int groupId, int itemId, String title, Drawable icon) {
		// Every option is shown in the action bar; a titled option also shows its text.
		MenuItem option = menu.add(groupId, itemId, Menu.NONE, title);
		if (StringUtils.isNotBlank(title)) {
			option.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
			option.setTitle(title);
		} else {
			option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (icon != null) {
			option.setIcon(icon);
		}

		return option;
	}

	private boolean isOnLastPage() {
		List<NorranexPage> pages = formView.getControl().getPages();
		int currentPage = formView.getCurrentPage();
		// A form without pages counts as being on its last page. With 3 pages, current page index
		// 2 returns true and index 1 returns false.
		return pages == null || currentPage == pages.size() - 1;
	}

	public FormView.State getFormState() {
		return formView.getState();
	}

	@Override
	public void needLogin() {
		// The form data is stored before leaving, so login does not lose entered values.
		formView.storeFormDataToDatabase();

		Config config = NorranexApplication.getConfig();
		// With no default login form, a login dialog is shown with this fragment as its listener;
		// otherwise the login form is pushed as a new form.
		if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			LoginFragment loginFragment = new LoginFragment();
			loginFragment.setLoginListener(this);
			loginFragment.show(ft, "dialog");
		} else {
			SFormValue loginFormValue = new SFormValue(config.getDefaultLoginFormId());
			NorranexApplication.getFormManager().pushForm(loginFormValue);
		}
	}

	@Override
	public void onChangeTitle(boolean needRefreshMenu, String newTitle) {
		Activity activity = getActivity();
		// getActivity is null while the fragment is detached, so the call is ignored then.
		if (activity == null) {
			return;
		}

		NorranexApplication.getInstance().getAppModule().getActionBarPresenter().setTitle(activity, newTitle);

		if (needRefreshMenu) {
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onLogin(UserLoginInfo userLoginInfo) {
		// Retries the submit once the user has logged in.
		formView.formSubmit();
	}

	public boolean goBack() {
		// The view gets the first chance to consume Back. Otherwise, when the tab holds more than
		// one form, the form is saved and closed; false leaves Back to the caller.
		boolean isProcessed = (formView != null && formView.onBackButtonPressed());
		if (isProcessed) {
			return true;
		}
		if (NorranexApplication.getFormManager().getCurrentTabSize() > 1) {
			formView.saveAndBack(false);
			return true;
		}
		return false;
	}

	@Override
	public void addCustomMenuItem(CustomMenuItem item) {
		customMenuItems.add(item);

		// Invalidating triggers onPrepareOptionsMenu, which rebuilds the custom items.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void addCustomMenuItems(List<CustomMenuItem> items) {
		customMenuItems.addAll(items);

		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void clearAllCustomMenuItems() {
		// The menu is invalidated only when something was actually removed.
		if (!customMenuItems.isEmpty()) {
			customMenuItems.clear();
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void enableSaveOptionMenu(boolean isEnabled) {
		isEnableSaveButton = isEnabled;

		getActivity().invalidateOptionsMenu();
	}

	public void saveFormData(Executor callback) {
		formView.saveFormData(callback, true);
	}

	public void notifyUnfinishedSubmissionsChanged() {
		if (formView != null) {
			formView.notifyUnfinishedSubmissionsChanged();
		}
	}

	public void notifySubmitSuccessfullyFinished(String controlId) {
		if (formView != null) {
			formView.notifySubmitSuccessfullyFinished(controlId);
		}
	}
}
