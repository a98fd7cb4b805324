/*
 * Answers the app's payment calls from the store's JSON documents and imitates Stripe's token
 * endpoint in reduced form: a token is issued for any number that passes the Luhn check, and every
 * charge comes back declined.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in for the app's server: payments, saved cards and subscriptions as the app
 * sends them (network/commands: GetTaxAndShipping, MakePayment, SaveCardRequest, GetUserCards,
 * EditCard, DeleteSavedCard, SendSubscriptionInfo), and a plain stand-in for Stripe's token API at
 * /stripe/v1/tokens (the app's stripeApiBase setting), where stripe-java turns a card into a token.
 * Stripe is a billing service: every charge is answered as declined.
 * <ul>
 * <li>getTaxAndShippingAmount (amount, countryName, stateName): {"result":{"taxAmount":T,
 * "shippingAmount":S}} from the tax and shipping table, the data folder's tax-shipping.json
 * ({"rates":[{"country","state","taxPercent","shipping"}, ...]}, a row without "state" serving the
 * whole country), or the built-in table when there is none; tax is the amount times the rate,
 * rounded to cents. An address the table does not serve is error 0 "Shipping to ... is not
 * available".</li>
 * <li>makePayment (stripeToken or stripeCardId, totalAmount, currency, ...): the charge is
 * declined: error 0 "Your card was declined."; a token Stripe did not issue or a card that is not
 * saved is error 0 "No such token"/"No such card". Each attempt is kept in payments.json.</li>
 * <li>saveCard (userId, stripeToken): {"cardId":{"value":"card_..."}}, the token's card kept for
 * the user in cards.json; getUserCards (userId): {"cards":{"card":[{id, brand, last4, expMonth,
 * expYear, cardholderName, address..., defaultCard}, ...]}}, the first card being the default;
 * editCard (userId, stripeCardId, expirationMonth, expirationYear, cardholderName, address...) and
 * deleteSavedCard (userId, stripeCardId): {"result":{"value":"Success"}}, error 0 for an unknown
 * card.</li>
 * <li>sendSubscriptionInfo (appDbId, userId, deviceId, productType, storePurchaseId, productId):
 * {"result":{"value":"Success"}}, kept in subscriptions.json.</li>
 * <li>POST /stripe/v1/tokens (card[number], card[exp_month], card[exp_year], card[cvc],
 * card[name], card[address_*]): a Stripe token object {"id":"tok_...","object":"token","card":
 * {...},...}; a number that fails the Luhn check is a 402 card_error "Your card number is
 * incorrect."</li>
 * </ul>
 */
class Payments {

    private static final String BUILT_IN_RATES = "{\"rates\":["
            + "{\"country\":\"United States\",\"state\":\"CA\",\"taxPercent\":\"7.25\",\"shipping\":\"5.00\"},"
            + "{\"country\":\"United States\",\"taxPercent\":\"5\",\"shipping\":\"8.00\"},"
            + "{\"country\":\"Canada\",\"taxPercent\":\"13\",\"shipping\":\"12.00\"}]}";

    private final Store store;

    Payments(Store store) {
        this.store = store;
    }

    void register(Processor processor) {
        processor.register("getTaxAndShippingAmount", this::getTaxAndShippingAmount);
        processor.register("makePayment", this::makePayment);
        processor.register("saveCard", this::saveCard);
        processor.register("getUserCards", this::getUserCards);
        processor.register("editCard", this::editCard);
        processor.register("deleteSavedCard", this::deleteSavedCard);
        processor.register("sendSubscriptionInfo", this::sendSubscriptionInfo);
    }

    private String getTaxAndShippingAmount(Map<String, String> form) throws ApiException {
        BigDecimal amount = new BigDecimal(form.getOrDefault("amount", "0"));
        String country = form.getOrDefault("countryName", "");
        String state = form.getOrDefault("stateName", "");
        JsonObject rate = null;
        synchronized (store) {
            JsonObject table = store.get("tax-shipping");
            JsonArray rates = table.has("rates") ? table.getAsJsonArray("rates")
                    : com.google.gson.JsonParser.parseString(BUILT_IN_RATES).getAsJsonObject().getAsJsonArray("rates");
            for (JsonElement element : rates) {
                JsonObject row = element.getAsJsonObject();
                if (!country.equalsIgnoreCase(Rows.text(row.get("country")))) {
                    continue;
                }
                if (row.has("state") && state.equalsIgnoreCase(Rows.text(row.get("state")))) {
                    rate = row;
                    break;
                }
                if (!row.has("state") && rate == null) {
                    rate = row;
                }
            }
        }
        if (rate == null) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "Shipping to " + (state.isEmpty() ? "" : state + ", ") + country + " is not available");
        }
        BigDecimal tax = amount.multiply(new BigDecimal(Rows.text(rate.get("taxPercent"))))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        JsonObject result = new JsonObject();
        result.addProperty("taxAmount", tax);
        result.addProperty("shippingAmount", new BigDecimal(Rows.text(rate.get("shipping"))));
        JsonObject body = new JsonObject();
        body.add("result", result);
        return body.toString();
    }

    private String makePayment(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject payment = new JsonObject();
            for (Map.Entry<String, String> field : form.entrySet()) {
                payment.addProperty(field.getKey(), field.getValue());
            }
            String message;
            if (form.containsKey("stripeToken")) {
                message = store.get("stripe").has(form.get("stripeToken")) ? "Your card was declined." : "No such token";
            } else {
                message = card(form.get("userId"), form.get("stripeCardId")) != null ? "Your card was declined." : "No such card";
            }
            payment.addProperty("status", "declined");
            payment.addProperty("message", message);
            JsonObject payments = store.get("payments");
            if (!payments.has("payments")) {
                payments.add("payments", new JsonArray());
            }
            payments.getAsJsonArray("payments").add(payment);
            store.save("payments");
            throw new ApiException(Codes.UNKNOWN_ERROR, message);
        }
    }

    private JsonArray cards(String userId) {
        JsonObject document = store.get("cards");
        if (!document.has(userId)) {
            document.add(userId, new JsonArray());
        }
        return document.getAsJsonArray(userId);
    }

    private JsonObject card(String userId, String cardId) {
        for (JsonElement element : cards(String.valueOf(userId))) {
            if (element.getAsJsonObject().get("id").getAsString().equals(cardId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String saveCard(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonElement token = store.get("stripe").get(String.valueOf(form.get("stripeToken")));
            if (token == null) {
                throw new ApiException(Codes.UNKNOWN_ERROR, "No such token");
            }
            JsonObject card = token.getAsJsonObject().getAsJsonObject("card").deepCopy();
            JsonArray cards = cards(form.get("userId"));
            card.addProperty("defaultCard", cards.isEmpty());
            cards.add(card);
            store.save("cards");
            JsonObject cardId = new JsonObject();
            cardId.addProperty("value", card.get("id").getAsString());
            JsonObject body = new JsonObject();
            body.add("cardId", cardId);
            return body.toString();
        }
    }

    private String getUserCards(Map<String, String> form) {
        synchronized (store) {
            JsonObject cards = new JsonObject();
            cards.add("card", cards(form.get("userId")).deepCopy());
            JsonObject body = new JsonObject();
            body.add("cards", cards);
            return body.toString();
        }
    }

    private String editCard(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject card = card(form.get("userId"), form.get("stripeCardId"));
            if (card == null) {
                throw new ApiException(Codes.UNKNOWN_ERROR, "No such card");
            }
            String[][] fields = {{"expirationMonth", "expMonth"}, {"expirationYear", "expYear"},
                    {"cardholderName", "cardholderName"}, {"addressLine1", "addressLine1"},
                    {"addressLine2", "addressLine2"}, {"addressCity", "addressCity"},
                    {"addressState", "addressState"}, {"addressCountry", "addressCountry"},
                    {"addressZip", "addressZip"}};
            for (String[] field : fields) {
                if (form.containsKey(field[0])) {
                    card.addProperty(field[1], form.get(field[0]));
                }
            }
            store.save("cards");
            return Http.value("Success");
        }
    }

    private String deleteSavedCard(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject card = card(form.get("userId"), form.get("stripeCardId"));
            if (card == null) {
                throw new ApiException(Codes.UNKNOWN_ERROR, "No such card");
            }
            cards(form.get("userId")).remove(card);
            store.save("cards");
            return Http.value("Success");
        }
    }

    private String sendSubscriptionInfo(Map<String, String> form) {
        synchronized (store) {
            JsonObject subscription = new JsonObject();
            for (Map.Entry<String, String> field : form.entrySet()) {
                subscription.addProperty(field.getKey(), field.getValue());
            }
            JsonObject document = store.get("subscriptions");
            if (!document.has("subscriptions")) {
                document.add("subscriptions", new JsonArray());
            }
            document.getAsJsonArray("subscriptions").add(subscription);
            store.save("subscriptions");
            return Http.value("Success");
        }
    }

    /** Stripe's token API as stripe-java calls it: POST /stripe/v1/tokens with card[...] fields. */
    void handleStripe(HttpExchange exchange) throws IOException {
        try {
            // Only the method and the path ending are checked, and no API key is read. Stripe
            // refuses a request without a valid key with a 401 authentication_error.
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/v1/tokens")) {
                Http.send(exchange, 404, "application/json", stripeError("invalid_request_error", "Unrecognized request URL"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> card = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                if (name.startsWith("card[") && name.endsWith("]")) {
                    card.put(name.substring(5, name.length() - 1), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String number = card.getOrDefault("number", "").replaceAll("[\\s-]", "");
            // Here only the digit count and the Luhn sum decide. Stripe also validates the expiry
            // month and year, so an exp_month of 13 is rejected there but accepted by this stub.
            if (!luhn(number)) {
                // The error body holds only type and message. Stripe's card errors also carry a
                // code, here incorrect_number, and the param that failed.
                Http.send(exchange, 402, "application/json", stripeError("card_error", "Your card number is incorrect."));
                return;
            }
            JsonObject cardObject = new JsonObject();
            cardObject.addProperty("id", "card_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            cardObject.addProperty("object", "card");
            cardObject.addProperty("brand", brand(number));
            cardObject.addProperty("last4", number.substring(number.length() - 4));
            cardObject.addProperty("exp_month", Long.parseLong(card.getOrDefault("exp_month", "0")));
            cardObject.addProperty("exp_year", Long.parseLong(card.getOrDefault("exp_year", "0")));
            // Stripe's card object has no fields named expMonth, expYear, cardholderName or
            // address in camelCase; it uses exp_month, name and address_line1 and similar. These
            // extra fields are added because saveCard copies this card object, and getUserCards
            // returns it as it is.
            cardObject.addProperty("expMonth", card.get("exp_month"));
            cardObject.addProperty("expYear", card.get("exp_year"));
            cardObject.addProperty("cardholderName", card.getOrDefault("name", ""));
            cardObject.addProperty("addressLine1", card.getOrDefault("address_line1", ""));
            cardObject.addProperty("addressLine2", card.getOrDefault("address_line2", ""));
            cardObject.addProperty("addressCity", card.getOrDefault("address_city", ""));
            cardObject.addProperty("addressState", card.getOrDefault("address_state", ""));
            cardObject.addProperty("addressCountry", card.getOrDefault("address_country", ""));
            cardObject.addProperty("addressZip", card.getOrDefault("address_zip", ""));
            JsonObject token = new JsonObject();
            token.addProperty("id", "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            token.addProperty("object", "token");
            token.add("card", cardObject);
            token.addProperty("created", System.currentTimeMillis() / 1000);
            token.addProperty("livemode", false);
            token.addProperty("type", "card");
            token.addProperty("used", false);
            synchronized (store) {
                store.get("stripe").add(token.get("id").getAsString(), token);
                store.save("stripe");
            }
            Http.send(exchange, 200, "application/json", token.toString());
        } finally {
            exchange.close();
        }
    }

    private static String stripeError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body.toString();
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /**
     * Only Visa, MasterCard and American Express prefixes are told apart. Stripe also recognises
     * Discover, JCB, Diners Club and UnionPay cards, which get "Unknown" here.
     */
    private static String brand(String number) {
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.matches("5[1-5].*")) {
            return "MasterCard";
        }
        if (number.matches("3[47].*")) {
            return "American Express";
        }
        return "Unknown";
    }
}
