/*
 * Parses a JSON string holding a "qrCode" object into a coupon with string fields and two integer
 * counters. getCouponFromString reads each field through QRCodeUtils.getFieldByName and parses the
 * two counters separately. When the JSON cannot be read, it logs the input and returns null.
 * String fields start as empty strings and counters at 0 until the setters overwrite them.
 */
package com.solrafen.norranex.network.transferobjects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.utils.QRCodeUtils;

import timber.log.Timber;

/**
 * Represents one coupon parsed from a QR code JSON response.
 */
public class QRCodeCoupon {
    private String showQRCodeImage = "";
    private String content = "";
    private String redeemed = "";
    private String tag = "";
    private String decodedContent = "";
    private String url = "";
    private String couponUrl = "";

    private int scanCount;
    private int scansToUnlock;

    @Override
    public String toString() {
        // Covers only the content, decoded content and two URL fields; the counters and the tag
        // are left out.
        return "content: " + content + " decodedContent: " + decodedContent + ", url: " + url + ", contentUrl: " + couponUrl;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public int getScanCount() {
        return scanCount;
    }

    public void setShowQRCodeImage(String showQR) {
        showQRCodeImage = showQR;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setDecodedContent(String decodedContent) {
        this.decodedContent = decodedContent;
    }

    public String getDecodedContent() {
        return decodedContent;
    }

    public void setScansToUnlock(int scansToUnlock) {
        this.scansToUnlock = scansToUnlock;
    }

    public int getScansToUnlock() {
        return scansToUnlock;
    }

    public void setRedeemed(String redeemed) {
        this.redeemed = redeemed;
    }

    public String getRedeemed() {
        return redeemed;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public static QRCodeCoupon getCouponFromString(String responseString) {
        try {
            JsonParser parser = new JsonParser();
            com.google.gson.JsonElement elem = parser.parse(responseString);
            JsonObject jsonObject = elem.getAsJsonObject();
            // JsonObject.get returns null when "qrCode" is absent, so this throws and the outer
            // catch returns null.
            JsonObject jsonCoupon = jsonObject.get("qrCode").getAsJsonObject();
            QRCodeCoupon coupon = new QRCodeCoupon();
            coupon.setContent(QRCodeUtils.getFieldByName(jsonCoupon, "content"));
            coupon.setDecodedContent(QRCodeUtils.getFieldByName(jsonCoupon, "decodedContent"));
            coupon.setRedeemed(QRCodeUtils.getFieldByName(jsonCoupon, "redeemed"));
            // Each counter is parsed in its own try, so one bad value leaves only that counter at
            // 0: a scanCount of "abc" stays 0 while scansToUnlock is still read.
            try {
                coupon.setScanCount(Integer.parseInt(QRCodeUtils.getFieldByName(jsonCoupon, "scanCount")));
            } catch (NumberFormatException e) {
            }
            try {
                coupon.setScansToUnlock(Integer.parseInt(QRCodeUtils.getFieldByName(jsonCoupon, "scansToUnlock")));
            } catch (NumberFormatException e) {
            }
            // The show-image flag is stored as raw text, with no boolean parsing.
            coupon.setShowQRCodeImage(QRCodeUtils.getFieldByName(jsonCoupon, "showQRCodeImage"));
            coupon.setTag(QRCodeUtils.getFieldByName(jsonCoupon, "tag"));
            return coupon;
        } catch (Exception e) {
            Timber.e(e, "On parse coupon response. String: " + responseString);
            return null;
        }
    }
}
