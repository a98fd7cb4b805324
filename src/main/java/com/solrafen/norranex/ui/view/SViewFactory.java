/*
 * Turns configured control objects into on-screen SView instances for the rest of the UI.
 * createView walks a long instanceof chain over the control's type and builds the matching view.
 * Many branches also build a presenter, or pass in the shared network requestor, the app theme or
 * the screen scale. List-like AdvancedControl types go to createAdvancedControlView, which builds
 * the list view, then its edit and detail views, then a presenter fed by a data provider, loader
 * and pager. For favorites controls it wraps the detail view and the presenter. Each view
 * createView returns is tagged with its control id, and a control that yields no view makes
 * createView throw.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.AdvancedList;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.CommunityControl;
import com.solrafen.norranex.config.controls.CommunityQuestionControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingButton;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.FormReportList;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.MoreTabControl;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.controls.MultilineEntryInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NearbyItemControl;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.config.controls.NotificationItemControl;
import com.solrafen.norranex.config.controls.NotificationsControl;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PDFViewerControl;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.QRScannerButton;
import com.solrafen.norranex.config.controls.RSSReaderButton;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.ReminderButton;
import com.solrafen.norranex.config.controls.RemoveAccountButton;
import com.solrafen.norranex.config.controls.ReviewListControl;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.SectionBreaker;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.config.controls.SignupButton;
import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.norranex.config.controls.dynamic.AdvancedCardList;
import com.solrafen.norranex.config.controls.dynamic.RSSItemControl;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.mvpPresenters.AdvancedLabelPresenter;
import com.solrafen.norranex.ui.mvpPresenters.SimpleLabelPresenter;
import com.solrafen.norranex.ui.mvpPresenters.StartStopTrackingPresenter;
import com.solrafen.norranex.ui.mvpPresenters.StopTrackingPresenter;
import com.solrafen.norranex.ui.view.MultiTab.MultiTabView;
import com.solrafen.norranex.ui.view.MultilineEntry.MultilineEntryView;
import com.solrafen.norranex.ui.view.MultiplePhotoInput.MultiplePhotoPresenter;
import com.solrafen.norranex.ui.view.MultiplePhotoInput.SMultiplePhotoView;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.advanced.list.FavoritesDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AddressListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenterImpl;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CalendarDataPager;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CalendarPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CardListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataPager;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceInteractor;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceLoader;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FavoritesLoader;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FavoritesPresenterWrapper;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FormReportListInteractorImpl;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FormReportListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.GallerySplitScreenPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.ShoppingCartPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.TableSelectionPresenterImpl;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.ui.view.advanced.list.view.DefaultItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.DetailView;
import com.solrafen.norranex.ui.view.advanced.list.view.EmptyItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.FavoritesDetailView;
import com.solrafen.norranex.ui.view.advanced.list.view.FavoritesItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.FullscreenDetailView;
import com.solrafen.norranex.ui.view.advanced.list.view.ItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.NoDetailView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedCardListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedGalleryGrid;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedGallerySplitScreen;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedHorizontalGallery;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SFormReportListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SShoppingCartView;
import com.solrafen.norranex.ui.view.advanced.list.view.STableSelectionView;
import com.solrafen.norranex.ui.view.advanced.list.view.SplitScreenDetailView;
import com.solrafen.norranex.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.norranex.ui.view.advanced.map.FavoritesMapView;
import com.solrafen.norranex.ui.view.advanced.map.GeotrackingMapView;
import com.solrafen.norranex.ui.view.calendar.SCalendarView;
import com.solrafen.norranex.ui.view.chart.SChartsView;
import com.solrafen.norranex.ui.view.form.FormValueDatabaseInteractor;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.ui.view.qrscanner.SQRCodeDetailsView;
import com.solrafen.norranex.ui.view.qrscanner.SQRScannerView;
import com.solrafen.norranex.ui.view.reminder.SRemindersListView;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.values.SImageValue;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * One instance can build many views; both fields are fixed at construction and shared by every
 * view, loader and presenter it creates.
 */
public class SViewFactory {

    /**
     * A weak reference, so the factory does not keep the Context alive; once the Context is
     * collected, createView throws a NullPointerException when it reads the screen scale.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Handed unchanged to the network-backed views (nearby, search, community, QR scanner, card
     * input) and to every loader and presenter built for advanced list controls.
     */
    private final NewNorranexRequestor requestor;

    /**
     * The context given here is the one every created view is built with, and createView casts it
     * to NorranexContext, so a plain Context passes construction but breaks the first createView
     * call.
     */
    public SViewFactory(Context context, NewNorranexRequestor requestor) {
        this.contextRef = new WeakReference<>(context);
        this.requestor = requestor;
    }

    /**
     * The first instanceof test that matches picks the view, so a control that is an instance of
     * several tested types gets the earlier branch; keep subtypes above their supertypes when
     * adding cases. dataItem is the datasource row the control is shown for and may be null;
     * noLabelResize is read only by the Label branch. Throws when no view is produced.
     */
    public SView createView(Control norranexButton, DatasourceItem dataItem, boolean noLabelResize) throws Exception {
        SView view = null;
        // May be null if the Context has been garbage collected; the screen-scale line below then
        // throws before any view is built.
        Context context = contextRef.get();
        // Read once; only the AdvancedLabel and MultiplePhotoInput branches use it, to fetch the
        // app theme.
        Config config = NorranexApplication.getConfig();
        // Computed before the dispatch, so the context must be a NorranexContext for every control
        // type, even types that never use the scale. Any other Context fails this cast.
        final double screenScale = ((NorranexContext)context).getNorranexResources().getScale();

        if (norranexButton instanceof Image) {
            view = SImageView.createView(context, (Image) norranexButton);
        } else if (norranexButton instanceof Label) {
            view = new SSimpleLabelView(context);
            // The presenter receives both the label control and the view it drives; no other
            // branch reads noLabelResize.
            new SimpleLabelPresenter((Label) norranexButton, noLabelResize, (SSimpleLabelView) view);
        } else if (norranexButton instanceof AdvancedLabel) {
            AppTheme theme = config.getAppTheme();
            view = new SAdvancedLabelView(context);
            AdvancedLabelPresenter advancedLabelPresenter = new AdvancedLabelPresenter((AdvancedLabel) norranexButton,
                    (SAdvancedLabelView) view);
            // The label presenter is initialized with the theme and the scale computed above, only
            // after both it and its view exist.
            advancedLabelPresenter.init(theme, screenScale);
        } else if (norranexButton instanceof AdvancedMapControl) {
            // Tested ahead of the general AdvancedControl branch below: this line casts the map
            // control to AdvancedControl, so a map control reaching here is also an
            // AdvancedControl and would otherwise go to the list factory, which has no
            // AdvancedMapControl case. A favorites map wins over tracking: it gets
            // FavoritesMapView even with tracking enabled.
            if (FavoritesUtils.isFavoritesControl((AdvancedControl) norranexButton)) {
                view = FavoritesMapView.createView(context, (AdvancedMapControl) norranexButton, dataItem);
            }
            else{
                AdvancedMapControl mapControl = (AdvancedMapControl) norranexButton;
                // For non-favorites maps, the tracking flag alone chooses between the geotracking
                // view and the plain map view.
                if (mapControl.isEnableTracking()) {
                    view = GeotrackingMapView.createView(context, mapControl, dataItem);
                }
                else {
                    view = AdvancedMapView.createView(context, mapControl, dataItem);
                }
            }
        } else if(norranexButton instanceof AdvancedControl) {
            // Lists, galleries, calendars and the other list-like controls get a view plus edit
            // view, detail view and presenter; a null result here becomes the Unsupported View
            // exception below.
            view = createAdvancedControlView(context, (AdvancedControl)norranexButton, dataItem);
        } else if (norranexButton instanceof CountInput) {
            // The first argument to the updater factory is true exactly when no datasource row is
            // given, so a count shown outside a row and one bound to a row can get different
            // updaters.
            view = SCountInputView.createView(context, (CountInput) norranexButton,
                    SCountInputView.UpdaterImpFactory.getCountUpdaterImp(dataItem == null, (CountInput) norranexButton));
        } else if (norranexButton instanceof TextInput) {
            view = STextInputView.createView(context, (TextInput) norranexButton);
            // An instructions presenter is attached only when the control has instructions;
            // otherwise none is set here. MultipleChoiceList and MultilineEntryInput follow the
            // same pattern.
            if(((TextInput)norranexButton).getInstructions() != null){
                ((STextInputView)view).setInstructionsPresenter(
                        new TextViewInstructionsPresenter(context, ((TextInput) norranexButton).getInstructions()));
            }
        } else if (norranexButton instanceof DSCalculatedField) {
            // Tested before CalculatedField so that a DSCalculatedField, if it is also a
            // CalculatedField, gets its own view rather than the generic one.
            view = DSCalculatedFieldView.createView(context, (DSCalculatedField) norranexButton);

        } else if (norranexButton instanceof CalculatedField) {
            view = SCalculatedFieldView.createView(context, (CalculatedField) norranexButton);
        } else if (norranexButton instanceof MultipleChoiceList) {
            view = SMultiChoiceView.createView(context, (MultipleChoiceList) norranexButton);
            if(((MultipleChoiceList)norranexButton).getInstructions() != null) {
                ((SMultiChoiceView)view).setInstructionsPresenter(
                        new TextViewInstructionsPresenter(context, ((MultipleChoiceList) norranexButton).getInstructions()));
            }
        } else if (norranexButton instanceof DatetimeInput) {
            view = SDateInputView.createView(context, (DatetimeInput) norranexButton);
        } else if (norranexButton instanceof BooleanInput) {
            view = SBooleanInputView.createView(context, (BooleanInput) norranexButton);
        } else if (norranexButton instanceof VideoInput) {
            view = SVideoInputView.createView(context, (VideoInput) norranexButton);
        } else if (norranexButton instanceof AudioInput) {
            view = SAudioInputView.createView(context, (AudioInput) norranexButton);
        } else if (norranexButton instanceof AudioPlayer) {
            view = SAudioPLayerView.createView(context, (AudioPlayer) norranexButton);
        } else if (norranexButton instanceof VideoPlayer) {
            view = SVideoPLayerView.createView(context, (VideoPlayer) norranexButton);
        } else if (norranexButton instanceof ChartControl) {
            // The chart is one of the few views given the datasource row.
            view = SChartsView.createView(context, (ChartControl) norranexButton, dataItem);
        } else if(norranexButton instanceof RadioInput) {
            view = SRadioInputView.createView(context, (RadioInput) norranexButton);
        } else if (norranexButton instanceof NearbyButton) {
            // The nearby, business-list, review, search, map-business and community views all
            // receive the shared requestor; NearbyItemView and ReviewListView take no control at
            // all.
            view = NearbyView.createView(context, (NearbyButton) norranexButton, requestor);
        } else if (norranexButton instanceof NearbyBusinessListControl) {
            view = NearbyBusinessListView.createView(context, (NearbyBusinessListControl) norranexButton, requestor);
        } else if (norranexButton instanceof NearbyNoCategoriesButton) {
            view = NearbyNoCategoryBusinessListView.createView(context, (NearbyNoCategoriesButton) norranexButton, requestor);
        } else if (norranexButton instanceof NearbyItemControl) {
            view = NearbyItemView.createView(context, requestor);
        } else if (norranexButton instanceof ReviewListControl) {
            view = ReviewListView.createView(context, requestor);
        } else if (norranexButton instanceof SearchButton) {
            view = SearchView.createView(context, (SearchButton) norranexButton, requestor);
        } else if (norranexButton instanceof FavoritesControl) {
            view = FavoritesView.createView(context, (FavoritesControl) norranexButton);
        } else if (norranexButton instanceof MapButton) {
            view = MapLocationView.createView(context, (MapButton) norranexButton);
        } else if (norranexButton instanceof MapNearbyControl) {
            view = MapBusinessView.createView(context, (MapNearbyControl) norranexButton, requestor);
        } else if (norranexButton instanceof PhotoInput) {
            // PhotoInput and DrawingInput share one image-input view, which receives the control
            // uncast.
            view = SImageInputView.createView(context, norranexButton);
        } else if (norranexButton instanceof DrawingInput) {
            view = SImageInputView.createView(context, norranexButton);
        } else if (norranexButton instanceof LocationInput) {
            view = SLocationInputView.createView(context, (LocationInput) norranexButton);
        } else if (norranexButton instanceof MoreTabControl) {
            view = SMoreTabView.createView(context, (MoreTabControl) norranexButton);
        } else if (norranexButton instanceof QRScannerButton) {
            // The QR scanner and its detail view are built from the control id and requestor only,
            // not from the control itself.
            view = new SQRScannerView(context, norranexButton.getControlId(), requestor);
        } else if (norranexButton instanceof ScannerDetailControl) {
            view = new SQRCodeDetailsView(context, norranexButton.getControlId(), requestor);
        } else if (norranexButton instanceof CodeInput) {
            view = SCodeInputView.createView(context, (CodeInput) norranexButton);
        } else if (norranexButton instanceof TableInput) {
            view = STableInputView.createView(context, (TableInput) norranexButton);
        } else if (norranexButton instanceof SelectContactButton) {
            view = new SSelectContactView(context, (SelectContactButton) norranexButton);
        } else if (norranexButton instanceof EmailPhotoButton) {
            view = new EmailPhotoView(context, (EmailPhotoButton) norranexButton);
        } else if (norranexButton instanceof BrowserButton) {
            // BrowserButton and PDFViewerControl both get an SWebView built from the uncast
            // control.
            view = new SWebView(context, norranexButton);
        } else if (norranexButton instanceof PDFViewerControl) {
            view = new SWebView(context, norranexButton);
        } else if (norranexButton instanceof VideoButton) {
            view = new SYoutubeView(context, (VideoButton) norranexButton);
        } else if (norranexButton instanceof RSSReaderButton) {
            view = new SRSSView(context, norranexButton);
        } else if (norranexButton instanceof NotificationsControl) {
            view = SNotificationView.createView(context, (NotificationsControl) norranexButton);
        } else if (norranexButton instanceof NotificationItemControl) {
            // The notification item view is built from the context alone and carries no control
            // data.
            view = new SNotificationItemView(context);
        } else if (norranexButton instanceof CommunityControl) {
            view = SCommunityView.createView(context, (CommunityControl) norranexButton, requestor);
        } else if (norranexButton instanceof CommunityQuestionControl) {
            view = SQuestionView.createView(context, (CommunityQuestionControl) norranexButton, requestor);
        } else if (norranexButton instanceof DrawingButton) {
            view = SDrawView.createView(context, norranexButton);
        } else if (norranexButton instanceof PDFButton) {
            view = new SPDFButtonView(context, (PDFButton) norranexButton);
        } else if (norranexButton instanceof AddToFavoritesButton) {
            // dataItem reaches only this branch, the map, chart and count branches, and the
            // advanced list path.
            view = SAddToFavoritesButtonView.createView(context, (AddToFavoritesButton) norranexButton, dataItem);
        }else if (norranexButton instanceof PdfFormControl) {
            // This instanceof test runs before the static isPdfFormControl check further down, so
            // every PdfFormControl instance opens PdfViewer.
            view = new PdfViewer(context, norranexButton.getControlId());
        } else if (norranexButton instanceof PaymentControl){
            view = new SPaymentControlView(context, (PaymentControl)norranexButton);
        } else if (norranexButton instanceof UniversalForm && UniversalForm.FrameType.FRAMED_VIEW == ((UniversalForm) norranexButton).getFrameType()) {
            // The form-value interactor gets the application context rather than the screen
            // context and is passed to initView right after the view is constructed;
            // fromUniversalForm builds detail forms the same way.
            FormValueDatabaseInteractor formValueInteractor = new FormValueDatabaseInteractor(context.getApplicationContext());
            view = new FormView(context);
            ((FormView)view).initView(norranexButton, formValueInteractor);
        } else if (norranexButton instanceof DocumentUploadInput) {
            view = SDocumentInputView.createView(context, (DocumentUploadInput) norranexButton);
        } else if (PdfFormControl.isPdfFormControl(norranexButton)) {
            view = new SPdfFormButtonView(context, norranexButton);
        }else if (norranexButton instanceof FileUploadInput) {
            view = new SDataUploadInputView(context, (FileUploadInput) norranexButton);
        } else if (norranexButton instanceof TrackingButton) {
            // The presenter is constructed with the very view object that is returned, so both
            // refer to the same instance.
            STrackingButtonViewContract stv = new STrackingButtonViewContract(context, (TrackingButton) norranexButton);
            view = stv;
            StartStopTrackingPresenter presenter = new StartStopTrackingPresenter(context, (TrackingButton) norranexButton, stv);
        } else if (norranexButton instanceof StopTrackingButton) {
            // StopTrackingButton uses the same view class as TrackingButton but a different
            // presenter class.
            STrackingButtonViewContract stv = new STrackingButtonViewContract(context, (StopTrackingButton) norranexButton);
            view = stv;
            StopTrackingPresenter presenter = new StopTrackingPresenter(context, (StopTrackingButton) norranexButton, stv);
        } else if (norranexButton instanceof ReminderButton) {
            // The reminder list receives the control uncast.
            view = SRemindersListView.createView(context, norranexButton);
        } else if (norranexButton instanceof SectionBreaker) {
            view = SSectionBreakerView.createView(context, (SectionBreaker) norranexButton);
        } else if (norranexButton instanceof MultilineEntryInput) {
            view = MultilineEntryView.createView(context, (MultilineEntryInput) norranexButton);
            if(((MultilineEntryInput)norranexButton).getInstructions() != null) {
                ((MultilineEntryView)view).setInstructionsPresenter(
                        new TextViewInstructionsPresenter(context, ((MultilineEntryInput) norranexButton).getInstructions()));
            }
        } else if (norranexButton instanceof CardInput) {
            // The card presenter is built first, with the shared requestor, and passed into the
            // view factory; AddressInput below follows the same order, but its presenter gets no
            // requestor.
            CardInputPresenter presenter = new CardInputPresenter((AbstractListInput) norranexButton, requestor);
            view = SCardInputView.createView(context,(CardInput) norranexButton, presenter);
        } else if (norranexButton instanceof AddressInput) {
            AddressInputPresenter presenter = new AddressInputPresenter((AbstractListInput) norranexButton);
            view = SAddressInputView.createView(context,(AddressInput) norranexButton, presenter);
        } else if (norranexButton instanceof RSSItemControl) {
            view = SRSSItemView.createView(context, norranexButton);
        } else if (norranexButton instanceof DataPreloadButton &&
                ((DataPreloadButton)norranexButton).hasOfflineMode()) {
            // A DataPreloadButton without offline mode skips this branch and, unless a later test
            // matches, gets the default button.
            view = SOfflineButtonProgressView.createView(context, (DataPreloadButton) norranexButton);
        } else if (norranexButton instanceof MultiTabControl) {
            // The tab view is configured by a separate init call with the control and the screen
            // scale after construction.
            view = new MultiTabView(context);
            ((MultiTabView) view).init((MultiTabControl) norranexButton, screenScale);
        } else if (norranexButton instanceof UniversalForm && ((UniversalForm) norranexButton).isUseInvisibleFormMode()) {
            // An invisible-form UniversalForm gets the default button wrapped in
            // SViewProgressWrapper, built the same way as for SelectButton below.
            SCustomButtonView<SImageValue, Control> viewTemp = createDefaultButton(norranexButton);
            view = new SViewProgressWrapper<>(viewTemp, norranexButton);
        } else if (norranexButton instanceof LoginButton || norranexButton instanceof LoginControl ||
                norranexButton instanceof LogoutButton || norranexButton instanceof RemoveAccountButton ||
                norranexButton instanceof SignupButton) {
            // All five account controls share AccountButtonView, typed by the control passed in.
            view = new AccountButtonView<>(context, norranexButton);
        } else if (norranexButton instanceof MultiplePhotoInput) {
            AppTheme theme = config.getAppTheme();
            view = new SMultiplePhotoView(context);
            // As with the advanced label, the photo presenter is created with the view and then
            // initialized with theme and scale.
            MultiplePhotoPresenter presenter = new MultiplePhotoPresenter((MultiplePhotoInput) norranexButton, (SMultiplePhotoView)view);
            presenter.init(theme,screenScale);
        }
        else if (norranexButton instanceof SelectButton) {
            SCustomButtonView<SImageValue, Control> viewTemp = createDefaultButton(norranexButton);
            view = new SViewProgressWrapper<>(viewTemp, norranexButton);
        } else {
            // Any control no test matched lands here, including a UniversalForm that is neither
            // framed nor invisible; a null control also matches nothing and reaches this line.
            view = createDefaultButton(norranexButton);
        }


        // Null comes from the advanced control path (an unmatched subtype, or a gallery mode
        // outside 0..2) or from a branch factory returning null; the message includes the
        // control's toString.
        if (view == null) {
            throw new Exception("Unsupported View : " + norranexButton);
        }
        ((View) view).setTag(norranexButton.getControlId());
        return view;
    }

    /**
     * Builds the view, then its edit and detail views, initializes the view with both, and only
     * then builds the presenter around it. Returns null rather than throwing for a type or gallery
     * mode it does not know, leaving createView to raise the error.
     */
    private SView createAdvancedControlView(Context context, AdvancedControl control, DatasourceItem dataItem) {
        SBaseListView view = null;
        // The specific list types are tested before AdvancedList so that, if they extend it, they
        // keep their own views; AdvancedAddressList still uses the plain list view but gets
        // AddressListPresenter later.
        if (control instanceof ShoppingCart) {
            view = new SShoppingCartView(context);
        } else if (control instanceof AdvancedAddressList){
            view = new SAdvancedListView<>(context);
        } else if (control instanceof AdvancedCardList) {
            view = new SAdvancedCardListView(context);
        } else if (control instanceof TableSelectionControl) {
            view = new STableSelectionView(context);
        } else if (control instanceof FormReportList) {
            view = new SFormReportListView(context);
        } else if (control instanceof AdvancedList) {
            view = new SAdvancedListView<>(context);
        } else if (control instanceof AdvancedGalleryControl) {
            // Gallery mode: 0 grid, 1 split screen, 2 horizontal
            final int mode = ((AdvancedGalleryControl)control).getGalleryMode();
            // A mode outside 0..2 leaves view null, so this method returns null and createView
            // throws Unsupported View.
            if (mode == 0) {
                view = new SAdvancedGalleryGrid(context);
            } else if (mode == 1) {
                view = new SAdvancedGallerySplitScreen(context);
            } else if (mode == 2) {
                view = new SAdvancedHorizontalGallery(context);
            }
        } else if (control instanceof CalendarButton) {
            view = new SCalendarView(context);
        }

        if (view == null) {
            // Logged at debug level only; the caller turns the null into an exception.
            Timber.d("AdvancedControl is wrong");
            return null;
        }

        // Computed once and fed to all three builders below, so the edit view, detail view and
        // presenter agree on favorites handling.
        final boolean isFavorites = FavoritesUtils.isFavoritesControl(control);

        final ItemEditView editView = createAdvancedItemEditView(context, control, isFavorites);
        final DetailView detailView = createAdvancedControlDetailView(context, control, isFavorites);
        // init runs before the presenter exists, so the view already holds its control, detail
        // view and edit view when the presenter is constructed with it.
        view.init(control, detailView, editView);
        final AdvancedListPresenter presenter = createAdvancedControlPresenter(view, control, dataItem, isFavorites);

        return view;
    }

    private ItemEditView createAdvancedItemEditView(Context context, AdvancedControl control, boolean isFavoritesControl) {

        // These three types never get an editable item view, even as favorites controls, because
        // this check comes before the favorites check.
        if (control instanceof TableSelectionControl || control instanceof ShoppingCart || control instanceof FormReportList){
            return new EmptyItemEditView();
        } else if (isFavoritesControl) {
            // Favorites controls of other types get the favorites edit view, which also takes the
            // context; all remaining controls get DefaultItemEditView.
            return new FavoritesItemEditView(control, context);
        }

        return new DefaultItemEditView(control);
    }

    /**
     * One DataSourceInteractor goes to both the pager and the presenter, the pager goes to the
     * loader, and the provider goes to both loader and presenter. The type chain must list the
     * same control types as createAdvancedControlView; otherwise the control gets a view but a
     * null presenter.
     */
    private AdvancedListPresenter createAdvancedControlPresenter(AdvancedControlView view, AdvancedControl control, DatasourceItem dataItem, boolean isFavorites) {

        final DataSourceInteractor interactor = new DataSourceInteractor();
        DataSourceDataPager dataPager;
        // Calendars page their data with CalendarDataPager; every other control uses the plain
        // pager.
        if (control instanceof CalendarButton) {
            dataPager = new CalendarDataPager(interactor);
        } else {
            dataPager = new DataSourceDataPager(interactor);
        }
        DataSourceDataProvider dataProvider;
        DataSourceLoader loader;


        // Favorites controls swap in the favorites provider and loader; the cast succeeds because
        // the provider was just created as a FavoritesDataProvider. Example: a favorites
        // AdvancedList gets FavoritesDataProvider, FavoritesLoader and AdvancedListPresenterImpl,
        // and is finally returned as a FavoritesPresenterWrapper.
        if (isFavorites) {
            dataProvider = new FavoritesDataProvider();
            loader = new FavoritesLoader((FavoritesDataProvider)dataProvider, requestor, dataPager);
        } else {
            dataProvider = new DataSourceDataProvider();
            loader = new DataSourceLoader(dataProvider, requestor, dataPager);
        }

        AdvancedListPresenterImpl presenter = null;

        // Same order as the view chain, so each specific type gets its own presenter before the
        // AdvancedList case.
        if (control instanceof ShoppingCart) {
            presenter = new ShoppingCartPresenter(control, dataItem, dataProvider, loader, requestor, interactor, view);
        } else if (control instanceof AdvancedAddressList){
            presenter = new AddressListPresenter(control, dataItem, dataProvider, loader, requestor, interactor, view);
        } else if (control instanceof AdvancedCardList) {
            presenter = new CardListPresenter(control, dataItem, dataProvider, loader, requestor, interactor, view);
        } else if (control instanceof TableSelectionControl) {
            presenter = new TableSelectionPresenterImpl(control, dataItem, dataProvider, loader, requestor, interactor, view);
        } else if (control instanceof FormReportList) {
            // FormReportList is the only presenter that also receives a
            // FormReportListInteractorImpl, passed ahead of the shared interactor.
            presenter = new FormReportListPresenter(control, dataItem, dataProvider, loader, requestor, new FormReportListInteractorImpl() , interactor, view);
        } else if (control instanceof AdvancedList){
            presenter = new AdvancedListPresenterImpl(control, dataItem, dataProvider, loader, requestor, interactor, view);
        } else if (control instanceof AdvancedGalleryControl){
            final AdvancedGalleryControl gallery = (AdvancedGalleryControl)control;
            final int mode = gallery.getGalleryMode();

            // Grid (0) and horizontal (2) galleries use the plain list presenter; only split
            // screen (1) gets GallerySplitScreenPresenter, matching the SplitScreenDetailView
            // built for mode 1. Any other mode leaves the presenter null.
            if (mode == 0) {
                presenter = new AdvancedListPresenterImpl(gallery, dataItem, dataProvider, loader, requestor, interactor, view);
            }
            else if(mode == 1){
                presenter = new GallerySplitScreenPresenter(gallery, dataItem, dataProvider, loader, requestor, interactor, view);
            }
            else if(mode == 2) {
                presenter = new AdvancedListPresenterImpl(gallery, dataItem, dataProvider, loader, requestor, interactor, view);
            }
        } else if (control instanceof CalendarButton) {
            final CalendarButton calendar = (CalendarButton) control;
            presenter = new CalendarPresenter(calendar, dataItem, dataProvider, loader, requestor, interactor, view);
        }

        // Wrapping happens only when a presenter was built; a null presenter is returned
        // unwrapped.
        if (presenter != null && isFavorites) {
            return new FavoritesPresenterWrapper(presenter);
        }

        return presenter;
    }

    /**
     * Controls with no detail form id (null or empty, per StringUtils.isEmpty) and the five list
     * types below never get a detail view.
     */
    private DetailView createAdvancedControlDetailView(Context context, AdvancedControl control, boolean isFavorites) {
        DetailView detailView;
        if (StringUtils.isEmpty(control.getDetailViewControlId())
                || control instanceof ShoppingCart
                || control instanceof AdvancedAddressList
                || control instanceof AdvancedCardList
                || control instanceof TableSelectionControl
                || control instanceof FormReportList) {
            // This early return skips the favorites wrapping at the end, so a favorites control
            // with no detail form gets a bare NoDetailView.
            return new NoDetailView();
        } else {
            // The detail id must name a UniversalForm in the config; a control of any other type
            // makes this cast throw ClassCastException.
            UniversalForm detailControl = (UniversalForm) NorranexApplication.getConfig().getControlById(control.getDetailViewControlId());
            // Split-screen galleries (mode 1) embed a fully built FormView next to the list; every
            // other case, grid and horizontal galleries included, gets a full-screen detail view
            // built from the form control itself.
            if (control instanceof AdvancedGalleryControl && 1 == ((AdvancedGalleryControl) control).getGalleryMode()) {
                FormView formView = fromUniversalForm(context, detailControl);
                detailView = new SplitScreenDetailView(formView, control.getControlId());
            } else {
                detailView = new FullscreenDetailView(detailControl, control.getControlId());
            }
        }

        // Favorites wrap whichever detail view was chosen, split screen or full screen alike.
        if (isFavorites) {
            detailView = new FavoritesDetailView(detailView);
        }
        return detailView;
    }

    /**
     * Mirrors the FRAMED_VIEW UniversalForm branch of createView: build the interactor on the
     * application context, construct the view, then call initView.
     */
    private FormView fromUniversalForm(Context context, UniversalForm detailControl) {
        FormValueDatabaseInteractor formValueInteractor = new FormValueDatabaseInteractor(context.getApplicationContext());
        FormView formView = new FormView(context);
        formView.initView(detailControl, formValueInteractor);
        return formView;
    }

    /**
     * Used for the fallback branch and, wrapped in SViewProgressWrapper, for SelectButton and
     * invisible-form UniversalForms; it reads the Context from the weak reference itself rather
     * than taking it from the caller.
     */
    private SCustomButtonView<SImageValue, Control> createDefaultButton(final Control norranexButton) {
        return new SCustomButtonView<>(contextRef.get(), norranexButton);
    }
}
