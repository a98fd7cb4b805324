/*
 * Presenter for a saved-card input. setView initialises the view and starts a request for the
 * user's saved cards. On success the cards are mirrored into data source -6 and, if no value is
 * set yet, the default card becomes the value. The display mode (loading, no value, selected) is
 * stored in the view and re-rendered by updateViewMode, and a click opens either the add-card form
 * or the card list depending on that mode.
 */
package com.solrafen.norranex.ui.view;

import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.dynamic.AdvancedCardList;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.json.adapters.primitives.BooleanAdapter;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetUserCardsCommand;
import com.solrafen.norranex.network.commands.GetUserCardsCommand.GetUserCardsRequestBuilder;
import com.solrafen.norranex.payments.CreditCardImpl;
import com.solrafen.norranex.ui.view.SCardInputView.CardViewMode;
import com.solrafen.norranex.values.SAddressInputValue.Address;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SCardInputValue.CreditCard;
import com.solrafen.norranex.values.SFormValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CardInputPresenter extends BaseListPresenter<SCardInputValue> {

	NewNorranexRequestor requestor;

	SCardInputView view;

	SCardInputValue value;

	CardInput control;

	public CardInputPresenter(AbstractListInput control,
			NewNorranexRequestor requestor) {
		super(control);
		// The control must be a CardInput, or the cast throws ClassCastException.
		this.control = (CardInput) control;
		this.requestor = requestor;
	}

	public void setView(SCardInputView view) {
		this.view = view;
		// The view must be initialised before loadUserCards, which switches the view mode right
		// away.
		initView();
		loadUserCards();
	}

	/**
	 * Shows the loading mode, then requests cards for the current app id and user id in live or
	 * test payment mode. If there are no cards and no value, if the request fails, or if an
	 * IOException is thrown, the mode becomes NO_VALUE. When cards arrive, they are stored and the
	 * default card is applied only if the current value is empty.
	 */
	private void loadUserCards() {
		setViewMode(CardViewMode.VALUE_LOADING);
		long appId = NorranexApplication.getInstance().getAppModule().getAppId();
		int userId = NorranexApplication.getInstance().getUserInfo().getID();
		boolean useLiveMode = NorranexApplication.getConfig().getPaymentSettings().isLiveMode();
		GetUserCardsCommand command = new GetUserCardsRequestBuilder(
				String.valueOf(appId), String.valueOf(userId)).setUseLiveMode(
				useLiveMode).build();
		try {
			requestor.getUserCards(command, new AsyncHandler<String>() {

				@Override
				public void onSuccess(String result) {
					ArrayList<SavedCard> cards = parseSavedCards(result);
					if (cards.size() > 0) {
						addCardsToDatasorce(cards);
						if (getValue().isEmpty()) {
							setDefaultValue(cards);
						}
					} else {
						if (getValue().isEmpty()) {
							setViewMode(CardViewMode.NO_VALUE);
						}
					}
				}

				@Override
				public void onError(Exception exception) {
					setViewMode(CardViewMode.NO_VALUE);
				}
			});
		} catch (IOException e) {
			Timber.d(e, "on loadUserCards");
			setViewMode(CardViewMode.NO_VALUE);
		}
	}

	/**
	 * Inserts the cards into data source -6 only when the select finds none of their ids. If even
	 * one card id already exists, no card is added: with 3 cards, 1 of them stored, the total is 1
	 * and nothing is inserted. Each failed add is logged, and the loop goes on with the next card.
	 */
	private void addCardsToDatasorce(final ArrayList<SavedCard> cards) {
		DataSourceManager.getInstance().select(composeCardsInDSQuery(cards),
				new AsyncHandler<DataSourceSelectResult>() {

					@Override
					public void onError(Exception e) {
						Timber.e(e, "on addCardsToDatasource");
					}

					@Override
					public void onSuccess(DataSourceSelectResult result) {
						if (result.getTotal() == 0) {
							for (SavedCard card : cards) {
								try {
									Map<String, String> data = composeCardValues(card);
									DataSourceManager.getInstance().add(
											-6,
											data);
								} catch (Exception e) {
									Timber.e(e, "on addCardToDatasorce");
								}
							}
						}
					}
				});
	}

	/**
	 * Builds one EQUALS condition on StripeId per card, joined with OR. If data source -6 is
	 * missing from the config, no conditions are set and the query covers the whole source.
	 */
	private SelectDataQuery composeCardsInDSQuery(
			ArrayList<SavedCard> savedCards) {
		SelectDataQuery selectQuery = new SelectDataQuery();
		int stripeCardsDataSourceId = -6;
		selectQuery.setDataSourceId(stripeCardsDataSourceId);
		DataSource stripeCardsDs = NorranexApplication.getConfig()
				.getDataSourceById(stripeCardsDataSourceId);
		if (stripeCardsDs != null) {
			DataField stripeIdField = stripeCardsDs
					.getFieldById("StripeId");
			List<WhereItem> whereItems = new ArrayList<WhereItem>();
			for (SavedCard card : savedCards) {
				whereItems.add(new WhereItem(stripeIdField,
						AdvancedSearchCondition.EQUALS, card.getCardId(), "OR"));
			}
			selectQuery.setWhereItems(whereItems);
		}
		return selectQuery;
	}

	/**
	 * Flattens a card into field-name/value pairs for the data source. Number and CvcCode hold the
	 * masked forms from SavedCard, never the full digits.
	 */
	private Map<String, String> composeCardValues(SavedCard card) {
		Map<String, String> data = new HashMap<String, String>();
		Address address = new Address().setline1(card.getAddressLine1())
				.setline2(card.getAddressLine2())
				.setCity(card.getAddressCity())
				.setState(card.getAddressState())
				.setCountry(card.getAddressCountry())
				.setZip(card.getAddressZip());
		data.put("StripeId", card.getCardId());
		data.put("Number", card.getNumber());
		data.put("Brand", card.getBrand());
		data.put("ExpYear",
				card.getStringExpYear());
		data.put("ExpMonth",
				card.getStringExpMonth());
		data.put("CvcCode", card.getCVC());
		data.put("AddressLine1",
				address.getLine1());
		data.put("AddressLine2",
				address.getLine2());
		data.put("AddressCity",
				address.getCity());
		data.put("AddressState",
				address.getState());
		data.put("AddressCountry",
				address.getCountry());
		data.put("AddressZip",
				address.getZip());
		data.put("CardholderName",
				card.getCardholderName());
		return data;
	}

	/**
	 * Checks every card, and each default card is pushed to the view, so with several defaults the
	 * last one wins. With no default, the mode becomes NO_VALUE.
	 */
	private void setDefaultValue(ArrayList<SavedCard> cards) {
		boolean defaultFound = false;
		for (SavedCard card : cards) {
			if (card.isDefaultCard()) {
				defaultFound = true;
				SCardInputValue tmpValue = new SCardInputValue(controlId);
				CreditCard tmpCard = new CreditCard();
				tmpCard.setBrand(card.getBrand()).setCardId(card.getCardId())
						.setNumber(card.getNumber())
						.setExpMonth(card.getExpMonth())
						.setExpYear(card.getExpYear()).setCvc(card.getCVC())
						.setAddressLine1(card.getAddressLine1())
						.setAddressLine2(card.getAddressLine2())
						.setAddressCity(card.getAddressCity())
						.setAddressState(card.getAddressState())
						.setAddressCountry(card.getAddressCountry())
						.setAddressZip(card.getAddressZip())
						.setCardholderName(card.getCardholderName());
				tmpValue.setCreditCard(tmpCard);
				view.setValue(tmpValue);
			}
		}
		if (!defaultFound) {
			setViewMode(CardViewMode.NO_VALUE);
		}
	}

	/**
	 * Filled by Gson from one element of the "card" array. The field names are the JSON keys read.
	 */
	private class SavedCard implements CreditCardImpl {

		private String id;
		private String addressCity;
		private String expYear;
		private String addressCountry;
		private String addressLine1;
		private String addressLine2;
		private String addressState;
		private String addressZip;
		private String brand;
		private String expMonth;
		private String last4;
		private String cardholderName;
		private boolean defaultCard;

		public String getBrand() {
			return brand;
		}

		public String getCardId() {
			return id;
		}

		/**
		 * Integer.parseInt throws NumberFormatException for a null or non-numeric month; the
		 * string getter returns the raw text instead.
		 */
		public int getExpMonth() {
			return Integer.parseInt(expMonth);
		}

		public String getStringExpMonth() {
			return expMonth;
		}

		public int getExpYear() {
			return Integer.parseInt(expYear);
		}

		public String getStringExpYear() {
			return expYear;
		}

		public String getCVC() {
			// No real CVC is held: "American Express" gets four asterisks, and every other brand
			// gets three.
			return "American Express".equals(brand) ? "****" : "***";
		}

		public String getNumber() {
			// Twelve asterisks plus the last four digits, for example last4 "4242" gives
			// "************4242".
			return "************" + last4;
		}

		public String getAddressLine1() {
			return addressLine1;
		}

		public String getAddressLine2() {
			return addressLine2;
		}

		public String getAddressCity() {
			return addressCity;
		}

		public String getAddressState() {
			return addressState;
		}

		public String getAddressCountry() {
			return addressCountry;
		}

		public String getAddressZip() {
			return addressZip;
		}

		public boolean isDefaultCard() {
			return defaultCard;
		}

		@Override
		public String getCardholderName() {
			return cardholderName;
		}

	}

	/**
	 * Expects an object shaped like {"cards":{"card":[...]}}. A missing "cards" or "card" key
	 * yields an empty list, and a top-level value that is not an object throws from
	 * getAsJsonObject. The BooleanAdapter is registered for both Boolean and boolean, so
	 * defaultCard is read through it.
	 */
	private static ArrayList<SavedCard> parseSavedCards(
			String jsonSavedCardsList) {
		BooleanAdapter booleanAdapter = new BooleanAdapter();
		ArrayList<SavedCard> cards = new ArrayList<SavedCard>();
		JsonParser jsonParser = new JsonParser();
		JsonObject jsonResponse = jsonParser.parse(jsonSavedCardsList)
				.getAsJsonObject();
		if (jsonResponse != null && jsonResponse.has("cards")) {
			JsonObject stripeCards = jsonResponse.getAsJsonObject("cards");
			if (stripeCards.has("card")) {
				JsonArray stripeCardsArray = stripeCards.getAsJsonArray("card");
				for (int i = 0; i < stripeCardsArray.size(); i++) {
					SavedCard savedCard = new GsonBuilder()
							.registerTypeAdapter(Boolean.class, booleanAdapter)
							.registerTypeAdapter(Boolean.TYPE, booleanAdapter)
							.serializeNulls().create()
							.fromJson(stripeCardsArray.get(i), SavedCard.class);
					cards.add(savedCard);
				}
			}
		}
		return cards;
	}

	private void initView() {
		view.init(control).setHeader(control.getHeader())
				.setBackgroundColor(NorranexApplication.getAppTheme().getNavBarColor());
	}

	/**
	 * NO_VALUE opens the add-card form and VALUE_SELECTED opens the card list; clicks are ignored
	 * while loading.
	 */
	public void listInputClick() {
		switch (view.getMode()) {
		case NO_VALUE:
			addItem();
			break;
		case VALUE_SELECTED:
			showList();
			break;
		default:
			break;
		}
	}

	/**
	 * An empty value switches to NO_VALUE and reloads cards, unless a load is already running, so
	 * a second request is not started. A non-empty value shows as selected.
	 */
	public void setValue(SCardInputValue value) {
		this.value = value.clone(controlId);
		if (value.isEmpty()) {
			if (!view.getMode().equals(CardViewMode.VALUE_LOADING)) {
				setViewMode(CardViewMode.NO_VALUE);
				loadUserCards();
			}
		} else {
			setViewMode(CardViewMode.VALUE_SELECTED);
		}
	}

	/**
	 * The mode lives in the view; updateViewMode reads it back to render.
	 */
	private void setViewMode(CardViewMode mode) {
		view.setMode(mode);
		updateViewMode();
	}

	private void updateViewMode() {
		switch (view.getMode()) {
		case NO_VALUE:
			view.changeProgressbarVisibility(false)
					.setCardNumber(control.getPlaceholder())
					.setSelectButtonName("Add card");
			break;
		case VALUE_SELECTED:
			// Reads the stored value's card, so a non-null value with a card must be set before
			// this mode is used.
			view.changeProgressbarVisibility(false)
					.setCardNumber(prepareCardNumber())
					.setCardBrand(value.getCreditCard().getBrand())
					.setSelectButtonName("My cards");
			break;
		case VALUE_LOADING:
			view.changeProgressbarVisibility(true);
			break;
		}
	}

	/**
	 * Keeps only the last four characters of the stored number, so "************4242" becomes
	 * "**** **** **** 4242". A number shorter than four characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String prepareCardNumber() {
		String number = getValue().getCreditCard().getNumber();
		return "**** **** **** " + number.substring(number.length() - 4);
	}

	public SCardInputValue getValue() {
		return value;
	}

	/**
	 * Acts only when the list control's first child is an AdvancedCardList; otherwise the click
	 * does nothing. The new form's data source item targets data source -6, and this control's id
	 * goes along as "table_id".
	 */
	private void addItem() {
		Control control = NorranexApplication.getConfig().getControlById(
				listControlId);
		if (control != null && control.getControls() != null
				&& control.getControls().get(0) instanceof AdvancedCardList) {
			AdvancedCardList cardList = (AdvancedCardList) control
					.getControls().get(0);
			String addFormControlId = cardList.getAddFormControlId();
			SFormValue form = new SFormValue(addFormControlId);
			DatasourceItem dsItem = new DatasourceItem();
			dsItem.setDataSourceId(-6);
			form.setDatasourceItem(dsItem);
			Bundle args = new Bundle();
			args.putString("table_id", controlId);
			NorranexApplication.getFormManager().pushFormForResult(form,
					NavigationAction.ADD_CREDIT_CARD_FORM, args);
		}
	}

	private void showList() {
		SFormValue form = new SFormValue(listControlId);
		Bundle args = new Bundle();
		args.putString("table_id", controlId);
		NorranexApplication.getFormManager().pushFormForResult(form,
				NavigationAction.SELECT_CREDIT_CARD_FROM_LIST, args);
	}

}
