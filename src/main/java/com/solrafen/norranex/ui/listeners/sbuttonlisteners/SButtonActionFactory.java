/*
 * Maps a tapped SView to the Executor for its action. getListener finds the view's Control by id,
 * first among the buttons given to the builder and then in the app config. It then walks an
 * ordered chain of type checks where the first match wins, so a control that fits several checks
 * gets the earliest action. The builder fields are read only inside getListener, so set them
 * first. parentView must be set, because nearly every branch takes its context. The subscription
 * check comes before any type, and opening as a form is the last resort before null.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AddToCartButton;
import com.solrafen.norranex.config.controls.AddToContactsButton;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.CallButton;
import com.solrafen.norranex.config.controls.ClearButton;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.EmailButton;
import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.ForgotPasswordButton;
import com.solrafen.norranex.config.controls.GetDirectionsButton;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.PostFacebookButton;
import com.solrafen.norranex.config.controls.PostTwitterButton;
import com.solrafen.norranex.config.controls.ReminderButton;
import com.solrafen.norranex.config.controls.RemoveAccountButton;
import com.solrafen.norranex.config.controls.ResetButton;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.config.controls.SendSMSButton;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.config.controls.SignupButton;
import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SAudioInputView;
import com.solrafen.norranex.ui.view.SDocumentInputView;
import com.solrafen.norranex.ui.view.SImageInputView;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.ui.view.SOfflineButtonProgressView;
import com.solrafen.norranex.ui.view.STrackingButtonViewContract;
import com.solrafen.norranex.ui.view.SVideoInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewProgressWrapper;
import com.solrafen.norranex.ui.view.form.FormView;

import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Gives the action of a tapped control view, from the control's type. The builder is given the
 * controls around the view, the value of the form (or list row) they belong to, the row's key, and
 * the view that holds them.
 */
public class SButtonActionFactory {

    /**
     * Passed only to ForgotPasswordListener.
     */
    private NewNorranexRequestor requestor;
    /**
     * Gives every action its context; ClearButton and ResetButton act only when it is a FormView,
     * and the navigation action gets it as a FormView or null.
     */
    private View parentView;
    /**
     * Starts empty rather than null, but setButtons may still store null, which findControl
     * allows.
     */
    private List<Control> buttons = Collections.emptyList();
    /**
     * May be null; most branches pass it on unchecked, and only the add-to-cart branch tests it.
     */
    private SFormValue formValue;
    /**
     * Browser actions learn only whether it is set, while payment, invisible-submit and
     * form-opening actions get its value.
     */
    private String key;

    /**
     * Each setter returns this, so the builder calls can be chained before getListener.
     */
    public SButtonActionFactory setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    public SButtonActionFactory setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Null when the view's control has no action.
     */
    public Executor getListener(SView view) {
        // Looked up by the view's control id, so a view whose id matches no button and no config
        // control gets no action.
        Control control = findControl(view.getControlId());
        if (control == null) {
            Timber.e("Control %s of the tapped view is not found", view.getControlId());
            return null;
        }
        // Runs before any type check, so a locked control never reaches its own action.
        if (Utils.needSubscription(control)) {
            return new NeedSubscriptionListener(control.getControlId());
        }
        if (control instanceof NavigationButton) {
            // The navigation action gets the parent as a FormView only when it is one; otherwise
            // it gets null.
            FormView parentFormView = parentView instanceof FormView ? (FormView) parentView : null;
            return new SNavigationButtonClick(parentView.getContext(), (NavigationButton) control, parentFormView);
        }
        // Every branch below takes its context from the parent view, so parentView must not be
        // null.
        Context context = parentView.getContext();
        if (control instanceof CallButton) {
            return new CallListener(context, (CallButton) control, formValue);
        }
        if (control instanceof SendSMSButton) {
            return new SendSMSListener(context, (SendSMSButton) control, formValue);
        }
        if (control instanceof EmailButton) {
            return new EmailListener(context, (EmailButton) control, formValue);
        }
        if (control instanceof EmailPhotoButton) {
            // The photo comes from the camera or the library; EmailPhotoView mails it when it arrives.
            ChooseActionListener chooseAction = new ChooseActionListener(context);
            // The camera option is added before the library option.
            chooseAction.addExecutor(new TakePhotoListener(context, control));
            chooseAction.addExecutor(new ChooseFromLibraryListener(context, control));
            return chooseAction;
        }
        if (control instanceof AddToContactsButton) {
            return new AddToContactsListener(context, (AddToContactsButton) control, formValue);
        }
        if (control instanceof GetDirectionsButton) {
            return new GetDirectionsListener(context, (GetDirectionsButton) control, formValue);
        }
        // Outside a FormView this falls through, and the ClearButton goes on through the checks
        // below, ending in opensForm or null.
        if (control instanceof ClearButton && parentView instanceof FormView) {
            return () -> ((FormView) parentView).formClear(true);
        }
        if (control instanceof ResetButton && parentView instanceof FormView) {
            return () -> ((FormView) parentView).reset(true);
        }
        if (control instanceof PostFacebookButton) {
            return new PostFacebookListener(context, (PostFacebookButton) control, formValue);
        }
        if (control instanceof PostTwitterButton) {
            return new PostTwitterListener(context, (PostTwitterButton) control, formValue);
        }
        // Unlike the intent buttons above, sharing also gets the tapped view, the nearby buttons
        // and the parent view.
        if (control instanceof ShareButton) {
            return new ShareSubmit((ShareButton) control, view, formValue, buttons, parentView);
        }
        if (control instanceof BrowserButton) {
            // The last argument is true exactly when a row key was set.
            return new BrowserButtonClickListener(control.getControlId(), (BrowserButton) control, context, formValue, key != null);
        }
        // A full-screen browser opens in the form of the button that wraps it.
        if (control.getWrappedControl() instanceof BrowserButton) {
            // The listener gets the wrapper's id but the settings of the wrapped browser.
            return new BrowserButtonClickListener(control.getControlId(), (BrowserButton) control.getWrappedControl(), context, formValue, key != null);
        }
        if (control instanceof CalculateButton) {
            return new CalculateButtonListener((CalculateButton) control, parentView, buttons, formValue);
        }
        if (control instanceof SubmitButton) {
            return new SubmitButtonListener((SubmitButton) control, parentView);
        }
        if (control instanceof LoginButton) {
            // Login and signup cast the context to Activity, so the parent view must belong to an
            // Activity.
            return new LoginClickListener((Activity) context, (LoginButton) control, parentView);
        }
        if (control instanceof LogoutButton) {
            return new LogoutClickListener((LogoutButton) control, context);
        }
        if (control instanceof SignupButton) {
            return new SignupClickListener((Activity) context);
        }
        if (control instanceof ForgotPasswordButton) {
            return new ForgotPasswordListener(view, formValue, requestor);
        }
        if (control instanceof RemoveAccountButton) {
            return new RemoveAccountButtonListener(context);
        }
        if (control instanceof SubscriptionButton) {
            return new SubscriptionButtonClick((SubscriptionButton) control, context);
        }
        // Needs a view that implements STrackingButtonViewContract; with any other view the check
        // falls through.
        if (control instanceof TrackingButton && view instanceof STrackingButtonViewContract) {
            return new TrackingButtonListener(context, parentView, (STrackingButtonViewContract) view, (TrackingButton) control);
        }
        // A TrackingButton that missed the branch above is kept out of the stop action here.
        if (control instanceof StopTrackingButton && !(control instanceof TrackingButton)) {
            return new StopTrackingButtonListener((StopTrackingButton) control, context, parentView);
        }
        if (control instanceof SelectContactButton) {
            return new SelectContactListener(context, control.getControlId());
        }
        if (control instanceof CodeInput) {
            return new CodeInputClickListener(context, (CodeInput) control);
        }
        if (control instanceof MultipleChoiceList) {
            return new MultichoiceClickListener(control.getControlId(), buttons, parentView, view, formValue);
        }
        if (control instanceof ReminderButton) {
            return new RemindersClickListener(context, control, formValue);
        }
        // The switchable listener needs an SOfflineButtonProgressView; every other view gets the
        // plain preload listener below, so these two checks must stay in this order.
        if (control instanceof DataPreloadButton && view instanceof SOfflineButtonProgressView) {
            return new DataPreloadSwitchableClickListener(context, (DataPreloadButton) control, (SOfflineButtonProgressView) view);
        }
        if (control instanceof DataPreloadButton) {
            return new DataPreloadClickListener(context, (DataPreloadButton) control, view);
        }
        if (control instanceof AddToFavoritesButton && view instanceof SAddToFavoritesButtonView) {
            return new SAddToFavoritesClick(context, (SAddToFavoritesButtonView) view, parentView, control, formValue);
        }
        if (control instanceof SelectButton && view instanceof SViewProgressWrapper) {
            return new SelectButtonClick(context, (SelectButton) control, parentView, (SViewProgressWrapper) view);
        }
        if (control instanceof PhotoInput && view instanceof SImageInputView) {
            // The person picks one of the sources the input allows (or its only one).
            PhotoInput photoInput = (PhotoInput) control;
            ChooseActionListener chooser = new ChooseActionListener(context);
            // Each allowed source adds its action; when none of the three flags is set, the
            // chooser is returned with no executors.
            if (photoInput.isAllowTakePhoto()) {
                chooser.addExecutor(new TakePhotoListener(context, control));
            }
            // Allowing the library also adds the cloud photo source.
            if (photoInput.isAllowChooseFromLibrary()) {
                chooser.addExecutor(new ChooseFromLibraryListener(context, control));
                chooser.addExecutor(new CloudPhotoListener(context, control.getControlId()));
            }
            // Memos use DrawListener, the same action a DrawingInput gets.
            if (photoInput.isAllowMemos()) {
                chooser.addExecutor(new DrawListener(context, control, (SImageInputView) view));
            }
            return chooser;
        }
        if (control instanceof DrawingInput && view instanceof SImageInputView) {
            return new DrawListener(context, control, (SImageInputView) view);
        }
        if (control instanceof AudioInput && view instanceof SAudioInputView) {
            return new AudioInputClickListener(context, (AudioInput) control, (SAudioInputView) view);
        }
        if (control instanceof VideoInput && view instanceof SVideoInputView) {
            return new VideoInputClickListener(context, (VideoInput) control, (SVideoInputView) view);
        }
        if (control instanceof LocationInput && view instanceof SLocationInputView) {
            return new LocationInputClickListener(context, (LocationInput) control, (SLocationInputView) view);
        }
        if (control instanceof DocumentUploadInput && view instanceof SDocumentInputView) {
            DocumentUploadInput documentInput = (DocumentUploadInput) control;
            // Only the PDF type gets the PDF listener; every other type, null included, gets the
            // general one.
            if (documentInput.getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                return new PdfDocumentInputClickListener(context, documentInput, (SDocumentInputView) view);
            }
            return new AnyDocumentInputClickListener(context, documentInput, (SDocumentInputView) view);
        }
        // Unlike the inputs above, a FileUploadInput needs no particular view type.
        if (control instanceof FileUploadInput) {
            return new DataUploadButtonListener(context, view, control, formValue);
        }
        if (control instanceof PDFButton) {
            return new PDFRunListener(context, ((PDFButton) control).getUrl(), view);
        }
        if (control instanceof AddToCartButton) {
            // The cart action gets the form's data source item, or null when no form value was
            // set.
            return new SAddToCartClickListener(context, (AddToCartButton) control, formValue != null ? formValue.getDatasourceItem() : null);
        }
        if (control instanceof PaymentControl) {
            return new SPaymentFormButtonClick(context, control, formValue, key);
        }
        if (control instanceof PdfFormControl) {
            return new SPdfButtonFormClick(context, control, formValue);
        }
        // Only a UniversalForm in invisible form mode whose view is a progress wrapper submits in
        // place; other UniversalForms fall through to opensForm and open as a form.
        if (control instanceof UniversalForm && ((UniversalForm) control).isUseInvisibleFormMode()
                && view instanceof SViewProgressWrapper) {
            return new InvisibleSubmitListener(context, (UniversalForm) control, formValue, key, (SViewProgressWrapper) view);
        }
        if (TableSelectionControl.isTableSelectionControl(control)) {
            return new TableSelectionClick(control, formValue);
        }
        // Checked after every action, so a control matched above never opens as a form, even when
        // it has pages.
        if (opensForm(control)) {
            return new SFormButtonClick(control, formValue, key, parentView);
        }
        // Logged at warning level with the control's class name; the caller gets null.
        Timber.w("No action for control %s (%s)", control.getControlId(), control.getClass().getSimpleName());
        return null;
    }

    /**
     * A form, a button that wraps a control or has pages of its own, and a control shown on a
     * screen of its own all open as a new form.
     */
    private boolean opensForm(Control control) {
        // A null page list counts as no pages, and the constant's equals gives false for a null
        // control type.
        return control instanceof UniversalForm
                || control.isControlContainer()
                || (control.getPages() != null && !control.getPages().isEmpty())
                || ControlType.FULL_SCREEN.equals(control.getControlType());
    }

    /**
     * A button in the builder's list wins over a config control with the same id, and a null list
     * goes straight to the config. When neither has the id, getListener treats the result as not
     * found.
     */
    private Control findControl(String controlId) {
        if (buttons != null) {
            for (Control button : buttons) {
                if (button.getControlId().equals(controlId)) {
                    return button;
                }
            }
        }
        // Unlike TabChanger, this does not check the config for null.
        return NorranexApplication.getConfig().getControlById(controlId);
    }
}
