package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's server: the app's users, kept in the data folder's
 * users.json as {"nextId":N,"users":[{id, email, password, name, phone, company, companySize,
 * companyId, memberId, jobTitle, custom, userType, userGuid, isActivated, isDisabled}, ...]}, and
 * the user commands as the app sends them (network/commands/User*, ForgotPassword, *OAuth). A user
 * the app gets back is {"result":{"user":{...}}} without the password (UserLoginResponse).
 * <ul>
 * <li>login (email, password): error 3 for an unknown email or a wrong password, 21 for a disabled
 * user; a user that is not activated yet comes back with "isActivated":false (the app then offers
 * to send the confirmation mail again).</li>
 * <li>customLogin (consumerId, operation, setClause {"login","password"}): the user is a row of the
 * data source whose id is the consumer id (datasource-ID.json) with those "login" and "password"
 * values; its "name", "email" and "userType" values and its key make the user. Error 3 when no row
 * matches.</li>
 * <li>addUser (email, password, name, phoneNumber, company, companySize, companyId, jobTitle,
 * memberId, custom): error 30 for an email that is not an address, 4 for one that is taken. The new
 * user is activated, of the config's first "registrationTypes" entry ("user" without one).</li>
 * <li>updateUser (userId, name, phoneNumber, company): the changed user; error 6 for an unknown
 * id.</li>
 * <li>forgotPassword (email): {"result":{"value":"Success"}}, the reset mail put in the data
 * folder's mail.json; error 6 for an unknown email.</li>
 * <li>removeUser (userId): {"result":{"value":"Success"}}; error 6 for an unknown id.</li>
 * <li>resendConfirmation (email): {"result":{"value":"Success"}}, the mail put in mail.json.</li>
 * <li>startOAuth (dataSourceId or consumerId, deviceId, userId): {"result":{"authenticationUrl":
 * the provider page /oauth/authorize?session=S, "user": the user of userId when there is one}}.
 * The provider page is a plain stand-in: opening it signs the device in to that data source or
 * consumer and redirects to /oauth/oauthSuccess (the app's oauthCallbackSuccessUrl), which
 * answers with a short page.</li>
 * <li>verifyOAuth (dataSourceId, deviceId, userId): {"result":{"value":"True"}} while the device
 * is signed in to the data source, "False" otherwise.</li>
 * <li>logoutOAuth (userId, deviceId, consumerId or datasourceId): signs the device out of that
 * consumer or data source; {"result":{"value":"Success"}}.</li>
 * </ul>
 */
class Users {

    static final int USER_INCORRECT_CREDENTIALS = 3;
    static final int USER_ALREADY_EXISTS = 4;
    static final int USER_DOES_NOT_EXIST = 6;
    static final int USER_ID_DISABLED = 21;
    static final int USER_EMAIL_IS_INVALID = 30;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Store store;
    private final String baseUrl;
    private final String registrationType;

    Users(String config, Store store, String baseUrl) {
        this.store = store;
        this.baseUrl = baseUrl;
        JsonObject json = JsonParser.parseString(config).getAsJsonObject();
        JsonElement types = json.get("registrationTypes");
        registrationType = types != null && types.isJsonArray() && types.getAsJsonArray().size() > 0
                ? types.getAsJsonArray().get(0).getAsString() : "user";
    }

    void register(Processor processor) {
        processor.register("login", this::login);
        processor.register("customLogin", this::customLogin);
        processor.register("addUser", this::addUser);
        processor.register("updateUser", this::updateUser);
        processor.register("forgotPassword", this::forgotPassword);
        processor.register("removeUser", this::removeUser);
        processor.register("resendConfirmation", this::resendConfirmation);
        processor.register("startOAuth", this::startOAuth);
        processor.register("verifyOAuth", this::verifyOAuth);
        processor.register("logoutOAuth", this::logoutOAuth);
    }

    private JsonArray users() {
        JsonObject document = store.get("users");
        if (!document.has("users")) {
            document.add("users", new JsonArray());
            document.addProperty("nextId", 1);
        }
        return document.getAsJsonArray("users");
    }

    private JsonObject byEmail(String email) {
        for (JsonElement element : users()) {
            JsonObject user = element.getAsJsonObject();
            if (email != null && email.trim().equalsIgnoreCase(Rows.text(user.get("email")))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject byId(String id) {
        for (JsonElement element : users()) {
            JsonObject user = element.getAsJsonObject();
            if (id != null && id.equals(Rows.text(user.get("id")))) {
                return user;
            }
        }
        return null;
    }

    private static String reply(JsonObject user) {
        JsonObject shown = user.deepCopy();
        shown.remove("password");
        shown.remove("isDisabled");
        JsonObject result = new JsonObject();
        result.add("user", shown);
        JsonObject body = new JsonObject();
        body.add("result", result);
        return body.toString();
    }

    private String login(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject user = byEmail(form.get("email"));
            if (user == null || !java.util.Objects.equals(Rows.text(user.get("password")), form.get("password"))) {
                throw new ApiException(USER_INCORRECT_CREDENTIALS, "Incorrect email or password");
            }
            if (user.has("isDisabled") && user.get("isDisabled").getAsBoolean()) {
                throw new ApiException(USER_ID_DISABLED, "User is disabled");
            }
            return reply(user);
        }
    }

    private String customLogin(Map<String, String> form) throws ApiException {
        JsonObject credentials = JsonParser.parseString(form.getOrDefault("setClause", "{}")).getAsJsonObject();
        String login = Rows.text(credentials.get("login"));
        String password = Rows.text(credentials.get("password"));
        synchronized (store) {
            JsonElement rows = store.get("datasource-" + form.get("consumerId")).get("rows");
            if (rows != null && login != null && password != null) {
                for (JsonElement element : rows.getAsJsonArray()) {
                    JsonObject row = element.getAsJsonObject();
                    if (login.equals(Rows.text(row.get("login"))) && password.equals(Rows.text(row.get("password")))
                            && !"True".equals(Rows.text(row.get("norranex_is_deleted")))) {
                        JsonObject user = new JsonObject();
                        user.addProperty("id", Integer.parseInt(Rows.text(row.get("norranex_primary_key"))));
                        user.addProperty("email", row.has("email") ? Rows.text(row.get("email")) : login);
                        user.addProperty("name", row.has("name") ? Rows.text(row.get("name")) : login);
                        user.addProperty("userType", row.has("userType") ? Rows.text(row.get("userType")) : registrationType);
                        user.addProperty("isActivated", true);
                        System.out.println("customLogin: " + form.get("operation") + " as row " + user.get("id"));
                        return reply(user);
                    }
                }
            }
        }
        throw new ApiException(USER_INCORRECT_CREDENTIALS, "Incorrect login or password");
    }

    private String addUser(Map<String, String> form) throws ApiException {
        String email = form.get("email") == null ? "" : form.get("email").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiException(USER_EMAIL_IS_INVALID, "Email " + email + " is invalid");
        }
        synchronized (store) {
            if (byEmail(email) != null) {
                throw new ApiException(USER_ALREADY_EXISTS, "User " + email + " already exists");
            }
            JsonObject document = store.get("users");
            JsonArray users = users();
            int id = document.get("nextId").getAsInt();
            document.addProperty("nextId", id + 1);
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("email", email);
            user.addProperty("password", form.get("password"));
            user.addProperty("name", form.getOrDefault("name", ""));
            user.addProperty("phone", form.getOrDefault("phoneNumber", ""));
            user.addProperty("company", form.getOrDefault("company", ""));
            user.addProperty("companySize", form.get("companySize"));
            user.addProperty("companyId", form.getOrDefault("companyId", ""));
            user.addProperty("memberId", form.getOrDefault("memberId", ""));
            user.addProperty("jobTitle", form.getOrDefault("jobTitle", ""));
            user.addProperty("custom", form.getOrDefault("custom", ""));
            user.addProperty("userType", registrationType);
            user.addProperty("userGuid", UUID.randomUUID().toString());
            user.addProperty("isActivated", true);
            users.add(user);
            store.save("users");
            return reply(user);
        }
    }

    private String updateUser(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject user = byId(form.get("userId"));
            if (user == null) {
                throw new ApiException(USER_DOES_NOT_EXIST, "User " + form.get("userId") + " does not exist");
            }
            if (form.containsKey("name")) {
                user.addProperty("name", form.get("name"));
            }
            if (form.containsKey("phoneNumber")) {
                user.addProperty("phone", form.get("phoneNumber"));
            }
            if (form.containsKey("company")) {
                user.addProperty("company", form.get("company"));
            }
            store.save("users");
            return reply(user);
        }
    }

    private String forgotPassword(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject user = byEmail(form.get("email"));
            if (user == null) {
                throw new ApiException(USER_DOES_NOT_EXIST, "User " + form.get("email") + " does not exist");
            }
            mail(Rows.text(user.get("email")), "Password reset", baseUrl + "/reset?user=" + Rows.text(user.get("userGuid")));
            return Http.value("Success");
        }
    }

    private String resendConfirmation(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject user = byEmail(form.get("email"));
            if (user == null) {
                throw new ApiException(USER_DOES_NOT_EXIST, "User " + form.get("email") + " does not exist");
            }
            mail(Rows.text(user.get("email")), "Account confirmation", baseUrl + "/confirm?user=" + Rows.text(user.get("userGuid")));
            return Http.value("Success");
        }
    }

    /** The mail the server sends, kept in mail.json ({"sent":[{to, subject, link}, ...]}). */
    private void mail(String to, String subject, String link) {
        JsonObject document = store.get("mail");
        if (!document.has("sent")) {
            document.add("sent", new JsonArray());
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("link", link);
        document.getAsJsonArray("sent").add(mail);
        store.save("mail");
    }

    private String removeUser(Map<String, String> form) throws ApiException {
        synchronized (store) {
            JsonObject user = byId(form.get("userId"));
            if (user == null) {
                throw new ApiException(USER_DOES_NOT_EXIST, "User " + form.get("userId") + " does not exist");
            }
            users().remove(user);
            store.save("users");
            return Http.value("Success");
        }
    }

    /** What the device signs in to: "ds-ID" for a data source, "consumer-ID" for a consumer. */
    private static String target(Map<String, String> form) {
        String dataSourceId = form.containsKey("dataSourceId") ? form.get("dataSourceId") : form.get("datasourceId");
        return dataSourceId != null ? "ds-" + dataSourceId : "consumer-" + form.get("consumerId");
    }

    private JsonObject signIns() {
        JsonObject document = store.get("oauth");
        if (!document.has("sessions")) {
            document.add("sessions", new JsonObject());
            document.add("signedIn", new JsonObject());
        }
        return document;
    }

    private String startOAuth(Map<String, String> form) {
        synchronized (store) {
            String session = UUID.randomUUID().toString();
            JsonObject pending = new JsonObject();
            pending.addProperty("deviceId", form.get("deviceId"));
            pending.addProperty("target", target(form));
            signIns().getAsJsonObject("sessions").add(session, pending);
            store.save("oauth");
            JsonObject result = new JsonObject();
            result.addProperty("authenticationUrl", baseUrl + "/oauth/authorize?session=" + session);
            JsonObject user = byId(form.get("userId"));
            if (user != null) {
                JsonObject shown = user.deepCopy();
                shown.remove("password");
                shown.remove("isDisabled");
                result.add("user", shown);
            }
            JsonObject body = new JsonObject();
            body.add("result", result);
            return body.toString();
        }
    }

    private String verifyOAuth(Map<String, String> form) {
        synchronized (store) {
            JsonElement devices = signIns().getAsJsonObject("signedIn").get(target(form));
            boolean signedIn = devices != null && devices.getAsJsonObject().has(String.valueOf(form.get("deviceId")));
            return Http.value(signedIn ? "True" : "False");
        }
    }

    private String logoutOAuth(Map<String, String> form) {
        synchronized (store) {
            JsonElement devices = signIns().getAsJsonObject("signedIn").get(target(form));
            if (devices != null) {
                devices.getAsJsonObject().remove(String.valueOf(form.get("deviceId")));
            }
            store.save("oauth");
            return Http.value("Success");
        }
    }

    /**
     * The provider's pages: /oauth/authorize?session=S signs the session's device in and redirects
     * to /oauth/oauthSuccess (an unknown session to /oauth/oauthFailure), which show a short page.
     */
    void handleProvider(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/authorize")) {
                String query = exchange.getRequestURI().getQuery();
                String session = query != null && query.startsWith("session=") ? query.substring("session=".length()) : "";
                String next;
                synchronized (store) {
                    JsonElement pending = signIns().getAsJsonObject("sessions").remove(session);
                    if (pending != null) {
                        JsonObject signedIn = signIns().getAsJsonObject("signedIn");
                        String target = pending.getAsJsonObject().get("target").getAsString();
                        if (!signedIn.has(target)) {
                            signedIn.add(target, new JsonObject());
                        }
                        signedIn.getAsJsonObject(target).addProperty(Rows.text(pending.getAsJsonObject().get("deviceId")), true);
                        next = "/oauth/oauthSuccess";
                    } else {
                        next = "/oauth/oauthFailure";
                    }
                    store.save("oauth");
                }
                exchange.getResponseHeaders().set("Location", baseUrl + next);
                Http.send(exchange, 302, "text/plain", "");
            } else {
                Http.send(exchange, 200, "text/html; charset=utf-8", "<html><body>Signed in.</body></html>");
            }
        } finally {
            exchange.close();
        }
    }
}
