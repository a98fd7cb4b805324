/*
 * Reads the app id, the data-source names and each source's field-id-to-name map from a JSON
 * config once, at construction, then serves its one registered call. That call rejects an unknown
 * app or data source and turns the posted items into labelled lines, printing a field with no
 * configured name under its id. It writes the PDF under the data folder's reports directory before
 * it records the report, and any outbox mail, in the store while holding a lock on it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Part of the stand-in for the app's server: rows of a list shared from the app (written from
 * NewNorranexRequestor.sendDataItemsPDF and JsonResponseParser.parseLinkResponse).
 * <ul>
 * <li>sendDataItemsPDF (appDbId, datasourceId, data {"dataItems":[{"fields":[{name, type,
 * value}, ...]}, ...]}, sendEmail, email, subject, message, reportFileName): a PDF of the rows
 * (ReportPdf), one "field name: value" line per field and a blank line between rows, kept as a
 * report that GET /reports/ID.pdf serves. Without sendEmail: {"result":{"downloadUrl":URL}};
 * with it the mail to the given address, with the PDF attached, is recorded in the data folder's
 * outbox.json and the answer is {"result":{"code":0}}.</li>
 * </ul>
 */
class SharedRows {

    private static final String PDF = "application/pdf";

    private final String appDbId;
    /**
     * Data source id -> field id -> field name.
     */
    private final Map<String, Map<String, String>> fieldNames = new HashMap<>();
    private final Map<String, String> dataSourceNames = new HashMap<>();
    private final Store store;
    private final Path reportsDir;
    private final String baseUrl;

    SharedRows(String config, Store store, Path dataDir, String baseUrl) {
        JsonObject json = JsonParser.parseString(config).getAsJsonObject();
        appDbId = json.get("appDbId").getAsString();
        JsonElement dataSources = json.get("dataSources");
        if (dataSources != null && dataSources.isJsonArray()) {
            for (JsonElement element : dataSources.getAsJsonArray()) {
                JsonObject dataSource = element.getAsJsonObject();
                String id = dataSource.get("id").getAsString();
                dataSourceNames.put(id, Rows.text(dataSource.get("name")));
                Map<String, String> names = new HashMap<>();
                JsonElement fields = dataSource.get("fields");
                if (fields != null && fields.isJsonArray()) {
                    for (JsonElement field : fields.getAsJsonArray()) {
                        JsonObject f = field.getAsJsonObject();
                        names.put(f.get("Id").getAsString(), f.has("Name") ? f.get("Name").getAsString() : f.get("Id").getAsString());
                    }
                }
                fieldNames.put(id, names);
            }
        }
        this.store = store;
        this.reportsDir = dataDir.resolve("reports");
        this.baseUrl = baseUrl;
        ReportPdf.keepFontCacheIn(dataDir);
    }

    void register(Processor processor) {
        processor.register("sendDataItemsPDF", this::sendDataItemsPdf);
    }

    private String sendDataItemsPdf(Map<String, String> form) throws ApiException {
        if (!appDbId.equals(form.get("appDbId"))) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "App " + form.get("appDbId") + " is not found");
        }
        String dataSourceId = form.get("datasourceId");
        if (!fieldNames.containsKey(dataSourceId)) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "Data source " + dataSourceId + " is not found");
        }
        Map<String, String> names = fieldNames.get(dataSourceId);
        List<ReportPdf.Line> lines = new ArrayList<>();
        for (JsonElement item : items(form.get("data"))) {
            if (!lines.isEmpty()) {
                lines.add(new ReportPdf.Line("", ""));
            }
            JsonElement fields = item.getAsJsonObject().get("fields");
            if (fields == null || !fields.isJsonArray()) {
                continue;
            }
            for (JsonElement element : fields.getAsJsonArray()) {
                JsonObject field = element.getAsJsonObject();
                String id = Rows.text(field.get("name"));
                String value = Rows.text(field.get("value"));
                lines.add(new ReportPdf.Line(names.getOrDefault(id, id), value == null ? "" : value));
            }
        }

        String name = form.get("reportFileName");
        String title = name != null && !name.isEmpty() ? name : dataSourceNames.get(dataSourceId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date());
        String reportId = UUID.randomUUID().toString();
        Path file = reportsDir.resolve(reportId + ".pdf");
        try {
            byte[] pdf = new ReportPdf().make(title, "Shared " + date + " UTC", lines);
            Files.createDirectories(reportsDir);
            Files.write(file, pdf);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        JsonObject result = new JsonObject();
        synchronized (store) {
            JsonObject report = new JsonObject();
            report.addProperty("name", title + ".pdf");
            report.addProperty("file", file.toString());
            report.addProperty("contentType", PDF);
            report.addProperty("created", date);
            store.get("reports").add(reportId, report);
            store.save("reports");
            if ("true".equals(form.get("sendEmail"))) {
                recordMail(form, title, file, reportId, date);
                result.addProperty("code", 0);
            } else {
                result.addProperty("downloadUrl", baseUrl + "/reports/" + reportId + ".pdf");
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply.toString();
    }

    private void recordMail(Map<String, String> form, String title, Path file, String reportId, String date) {
        JsonArray to = new JsonArray();
        String email = form.get("email");
        if (email != null) {
            for (String address : email.split("[,;]")) {
                if (!address.trim().isEmpty()) {
                    to.add(address.trim());
                }
            }
        }
        JsonObject attachment = new JsonObject();
        attachment.addProperty("name", title + ".pdf");
        attachment.addProperty("contentType", PDF);
        attachment.addProperty("reportId", reportId);
        attachment.addProperty("file", file.toString());
        JsonArray attachments = new JsonArray();
        attachments.add(attachment);

        JsonObject mail = new JsonObject();
        mail.addProperty("id", UUID.randomUUID().toString());
        mail.addProperty("date", date);
        mail.add("to", to);
        mail.addProperty("subject", form.get("subject") != null ? form.get("subject") : title);
        mail.addProperty("text", form.get("message") != null ? form.get("message") : "");
        mail.add("attachments", attachments);
        JsonObject outbox = store.get("outbox");
        if (!outbox.has("mails")) {
            outbox.add("mails", new JsonArray());
        }
        outbox.getAsJsonArray("mails").add(mail);
        store.save("outbox");
    }

    private static JsonArray items(String data) throws ApiException {
        try {
            JsonElement json = data == null ? null : JsonParser.parseString(data);
            if (json != null && json.isJsonObject() && json.getAsJsonObject().get("dataItems") != null
                    && json.getAsJsonObject().get("dataItems").isJsonArray()) {
                return json.getAsJsonObject().getAsJsonArray("dataItems");
            }
        } catch (JsonSyntaxException e) {
            // answered below
        }
        throw new ApiException(Codes.UNKNOWN_ERROR, "data holds no dataItems");
    }
}
