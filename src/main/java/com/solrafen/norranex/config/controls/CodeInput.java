/*
 * Holds settings for a code-input control: the field ids for the code data and for its image, a
 * QR-code flag, a front-camera flag, a parameter image name, and the image scale type reported
 * through Scalable. Each value is a plain getter/setter pair with no parsing or validation.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

import com.solrafen.norranex.config.FieldId;

public class CodeInput extends FormInput implements Scalable {
	private String parameterImageName = "";

    /**
     * Both field ids start as FieldId.EMPTY until a setter assigns them.
     */
    private FieldId codeDataFieldId = FieldId.EMPTY;

	private FieldId codeImageFieldId = FieldId.EMPTY;

	private boolean isQRCode;
    private boolean useFrontCamera = false;

	/**
	 * transient, so Java serialization and Gson's default field handling skip it; it starts as
	 * FIT_XY.
	 */
	private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

	public CodeInput() {
		super();
	}

	public CodeInput(NorranexButton copyMe) {
		super(copyMe);
	}

	public String getParameterImageName() {
		return parameterImageName;
	}

	public void setParameterImageName(String parameterImageName) {
		this.parameterImageName = parameterImageName;
	}

	public FieldId getCodeDataFieldId() {
		return codeDataFieldId;
	}

	public void setCodeDataFieldId(FieldId codeDataFieldId) {
		this.codeDataFieldId = codeDataFieldId;
	}

	public FieldId getCodeImageFieldId() {
		return codeImageFieldId;
	}

	public void setCodeImageFieldId(FieldId codeImageFieldId) {
		this.codeImageFieldId = codeImageFieldId;
	}

	public boolean isQRCode() {
		return isQRCode;
	}

	public void setQRCode(boolean isQRCode) {
		this.isQRCode = isQRCode;
	}

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    @Override
	public ImageView.ScaleType getImageScaleType() {
		return this.imageScaleType;
	}

	public void setImageScaleType(ImageView.ScaleType scaleType) {
		this.imageScaleType = scaleType;
	}
}
