/*
 * Describes a text label whose stored text stays raw and is expanded on every read. getText
 * substitutes purchase, user, device and subscription tags, in that order, and the title accessors
 * route through the same text. The label also carries alignment, colour, font size and a field id
 * for binding.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.utils.Utils;

public class Label extends NorranexButton implements HasFieldId {
    private String text = "";
    private String textAlignment = "";
    private String verticalAlign = "";
    private int color;
    private double fontSize;
    /**
     * Starts as FieldId.EMPTY and is what getFieldId reports to HasFieldId callers.
     */
    private FieldId textFieldId = FieldId.EMPTY;

    private int dataSourceId = -1;
    private boolean isForButton;

    public Label() {
    }

    /**
     * Besides the parent constructor's work, the source's frame is set on the new label.
     */
    public Label(NorranexButton source) {
        super(source);
        setFrame(source.getFrame());
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        // The substitutions run on every call against the current purchases, logged-in user and
        // device, so the result can change between calls while the stored text does not.
        String result = PurchaseHelper.replacePurchasesInfo(text);
        NorranexApplication application = NorranexApplication.getInstance();
        result = UserLoginInfo.replaceUserTags(result, application.getUserInfo());
        result = Utils.replaceDeviceTags(result);
        result = Utils.replaceSubscriptionTags(result);
        return result;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public void setTextFieldId(FieldId textFieldId) {
        this.textFieldId = textFieldId;
    }

    @Override
    public FieldId getFieldId() {
        return textFieldId;
    }

    public boolean isForButton() {
        return isForButton;
    }

    public void setForButton(boolean isForButton) {
        this.isForButton = isForButton;
    }

    /**
     * The title is the text: getTitle returns the expanded text, while setTitle stores the raw
     * value.
     */
    @Override
    public String getTitle() {
        return getText();
    }

    @Override
    public void setTitle(String title) {
        setText(title);
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }
}
