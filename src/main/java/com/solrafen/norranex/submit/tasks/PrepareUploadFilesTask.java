/*
 * Walks every value of a form, uploads the local files those values refer to, and writes the
 * returned URLs back into the same value objects in place. run starts uploadFiles on the top-level
 * values. uploadFiles handles plain file values, video thumbnails, document previews, PDF form
 * fields, table rows (by recursion) and photo sets. Every upload goes through uploadIfNeeded to
 * the requestor from PrepareTask, tagged with the value's control id and a content type. The first
 * exception stops the whole walk and is turned into an error result.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.NetworkErrorActionResult;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SPdfDocumentValueBase;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class PrepareUploadFilesTask extends PrepareTask {
    /**
     * The lazy group matters: in "a %%x%% b %%y%%" it finds "x" and "y" separately, instead of one
     * span running from the first marker to the last.
     */
    private final static Pattern imagePattern = Pattern.compile("%%(.*?)%%");
    /**
     * appDbId and userId are forwarded unchanged with every upload request.
     */
    private final Integer appDbId;
    private final int userId;

    public PrepareUploadFilesTask(SFormValue formValue, Integer appDbId, int userId) {
        super(formValue);
        this.appDbId = appDbId;
        this.userId = userId;
    }

    @Override
    public void run() {
        // NetworkException must be caught before Exception, or it would fall into the generic
        // handler and lose its network-specific result.
        try {
            uploadFiles(getFormValue().getValues());
        } catch (NetworkException e) {
            Timber.e(e);
            setErrorActionResult(NetworkErrorActionResult.from(e));
        } catch (Exception e) {
            Timber.e(e);
            setErrorActionResult(new ActionResult(false));
        }
    }

    private void uploadFiles(Collection<SValue> values) throws NetworkException {
        for (SValue value : values) {

            // These checks are separate ifs rather than else-ifs, so a value matching several
            // types gets each upload in turn.
            if (value instanceof SFileValue) {
                SFileValue fileValue = (SFileValue) value;
                if (!value.isEmpty()) {
                    String path = fileValue.getPath();
                    ContentType type = getContentTypeForValue(fileValue);
                    String url = uploadIfNeeded(path, fileValue.getControlId(), type);
                    // The local path is overwritten with the returned URL, so the submitted form
                    // carries the uploaded location.
                    fileValue.setPath(url);
                }
            }

            if (value instanceof SVideoValue) {
                SVideoValue videoValue = (SVideoValue) value;
                if (StringUtils.isNotEmpty(videoValue.getThumbnail())) {
                    String url = uploadIfNeeded(videoValue.getThumbnail(), videoValue.getControlId(), ContentType.IMAGE);
                    videoValue.setThumbnail(url);
                }
            }

            if (value instanceof SDocumentValue) {
                SDocumentValue documentValue = (SDocumentValue) value;
                if (StringUtils.isNotEmpty(documentValue.getPreviewPath())) {
                    String url = uploadIfNeeded(documentValue.getPreviewPath(), documentValue.getControlId(), ContentType.IMAGE);
                    documentValue.setPreviewPath(url);
                }
            }

            if (value instanceof SPdfDocumentValueBase) {
                uploadPdfFields((SPdfDocumentValueBase) value);
            }

            // Table rows are forms of their own, so recursion covers tables nested to any depth.
            if (value instanceof STableInputValue) {
                STableInputValue tableValue = (STableInputValue) value;
                for (SFormValue row : tableValue.getRows()) {
                    uploadFiles(row.getValues());
                }
            } else if (value instanceof SPhotoSetValue) {
                SPhotoSetValue photoSetValue = (SPhotoSetValue) value;
                for (SPhotoSetValue.PhotoItem photoItem : photoSetValue.getData()) {
                    String path = photoItem.getUrl();
                    if (StringUtils.isNotEmpty(path)) {
                        String url = uploadIfNeeded(path, value.getControlId(), ContentType.PHOTO_SET);
                        // The returned URL is stored even when it is empty, but a thumbnail is
                        // only derived from a non-empty one.
                        photoItem.setUrl(url);
                        if (StringUtils.isNotEmpty(url)) {
                            if (FileUtils.isLocalFile(path)) {
                                // The thumbnail is derived only when the original was a local
                                // file. A returned ".../p1_orig.jpg" gives ".../p1_thumb.jpg". A
                                // URL without "_orig" simply gets "_thumb.jpg" appended.
                                photoItem.setThumbnail(url.split("_orig")[0] + "_thumb.jpg");
                            }
                        }
                    }
                }
            }
        }
    }

    private void uploadPdfFields(SPdfDocumentValueBase pdfDocument) throws NetworkException {
        List<PdfField> pdfFields = pdfDocument.getPdfFormFields();
        String path = pdfDocument.getPath();
        // Nothing is done unless the document has a value, a non-blank path and at least one form
        // field.
        if (!pdfDocument.isEmpty() && StringUtils.isNotBlank(path) && pdfFields != null && !pdfFields.isEmpty()) {
            String controlId = pdfDocument.getControlId();
            for (PdfField pdfField : pdfFields) {
                String valueUrl = pdfField.value;
                // Text fields may embed images as %%path%% markers. Each marker is uploaded and
                // replaced by the returned URL, so "see %%pic.png%%" becomes "see " followed by
                // the URL.
                if (pdfField.itemType == FieldType.STATIC_TEXT || pdfField.itemType == FieldType.TEXT || pdfField.itemType == FieldType.TEXT_IMAGE) {
                    if (valueUrl != null) {
                        Matcher matcherImages = imagePattern.matcher(valueUrl);
                        StringBuffer sb = new StringBuffer();
                        while (matcherImages.find()) {
                            String url = uploadIfNeeded(matcherImages.group(1), controlId, ContentType.IMAGE);
                            // When the upload returns null, no replacement is appended. The
                            // untouched text, marker included, is then carried by the next append
                            // or by appendTail.
                            if (url != null) matcherImages.appendReplacement(sb, url);
                        }
                        matcherImages.appendTail(sb);
                        pdfField.value = sb.toString();
                    }
                } else if (pdfField.itemType == FieldType.SIGNATURE || pdfField.itemType == FieldType.IMAGE || pdfField.itemType == FieldType.MAP_IMAGE) {
                    // Image-like fields hold a single path, which is replaced wholesale by the
                    // upload result, even if that result is null.
                    pdfField.value = uploadIfNeeded(valueUrl, controlId, ContentType.IMAGE);
                }
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no subtype matches; the first matching check decides the type.
     */
    private ContentType getContentTypeForValue(SFileValue value) {
        ContentType result = ContentType.UNKNOWN;
        if (value instanceof SImageValue) {
            result = ContentType.IMAGE;
        } else if (value instanceof SAudioValue) {
            result = ContentType.AUDIO;
        } else if (value instanceof SVideoValue) {
            result = ContentType.VIDEO;
        } else if (value instanceof SDocumentValue) {
            result = ContentType.PDF_REPORT;
        }
        return result;
    }

    private String uploadIfNeeded(String path, String controlId, ContentType defaultContentType) throws NetworkException {
        // The fourth argument is always null for uploads made by this task.
        return getRequestor().uploadFileIfNeeded(path, controlId, defaultContentType, null, appDbId, userId);
    }
}
