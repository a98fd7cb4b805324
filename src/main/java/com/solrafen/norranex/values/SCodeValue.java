/*
 * Code control value built on SImageValue that keeps the code data as its text value and the code
 * image as its path, with a flag marking QR codes.
 */
package com.solrafen.norranex.values;

import org.json.JSONException;
import org.json.JSONObject;

public class SCodeValue extends SImageValue {
    private static final long serialVersionUID = 6305718958262383117L;
    
    public static SCodeValue createEmpty(){
        SCodeValue value = new SCodeValue();
        value.setEmpty(true);
        return value;
    }
    
    private boolean isQrCode;

    @Override
    protected void addValueFieldToJSON(JSONObject json) throws JSONException {

        JSONObject codeImage = new JSONObject();
        // The JSON value is an object holding the code data and the image path, with a null path
        // written as "".
        codeImage.put("codeData", getTextValue());
        codeImage.put("codeImage", getPath()!=null?getPath():"");

        json.put("value", codeImage);

    }

    @Override
    public SCodeValue clone(String controlId){
        SCodeValue clone = new SCodeValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
    
    public boolean isQrCode() {
        return isQrCode;
    }

    public void setQrCode(boolean isQrCode) {
        this.isQrCode = isQrCode;
    }

}
