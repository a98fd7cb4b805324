package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Part of the stand-in for the app's server, and for the AWS credential service the AWS SDK calls:
 * <ul>
 * <li>the processor command getAmazonToken (appDbId, deviceId): {"result":{"identityId":..,
 * "token":..}}, the identity and web-identity token of the device, made on its first call and kept
 * in the data folder's identities.json. The app's Cognito identity provider hands them to the
 * SDK.</li>
 * <li>at /sts, the STS query call AssumeRoleWithWebIdentity (a form POST of Action, Version,
 * RoleArn, RoleSessionName, WebIdentityToken, DurationSeconds) that the SDK's
 * CognitoCredentialsProvider makes with that token: an XML reply with temporary credentials, or
 * the STS error reply InvalidIdentityToken for a token this server did not give.</li>
 * </ul>
 */
class Amazon {

    private static final String STS_NAMESPACE = "https://sts.amazonaws.com/doc/2011-06-15/";

    private final Store store;

    Amazon(Store store) {
        this.store = store;
    }

    void register(Processor processor) {
        processor.register("getAmazonToken", this::getAmazonToken);
    }

    private String getAmazonToken(Map<String, String> form) throws ApiException {
        String deviceId = form.get("deviceId");
        if (deviceId == null) {
            throw new ApiException(0, "deviceId is missing");
        }
        JsonObject identity;
        synchronized (store) {
            JsonObject identities = store.get("identities");
            if (!identities.has(deviceId)) {
                identity = new JsonObject();
                identity.addProperty("identityId", "us-east-1:" + UUID.randomUUID());
                identity.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                identities.add(deviceId, identity);
                store.save("identities");
            }
            identity = identities.getAsJsonObject(deviceId).deepCopy();
        }
        JsonObject body = new JsonObject();
        body.add("result", identity);
        return body.toString();
    }

    void handleSts(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = Http.readForm(exchange);
            String action = form.get("Action");
            int status;
            String body;
            if (!"AssumeRoleWithWebIdentity".equals(action)) {
                status = 400;
                body = stsError("InvalidAction", "Could not find operation " + action);
            } else {
                // Real STS checks the token as a signed OpenID Connect token and checks the role's
                // trust policy. Here the token only has to match one kept in identities.json, and
                // RoleArn is never checked.
                String identityId = findIdentity(form.get("WebIdentityToken"));
                if (identityId == null) {
                    status = 400;
                    body = stsError("InvalidIdentityToken", "The web identity token is not valid");
                } else {
                    status = 200;
                    body = assumeRoleResult(identityId, form);
                }
            }
            System.out.println("sts: " + action + " -> " + status);
            Http.send(exchange, status, "text/xml", body);
        } finally {
            exchange.close();
        }
    }

    private String findIdentity(String token) {
        synchronized (store) {
            for (Map.Entry<String, JsonElement> entry : store.get("identities").entrySet()) {
                JsonObject identity = entry.getValue().getAsJsonObject();
                if (identity.get("token").getAsString().equals(token)) {
                    return identity.get("identityId").getAsString();
                }
            }
        }
        return null;
    }

    private String assumeRoleResult(String identityId, Map<String, String> form) {
        String duration = form.get("DurationSeconds");
        // Real STS rejects a DurationSeconds under 900 or above the role's maximum. Here any
        // number is taken as given.
        long seconds = duration != null ? Long.parseLong(duration) : 3600;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = iso.format(new Date(System.currentTimeMillis() + seconds * 1000));
        String roleArn = form.get("RoleArn");
        String sessionName = form.get("RoleSessionName");
        // The keys and session token are random text, not credentials that AWS issues. Audience
        // repeats the identity ID, where Cognito's real STS reply gives the identity pool ID.
        return "<AssumeRoleWithWebIdentityResponse xmlns=\"" + STS_NAMESPACE + "\">"
                + "<AssumeRoleWithWebIdentityResult>"
                + "<SubjectFromWebIdentityToken>" + identityId + "</SubjectFromWebIdentityToken>"
                + "<Audience>" + identityId + "</Audience>"
                + "<AssumedRoleUser>"
                + "<Arn>" + xml(roleArn + "/" + sessionName) + "</Arn>"
                + "<AssumedRoleId>" + xml("AROA" + random(16) + ":" + sessionName) + "</AssumedRoleId>"
                + "</AssumedRoleUser>"
                + "<Credentials>"
                + "<AccessKeyId>ASIA" + random(16) + "</AccessKeyId>"
                + "<SecretAccessKey>" + random(40) + "</SecretAccessKey>"
                + "<SessionToken>" + random(64) + "</SessionToken>"
                + "<Expiration>" + expiration + "</Expiration>"
                + "</Credentials>"
                + "<Provider>cognito-identity.amazonaws.com</Provider>"
                + "</AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</AssumeRoleWithWebIdentityResponse>";
    }

    private static String stsError(String code, String message) {
        return "<ErrorResponse xmlns=\"" + STS_NAMESPACE + "\">"
                + "<Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>"
                + "<RequestId>" + UUID.randomUUID() + "</RequestId>"
                + "</ErrorResponse>";
    }

    private static String random(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
        }
        return text.substring(0, length);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
