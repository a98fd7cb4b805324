package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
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
 * Part of the stand-in for the app's server: filled PDF forms (written from
 * NewNorranexRequestor.submitPdfForm, PdfField.toJson and JsonResponseParser.parseUrlFromPdfSubmitResult
 * and parseShareReportResponse).
 * <ul>
 * <li>pdfFormSubmit (appDbId, formId, userId, file: the form's PDF, data {"data":[field, ...],
 * "currentItem":{...}} with each field's title, type and value): stores the filled form in the
 * data folder's pdfForms.json, makes its report, a PDF of the fields' titles and values kept in
 * reports/ID.pdf and listed in reports.json (served as Submissions serves reports), and answers
 * {"response":{"result":"Success","report":{"reportName","reportUrl","reportContentType":
 * "application/pdf","reportId"}}}.</li>
 * </ul>
 */
class PdfForms {

    private static final String PDF = "application/pdf";

    private final String appDbId;
    private final Store store;
    private final Path reportsDir;
    private final String baseUrl;

    PdfForms(String config, Store store, Path dataDir, String baseUrl) {
        this.appDbId = JsonParser.parseString(config).getAsJsonObject().get("appDbId").getAsString();
        this.store = store;
        this.reportsDir = dataDir.resolve("reports");
        this.baseUrl = baseUrl;
    }

    void register(Processor processor) {
        processor.register("pdfFormSubmit", this::submit);
    }

    private String submit(Map<String, String> form) throws ApiException {
        if (!appDbId.equals(form.get("appDbId"))) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "App " + form.get("appDbId") + " is not found");
        }
        String formId = form.get("formId") == null ? "" : form.get("formId");
        JsonObject data;
        try {
            data = JsonParser.parseString(form.get("data")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "No form data");
        }
        JsonArray fields = data.has("data") ? data.getAsJsonArray("data") : new JsonArray();
        List<ReportPdf.Line> lines = new ArrayList<>();
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            String title = Rows.text(field.get("title"));
            String value = Rows.text(field.get("value"));
            lines.add(new ReportPdf.Line(title == null ? "Field " + (lines.size() + 1) : title, value == null ? "" : value));
        }
        String date = now();
        String reportId = UUID.randomUUID().toString();
        String reportName = (formId.isEmpty() ? "PDF form" : formId) + " " + date.replace(':', '-') + ".pdf";
        Path file = reportsDir.resolve(reportId + ".pdf");
        synchronized (store) {
            try {
                Files.createDirectories(reportsDir);
                Files.write(file, new ReportPdf().make(formId.isEmpty() ? "PDF form" : formId, "Submitted " + date + " UTC", lines));
            } catch (IOException e) {
                throw new ApiException(Codes.UNKNOWN_ERROR, "Report not made: " + e.getMessage());
            }
            JsonObject report = new JsonObject();
            report.addProperty("name", reportName);
            report.addProperty("file", file.toString());
            report.addProperty("contentType", PDF);
            report.addProperty("created", date);
            store.get("reports").add(reportId, report);
            store.save("reports");

            JsonObject filled = new JsonObject();
            filled.addProperty("formId", formId);
            filled.addProperty("file", form.get("file"));
            filled.addProperty("userId", form.get("userId"));
            filled.add("fields", fields);
            if (data.has("currentItem")) {
                filled.add("currentItem", data.get("currentItem"));
            }
            filled.addProperty("reportId", reportId);
            filled.addProperty("submitted", date);
            store.get("pdfForms").add(UUID.randomUUID().toString(), filled);
            store.save("pdfForms");
        }
        System.out.println("pdfFormSubmit: form " + formId + ", " + fields.size() + " fields, report " + reportId);

        JsonObject shared = new JsonObject();
        shared.addProperty("reportName", reportName);
        shared.addProperty("reportUrl", baseUrl + "/reports/" + reportId + ".pdf");
        shared.addProperty("reportContentType", PDF);
        shared.addProperty("reportId", reportId);
        JsonObject response = new JsonObject();
        response.addProperty("result", "Success");
        response.add("report", shared);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return reply.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
