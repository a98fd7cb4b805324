package server;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: the app's QR codes and coupons. The codes are the
 * data folder's qr-codes.json, {"ID": {"tag": ..., "decodedContent": ..., "scansToUnlock": N}};
 * a code's content is the processor URL with request=, the Base64 of "cmd=scanCoupon&qrCodeId=ID"
 * (URL-encoded), as the app's QRCodeUtils reads it. Each device's scans of a coupon are kept in
 * coupon-scans.json.
 * <ul>
 * <li>getQRCodes (appDbId, deviceId, start, pageSize): the codes as XML,
 * &lt;qrCodes&gt;&lt;qrCode&gt;&lt;tag/&gt;&lt;content/&gt;&lt;/qrCode&gt;...&lt;/qrCodes&gt;.</li>
 * <li>getCoupon (qrCodeId, deviceId): {"qrCode": {content, decodedContent, tag, redeemed,
 * scanCount, scansToUnlock}}, the device's state of the coupon, unchanged.</li>
 * <li>scanCoupon (qrCodeId, deviceId, redeem): a scan of the coupon by the device. While scans
 * are still needed to unlock it, the scan counts; once it is unlocked, a scan with redeem "1"
 * redeems it ("redeemed": "1"), and later scans change nothing. Answers as getCoupon.</li>
 * </ul>
 * An unknown qrCodeId is answered with error 0.
 */
class QRCodes {

    private final Store store;
    private final String processorUrl;

    QRCodes(Store store, String baseUrl) {
        this.store = store;
        this.processorUrl = baseUrl + "/processor";
    }

    void register(Processor processor) {
        processor.register("getQRCodes", this::getQRCodes);
        processor.register("getCoupon", this::getCoupon);
        processor.register("scanCoupon", this::scanCoupon);
    }

    private String getQRCodes(Map<String, String> form) {
        StringBuilder xml = new StringBuilder("<qrCodes>");
        synchronized (store) {
            for (Map.Entry<String, com.google.gson.JsonElement> code : store.get("qr-codes").entrySet()) {
                xml.append("<qrCode><tag>").append(escape(code.getValue().getAsJsonObject().get("tag").getAsString()))
                        .append("</tag><content>").append(escape(content(code.getKey()))).append("</content></qrCode>");
            }
        }
        return xml.append("</qrCodes>").toString();
    }

    private String getCoupon(Map<String, String> form) throws ApiException {
        synchronized (store) {
            return answer(form.get("qrCodeId"), state(form));
        }
    }

    private String scanCoupon(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject state = state(form);
            int needed = code(form.get("qrCodeId")).get("scansToUnlock").getAsInt();
            int scans = state.get("scanCount").getAsInt();
            if (!state.get("redeemed").getAsBoolean()) {
                if (scans < needed) {
                    state.addProperty("scanCount", scans + 1);
                } else if ("1".equals(form.get("redeem"))) {
                    state.addProperty("redeemed", true);
                }
                store.save("coupon-scans");
            }
            return answer(form.get("qrCodeId"), state);
        }
    }

    /** The device's scans of the coupon, made when it first asks. */
    private JsonObject state(Map<String, String> form) throws ApiException {
        code(form.get("qrCodeId"));
        String key = form.get("qrCodeId") + "|" + form.get("deviceId");
        JsonObject scans = store.get("coupon-scans");
        if (!scans.has(key)) {
            JsonObject state = new JsonObject();
            state.addProperty("scanCount", 0);
            state.addProperty("redeemed", false);
            scans.add(key, state);
        }
        return scans.getAsJsonObject(key);
    }

    private String answer(String id, JsonObject state) throws ApiException {
        JsonObject code = code(id);
        int needed = code.get("scansToUnlock").getAsInt();
        int scans = state.get("scanCount").getAsInt();
        JsonObject coupon = new JsonObject();
        coupon.addProperty("content", content(id));
        coupon.addProperty("decodedContent", code.has("decodedContent") ? code.get("decodedContent").getAsString() : "");
        coupon.addProperty("tag", code.get("tag").getAsString());
        coupon.addProperty("redeemed", state.get("redeemed").getAsBoolean() ? "1" : "0");
        coupon.addProperty("scanCount", String.valueOf(scans));
        coupon.addProperty("scansToUnlock", String.valueOf(Math.max(0, needed - scans)));
        JsonObject answer = new JsonObject();
        answer.add("qrCode", coupon);
        return answer.toString();
    }

    private JsonObject code(String id) throws ApiException {
        JsonObject codes = store.get("qr-codes");
        if (id == null || !codes.has(id)) {
            throw new ApiException(0, "No QR code " + id);
        }
        return codes.getAsJsonObject(id);
    }

    /** What the code's image holds. */
    String content(String id) {
        String request = Base64.getEncoder().encodeToString(("cmd=scanCoupon&qrCodeId=" + id).getBytes(StandardCharsets.UTF_8));
        return processorUrl + "?request=" + URLEncoder.encode(request, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
