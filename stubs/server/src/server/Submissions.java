package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Part of the stand-in for the app's server: form submissions and their reports (written from
 * SubmitFormCommand, SubmitFormResponse, SharedReport and JsonResponseParser.parseLinkResponse).
 * <ul>
 * <li>submitForm (appDbId, formId, userId, userReportType, data {"data":[{"controlId":..,
 * "value":..}]}, requestId, deviceId, forcealo, ...): keeps the submission in the data folder's
 * submissions.json, makes its report, a PDF of the submitted values kept in reports/ID.pdf and
 * listed in reports.json, and answers {"response":{"result":"Success","report":[{"reportName",
 * "reportUrl","reportContentType":"application/pdf","reportId","isComplete":true}]}}. A second
 * submit with the same requestId (a queued submit sent again) gets the first one's reply and
 * stores nothing new. Without forcealo the submit is the form's email action: the mail it would
 * send (to the action's "emailAddress", else the form's; subject "subject", text "message" and
 * the values; the report attached) is recorded in the data folder's outbox.json, and a form with
 * no address gets error 0. A formId that the config does not hold is error 36.</li>
 * <li>getReportLink (reportId): {"result":{"downloadUrl":URL}}, error 0 for a report it does not
 * hold.</li>
 * <li>GET /reports/ID.pdf: the report's PDF.</li>
 * </ul>
 */
class Submissions {

    private static final String PDF = "application/pdf";

    private final JsonObject config;
    private final String appDbId;
    private final Store store;
    private final Path reportsDir;
    private final String baseUrl;

    /**
     * baseUrl: this server as the app reaches it, e.g. http://127.0.0.1:8080.
     */
    Submissions(String config, Store store, Path dataDir, String baseUrl) {
        this.config = JsonParser.parseString(config).getAsJsonObject();
        this.appDbId = this.config.get("appDbId").getAsString();
        this.store = store;
        this.reportsDir = dataDir.resolve("reports");
        this.baseUrl = baseUrl;
        ReportPdf.keepFontCacheIn(dataDir);
    }

    void register(Processor processor) {
        processor.register("submitForm", this::submitForm);
        processor.register("getReportLink", this::getReportLink);
    }

    private String submitForm(Map<String, String> form) throws ApiException {
        if (!appDbId.equals(form.get("appDbId"))) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "App " + form.get("appDbId") + " is not found");
        }
        String formId = form.get("formId");
        JsonObject formConfig = find(config, formId, true);
        if (formConfig == null) {
            throw new ApiException(Codes.FORM_IS_NOT_FOUND, "Form " + formId + " is not found");
        }
        JsonArray values = values(form.get("data"));
        boolean email = !"true".equals(form.get("forcealo"));
        JsonObject mailSettings = email ? mailSettings(formConfig, formId) : null;
        String requestId = form.get("requestId");

        synchronized (store) {
            JsonObject submissions = store.get("submissions");
            if (requestId != null && !requestId.isEmpty()) {
                for (Map.Entry<String, JsonElement> entry : submissions.entrySet()) {
                    JsonObject earlier = entry.getValue().getAsJsonObject();
                    if (requestId.equals(Rows.text(earlier.get("requestId"))) && email == earlier.get("email").getAsBoolean()) {
                        return earlier.get("reply").toString();
                    }
                }
            }

            String title = text(formConfig, "title", "tabName", "name");
            if (title == null) {
                title = formId;
            }
            String date = now();
            List<ReportPdf.Line> lines = new ArrayList<>();
            for (JsonElement element : values) {
                JsonObject value = element.getAsJsonObject();
                String controlId = Rows.text(value.get("controlId"));
                JsonObject control = find(formConfig, controlId, false);
                String label = control == null ? null : text(control, "title", "name", "placeHolder");
                lines.add(new ReportPdf.Line(label == null ? controlId : label, valueText(value)));
            }

            String reportId = UUID.randomUUID().toString();
            String reportName = title + " TIMESTAMP.pdf";
            Path file = reportsDir.resolve(reportId + ".pdf");
            try {
                byte[] pdf = new ReportPdf().make(title, "Submitted " + date + " UTC", lines);
                Files.createDirectories(reportsDir);
                Files.write(file, pdf);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            String submissionId = UUID.randomUUID().toString();
            JsonObject report = new JsonObject();
            report.addProperty("name", reportName);
            report.addProperty("file", file.toString());
            report.addProperty("contentType", PDF);
            report.addProperty("submissionId", submissionId);
            report.addProperty("created", date);
            store.get("reports").add(reportId, report);
            store.save("reports");

            if (email) {
                recordMail(mailSettings, formId, title, lines, reportId, reportName, file, submissionId, date);
            }

            JsonObject shared = new JsonObject();
            shared.addProperty("reportName", reportName);
            shared.addProperty("reportUrl", downloadUrl(reportId));
            shared.addProperty("reportContentType", PDF);
            shared.addProperty("reportId", reportId);
            shared.addProperty("isComplete", true);
            JsonArray reports = new JsonArray();
            reports.add(shared);
            JsonObject response = new JsonObject();
            response.addProperty("result", "Success");
            response.add("report", reports);
            JsonObject reply = new JsonObject();
            reply.add("response", response);

            JsonObject submission = new JsonObject();
            submission.addProperty("formId", formId);
            submission.addProperty("userId", form.get("userId"));
            submission.addProperty("deviceId", form.get("deviceId"));
            submission.addProperty("requestId", requestId);
            submission.addProperty("userReportType", form.get("userReportType"));
            submission.addProperty("email", email);
            submission.addProperty("date", date);
            submission.add("values", values);
            submission.addProperty("reportId", reportId);
            submission.add("reply", reply);
            submissions.add(submissionId, submission);
            store.save("submissions");
            System.out.println("submitForm: form " + formId + (email ? " by email" : "") + ", report " + reportId);
            return reply.toString();
        }
    }

    /**
     * The email action's settings, with the form's as defaults: to (a list), subject and message
     * (either may be null).
     */
    private static JsonObject mailSettings(JsonObject formConfig, String formId) throws ApiException {
        JsonObject action = null;
        JsonElement actions = formConfig.get("actions");
        if (actions != null && actions.isJsonArray()) {
            for (JsonElement element : actions.getAsJsonArray()) {
                String type = Rows.text(element.getAsJsonObject().get("actionType"));
                if ("email".equals(type) || "networkDrivers".equals(type)) {
                    action = element.getAsJsonObject();
                }
            }
        }
        String addresses = action != null ? text(action, "emailAddress") : null;
        if (addresses == null) {
            addresses = text(formConfig, "emailAddress");
        }
        JsonArray to = new JsonArray();
        if (addresses != null) {
            for (String address : addresses.split("[,;]")) {
                if (!address.trim().isEmpty()) {
                    to.add(address.trim());
                }
            }
        }
        if (to.isEmpty()) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "No email address is set for form " + formId);
        }
        String subject = action != null ? text(action, "subject") : null;
        if (subject == null) {
            subject = text(formConfig, "subject");
        }
        String message = action != null ? text(action, "message") : null;
        JsonObject settings = new JsonObject();
        settings.add("to", to);
        settings.addProperty("subject", subject);
        settings.addProperty("message", message);
        return settings;
    }

    private void recordMail(JsonObject settings, String formId, String title, List<ReportPdf.Line> lines,
                            String reportId, String reportName, Path file, String submissionId, String date) {
        JsonArray to = settings.getAsJsonArray("to");
        String subject = Rows.text(settings.get("subject"));
        String message = Rows.text(settings.get("message"));
        StringBuilder body = new StringBuilder();
        if (message != null) {
            body.append(message).append("\n\n");
        }
        body.append(title).append(", submitted ").append(date).append(" UTC\n");
        for (ReportPdf.Line line : lines) {
            body.append(line.label).append(": ").append(line.value).append('\n');
        }

        JsonObject attachment = new JsonObject();
        attachment.addProperty("name", reportName.replace("TIMESTAMP", date.replace(':', '-')));
        attachment.addProperty("contentType", PDF);
        attachment.addProperty("reportId", reportId);
        attachment.addProperty("file", file.toString());
        JsonArray attachments = new JsonArray();
        attachments.add(attachment);

        JsonObject mail = new JsonObject();
        mail.addProperty("id", UUID.randomUUID().toString());
        mail.addProperty("date", date);
        mail.add("to", to);
        mail.addProperty("subject", subject != null ? subject : title);
        mail.addProperty("text", body.toString());
        mail.add("attachments", attachments);
        mail.addProperty("formId", formId);
        mail.addProperty("submissionId", submissionId);

        JsonObject outbox = store.get("outbox");
        if (!outbox.has("mails")) {
            outbox.add("mails", new JsonArray());
        }
        outbox.getAsJsonArray("mails").add(mail);
        store.save("outbox");
        System.out.println("submitForm: mail to " + to + " recorded in outbox.json");
    }

    private String getReportLink(Map<String, String> form) throws ApiException {
        String reportId = form.get("reportId");
        synchronized (store) {
            if (reportId == null || !store.get("reports").has(reportId)) {
                throw new ApiException(Codes.UNKNOWN_ERROR, "Report " + reportId + " is not found");
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("downloadUrl", downloadUrl(reportId));
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply.toString();
    }

    private String downloadUrl(String reportId) {
        return baseUrl + "/reports/" + reportId + ".pdf";
    }

    void handleDownload(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String reportId = path.substring(path.lastIndexOf('/') + 1);
            if (reportId.endsWith(".pdf")) {
                reportId = reportId.substring(0, reportId.length() - ".pdf".length());
            }
            JsonObject report;
            synchronized (store) {
                JsonElement element = store.get("reports").get(reportId);
                report = element == null ? null : element.getAsJsonObject().deepCopy();
            }
            if (!"GET".equals(exchange.getRequestMethod()) || report == null) {
                System.out.println("reports: " + path + " -> 404");
                Http.send(exchange, 404, "application/json; charset=utf-8",
                        new ApiException(Codes.UNKNOWN_ERROR, "Report " + reportId + " is not found").toJson());
                return;
            }
            byte[] pdf = Files.readAllBytes(Path.of(report.get("file").getAsString()));
            System.out.println("reports: " + path + " -> 200");
            Http.send(exchange, 200, report.get("contentType").getAsString(), pdf);
        } finally {
            exchange.close();
        }
    }

    /**
     * The submitted values: the "data" list of the form's JSON.
     */
    private static JsonArray values(String data) throws ApiException {
        try {
            JsonElement json = data == null ? null : JsonParser.parseString(data);
            if (json != null && json.isJsonObject() && json.getAsJsonObject().get("data") != null
                    && json.getAsJsonObject().get("data").isJsonArray()) {
                return json.getAsJsonObject().getAsJsonArray("data");
            }
        } catch (JsonSyntaxException e) {
            // answered below
        }
        throw new ApiException(Codes.UNKNOWN_ERROR, "data is not a submitted form");
    }

    /**
     * The value of a submitted entry as text: its one value besides controlId, JSON text when it
     * is not plain.
     */
    private static String valueText(JsonObject value) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
            if (!entry.getKey().equals("controlId")) {
                String text = Rows.text(entry.getValue());
                parts.add(text == null ? "" : text);
            }
        }
        return String.join(", ", parts);
    }

    /**
     * The object under root whose controlId (or, for a tab, tabId) is id.
     */
    private static JsonObject find(JsonElement root, String id, boolean tabs) {
        if (id == null || root == null) {
            return null;
        }
        if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            if (id.equals(Rows.text(object.get("controlId"))) || (tabs && !object.has("controlId") && id.equals(Rows.text(object.get("tabId"))))) {
                return object;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonObject found = find(entry.getValue(), id, tabs);
                if (found != null) {
                    return found;
                }
            }
        } else if (root.isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray()) {
                JsonObject found = find(element, id, tabs);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first of the keys that the object holds as non-empty text.
     */
    private static String text(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value != null && value.isJsonPrimitive() && !value.getAsString().trim().isEmpty()) {
                return value.getAsString();
            }
        }
        return null;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
