/*
 * Configures a card-payment control made of child controls. Parsing first runs the inherited JSON
 * parsing, then reads config keys naming which child plays each card role: number, expiry month
 * and year, CVC, cardholder name and remember-card. It then walks the children to bind each
 * matched one to a data field and, for some roles, an enabling formula. That walk compares child
 * ids against the role ids, so it must run after they are read. The control reports "cardNumber"
 * as its payment field type.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;

public class CardInput extends AbstractListInput implements HasPaymentField {
	private String placeholder = "";
	private String header = "";
    /**
     * Each role id stays empty when its key is absent from the JSON; an empty role id then matches
     * only a child whose own id is the empty string.
     */
    private String cardNumberCtrlId = "";
    private String expMonthCtrlId = "";
    private String expYearCtrlId = "";
    private String cvcCtrlId = "";
    private String  cardholderNameCtrlId = "";
    private String rememberCardCtrlId = "";
    /**
     * Never read from the JSON; setControlsDatasourceFields fills it with the id of an
     * AddressInput child.
     */
    private String billingAddressCtrlId = "";

	public CardInput() {
		super();
	}

	public CardInput(Control copyMe) {
		super(copyMe);
	}

	@Override
	protected String getFormViewKey() {
		return "detailTemplateView";
	}

	@Override
	public void parseFromJson(JsonObject json, Config config, Gson gson) {
		// The inherited fields are parsed before the role ids, and the child walk at the end runs
		// after both.
		super.parseFromJson(json, config, gson);
		// The JSON keys differ from the field names: "placeHolder" feeds placeholder, "title"
		// feeds header, "expirationMonthCtrlId" and "expirationYearCtrlId" feed the expiry ids,
		// and "codeCtrlId" feeds the CVC id.
		if (json.has("placeHolder")) {
			setPlaceholder(json.get("placeHolder").getAsString());
		}
		if (json.has("title")) {
			setHeader(json.get("title").getAsString());
		}
        if (json.has("cardNumberCtrlId")) {
            setCardNumberCtrlId(json.get("cardNumberCtrlId").getAsString());
        }
        if (json.has("expirationMonthCtrlId")) {
            setExpMonthCtrlId(json.get("expirationMonthCtrlId").getAsString());
        }
        if (json.has("expirationYearCtrlId")) {
            setExpYearCtrlId(json.get("expirationYearCtrlId").getAsString());
        }
        if (json.has("codeCtrlId")) {
            setCvcCtrlId(json.get("codeCtrlId").getAsString());
        }
        if (json.has("cardholderNameCtrlId")) {
            setCardholderNameCtrlId(json.get("cardholderNameCtrlId").getAsString());
        }
        if (json.has("rememberCardCtrlId")) {
            setRememberCardCtrlId(json.get("rememberCardCtrlId").getAsString());
        }
        // Must stay after the role-id reads above, because the walk matches children against those
        // ids.
        setControlsDatasourceFields();
	}

    private void setControlsDatasourceFields() {
        // This single Formula instance is shared by the card number, CVC and remember-card
        // children, so all three get the same condition on the current record's StripeId.
        Formula enablingFormula = new Formula("IS_EMPTY(<current.StripeId>)", false);
        // Children are visited in getControls() order; a child that matches no role and is not an
        // AddressInput is left unchanged.
        for (Control control : getControls()) {
            String controlId = control.getControlId();
            // The first matching branch wins, so a child whose id equals two role ids gets only
            // the earlier role. The casts require the card number, expiry, CVC and name children
            // to be TextInput and the remember-card child to be a BooleanInput; any other type
            // throws ClassCastException.
            if (controlId.equals(getCardNumberCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("Number"));
                ((TextInput) control).setEnablingFormula(enablingFormula);
            } else if (controlId.equals(getExpMonthCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("ExpMonth"));
            } else if (controlId.equals(getExpYearCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("ExpYear"));
            } else if (controlId.equals(getCvcCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("CvcCode"));
                ((TextInput) control).setEnablingFormula(enablingFormula);
            } else if (controlId.equals(getCardholderNameCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("CardholderName"));
            } else if (controlId.equals(getRememberCardCtrlId())) {
                ((BooleanInput) control).setEnablingFormula(enablingFormula);
            } else if (control instanceof AddressInput) {
                ((AddressInput) control).setFieldId(FieldId.fromString("AddressLine1"));
                // Reached only for an AddressInput whose id matches no role id. With several such
                // children the last one in list order overwrites the earlier ones; with none the
                // id stays empty.
                setBillingAddressCtrlId(control.getControlId());
            }
        }
    }

	public String getPlaceholder() {
		return placeholder;
	}

	/**
	 * Every setter in this class returns this so calls can be chained.
	 */
	public CardInput setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		return this;
	}

	public String getHeader() {
		return header;
	}

	public CardInput setHeader(String header) {
		this.header = header;
		return this;
	}

    public String getCardNumberCtrlId() {
        return cardNumberCtrlId;
    }

    public CardInput setCardNumberCtrlId(String cardNumberCtrlId) {
        this.cardNumberCtrlId = cardNumberCtrlId;
        return this;
    }

    public String getExpMonthCtrlId() {
        return expMonthCtrlId;
    }

    public CardInput setExpMonthCtrlId(String expMonthCtrlId) {
        this.expMonthCtrlId = expMonthCtrlId;
        return this;
    }

    public String getExpYearCtrlId() {
        return expYearCtrlId;
    }

    public CardInput setExpYearCtrlId(String expYearCtrlId) {
        this.expYearCtrlId = expYearCtrlId;
        return this;
    }

    public String getCvcCtrlId() {
        return cvcCtrlId;
    }

    public CardInput setCvcCtrlId(String cvcCtrlId) {
        this.cvcCtrlId = cvcCtrlId;
        return this;
    }

    public String getCardholderNameCtrlId() {
        return cardholderNameCtrlId;
    }

    public CardInput setCardholderNameCtrlId(String cardholderNameCtrlId) {
        this.cardholderNameCtrlId = cardholderNameCtrlId;
        return this;
    }

    public String getRememberCardCtrlId() {
        return rememberCardCtrlId;
    }

    public CardInput setRememberCardCtrlId(String rememberCardCtrlId) {
        this.rememberCardCtrlId = rememberCardCtrlId;
        return this;
    }

    public String getBillingAddressCtrlId() {
        return billingAddressCtrlId;
    }

    public CardInput setBillingAddressCtrlId(String billingAddressCtrlId) {
        this.billingAddressCtrlId = billingAddressCtrlId;
        return this;
    }

    /**
     * Fixed to "cardNumber" whatever the configured role ids are.
     */
    @Override
    public String getPaymentFieldType() {
        return "cardNumber";
    }
}
