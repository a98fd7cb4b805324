/*
 * Shows a document-upload control as a tappable icon or preview image, and stores the chosen file
 * as its value. A tap is passed on to the button listener. The picker result comes back through
 * onActivityResult, which resolves the returned Uri to a file path in a background task and hands
 * the file to the Implementation strategy. That strategy is picked once in init from the input's
 * document type and supplies empty values, icons, MIME data and thumbnails. The PDF variant also
 * checks the file's MIME type, deletes the saved form record of a linked editor control, and
 * renders page one into a JPEG preview. The chosen file then goes through setFile, which builds a
 * value, and setValue, which copies it under this control's id, picks the image or icon and
 * notifies listeners.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.database.orm.SaveFormValueHelper;
import com.solrafen.norranex.database.orm.SaveFormValueRecord;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.ResolveFileContentTask;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SPdfDocumentValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SDocumentInputView extends ImageIconInputView<SDocumentValue> implements SCanBeChanged, SView<SDocumentValue>, WaitActivityResult {

    private DocumentUploadInput input;
    private SDocumentValue value;
    private Implementation IMPL;

    /**
     * The input must be assigned before init(), because init() reads its document type to choose
     * IMPL; a view built with the bare constructor has a null IMPL.
     */
    public static SDocumentInputView createView(Context context, DocumentUploadInput input) {
        SDocumentInputView view = new SDocumentInputView(context);
        view.setControlId(input.getControlId());
        view.setRequired(input.isRequired());
        view.setScaleType(input.getImageScaleType());
        view.input = input;
        view.init();
        return view;
    }

    public SDocumentInputView(Context context) {
        super(context);
    }

    @Override
    public boolean onActivityResult(SBundle result) {
        // Every registered view may receive each result, so results for other control ids are
        // ignored; this method returns false on every path, even after it handles a result.
        if (!result.getControlId().equals(getControlId())) {
            return false;
        }

        if (result.getResultCode() == Activity.RESULT_OK) {
            // A successful result without a data Uri cannot be resolved to a file, so the user
            // gets a generic error toast and nothing changes.
            if (result.getData().getData() == null) {
                Timber.e("onActivityResult returned Uri is null");
                Toast.makeText(getContext(), Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_SHORT).show();
                return false;
            }
            // The Uri is resolved to a local path off the main thread; onPostExecute then runs on
            // the main thread, where it is safe to update the view through IMPL.
            new ResolveFileContentTask(getContext()) {
                @Override
                protected void onPostExecute(String path) {
                    File picturePath = new File(path);
                    IMPL.setResultFile(picturePath);
                }
            }.execute(result.getData().getData());
        }
        return false;
    }

    private void init() {
        // The strategy is fixed here for the life of the view; only the PDF document type gets
        // PdfImplementation, every other type gets the generic one.
        IMPL = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF
                ? new PdfImplementation(input)
                : new AnyDocumentImplementation(input);

        initIconResourceId(getEmptyDrawableRes());
        setOnClickListener(this);
    }

    @Override
    public SDocumentValue getValue() {
        return value;
    }

    @Override
    public void setValue(SDocumentValue value) {

        // The value is cloned under this control's id, so the stored copy always carries this
        // view's id whatever id the caller's value had.
        this.value = value.clone(getControlId());

        String previewPath = this.value.getPreviewPath();
        // There are three display cases: a non-blank preview path shows that image; a non-empty
        // value without a preview shows the type icon from IMPL; an empty value shows the
        // attachment icon.
        if (StringUtils.isNotBlank(previewPath)) {
            showImage(previewPath);
        } else if (!this.value.isEmpty()){
            hideImage();
            setIconResourceId(IMPL.getIconRes());
        } else {
            hideImage();
            setIconResourceId(getEmptyDrawableRes());
        }

        // Listeners get the clone on every call, including calls made by clear().
        notifyViewListener(this.value);
    }

    @Override
    protected void onClickInternal(View view) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public void clear() {
        // IMPL.clear() runs first so the PDF variant can drop the linked editor's saved record
        // before the empty value is shown.
        IMPL.clear();
        setValue(IMPL.createEmptyValue());
    }

    private void setFile(File file) {
        String message;
        // The value is built only for files within the size limit; a toast is shown in both
        // outcomes.
        if (checkMaxFileSize(file)) {
            SDocumentValue fv = IMPL.createEmptyValue();
            fv.setControlId(getControlId());
            fv.setPath(file.getAbsolutePath());

            String previewPath = IMPL.getThumbnailPath(file);
            if (previewPath != null) {
                fv.setPreviewPath(previewPath);
            }

            // Marking the value non-empty makes setValue show either the preview or the type icon
            // instead of the attachment icon.
            fv.setEmpty(false);
            setValue(fv);

            message = Utils.getLocalString("successDocumentUpload", "Your file was successfully uploaded");
        } else {
            message = "The file is too large. Maximum 130 MB available";
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private boolean checkMaxFileSize(File file) {
        int maxFileSizeInMb = 130;
        // 1024 * 1024 * 130 = 136,314,880 bytes, which fits in an int; a file of exactly that
        // length still passes because the check uses <=.
        int maxFileSizeInByte = 1024 * 1024 * maxFileSizeInMb;

        return file.length() <= maxFileSizeInByte;
    }

    public int getEmptyDrawableRes() {
        return R.drawable.ic_input_attachment;
    }

    public Implementation getImpl() {
        return IMPL;
    }

    public abstract class Implementation {
        private final DocumentUploadInput control;

        public Implementation(DocumentUploadInput control) {
            this.control = control;
        }

        public abstract SDocumentValue createEmptyValue();
        public abstract String getFileMask();
        public abstract String getMimeType();
        public abstract int getIconRes();
        public abstract String getThumbnailPath(File file);
        /**
         * The base flow stores the file and then notifies the user-input listener; the listener is
         * notified even when the size check rejected the file.
         */
        public void setResultFile(File picturePath) {
            setFile(picturePath);

            notifyUserInputListener();
        }
        /**
         * The default clear does nothing; PdfImplementation overrides it to delete saved editor
         * state.
         */
        public void clear() {

        }
    }

    public class PdfImplementation extends Implementation {

        public PdfImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public void setResultFile(File picturePath) {
            // The MIME type is detected from the file itself and compared with "application/pdf".
            // isPdf holds whenever this class is in use, since init() only creates it for the PDF
            // type.
            String mimeType = FileUtils.getMimeType(getContext(), picturePath);
            boolean isPdf = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF;
            // On a mismatch the file is neither stored nor reported to listeners.
            if (isPdf && !getMimeType().equals(mimeType)) {
                Toast.makeText(getContext(),
                        Utils.getLocalString("errorDocumentFormat", "Wrong document format"),
                        Toast.LENGTH_LONG).show();
            } else {
                // A new PDF replaces the old one, so the saved values of the linked form editor
                // are deleted first.
                resetSavedPdfFormValue(getPdfEditorControlId());
                super.setResultFile(picturePath);
            }
        }

        @Override
        public void clear() {
            resetSavedPdfFormValue(getPdfEditorControlId());
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SPdfDocumentValue.createEmpty();
        }

        public String getPdfEditorWrapperId() {
            return getControlId() + "pdfFormEditor-container";
        }

        public String getPdfEditorControlId() {
            // The editor id is derived from this control's id, for example "doc1" gives
            // "doc1_pdfFormEditor".
            return getControlId() + "_pdfFormEditor";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_pdf;
        }

        private void resetSavedPdfFormValue(String pdfEditorControlId) {
            // The saved record is touched only when the app config actually defines an editor
            // control with the derived id.
            if (NorranexApplication.getConfig().getControlById(pdfEditorControlId) == null) {
                return;
            }
            SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
            try {
                // The record is looked up by editor id with an empty second key. A SQLException is
                // swallowed, so a failed delete leaves the old record, and the helper is closed in
                // every case.
                SaveFormValueRecord record = helper.selectOne(pdfEditorControlId, "");
                if (record != null) {
                    helper.delete(record);
                }
            } catch (SQLException e) {
                //do nothing
            } finally {
                helper.close();
            }
        }

        @Override
        public String getThumbnailPath(File file) {
            // PdfRenderer exists only from API 21 (Lollipop); on older devices no preview is made
            // and setValue falls back to the PDF icon.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getThumbnailPdfPath(file) : null;
        }

        private String getThumbnailPdfPath(File file) {
            Bitmap image = rendererPage(0, file);
            String path = null;
            if (image != null) {
                try {
                    // The current time in milliseconds is appended to the base name, so
                    // "report.pdf" becomes "report<millis>.jpg" and repeated uploads of one file
                    // do not collide.
                    String name = FilenameUtils.getBaseName(file.getPath()) + Long.toString(System.currentTimeMillis());
                    File thumb = InternalStorageProvider.getInstance().getAppStorage().thumbnails()
                            .newFile(name + ".jpg");
                    Utils.saveBitmapToFile(thumb, image);
                    // The path is returned only if the thumbnail file really exists after saving;
                    // otherwise the result stays null.
                    if (thumb != null && thumb.exists()) {
                        path = thumb.getAbsolutePath();
                    }
                } catch (IOException e) {
                    Timber.e(e);
                } finally {
                    // The rendered bitmap is only needed to write the thumbnail, so it is recycled
                    // in every case once saving ends.
                    if (!image.isRecycled()) {
                        image.recycle();
                    }
                }
            }
            return path;
        }

        /**
         * This method returns null when the PDF cannot be opened or rendered, or when it has no
         * page at the index; all exceptions are logged instead of thrown.
         */
        private Bitmap rendererPage(int index, File file) {
            Bitmap bitmap = null;

            ParcelFileDescriptor parcelFileDescriptor = null;
            PdfRenderer pdfRenderer = null;
            PdfRenderer.Page page = null;
            try {
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                // For example, a PDF with zero pages and index 0 returns null here; the finally
                // block still releases what was opened.
                if (pdfRenderer.getPageCount() <= index) {
                    return bitmap;
                }
                try {
                    // Open page for rendering
                    page = pdfRenderer.openPage(index);
                } catch (IllegalStateException isEx) {
                    Timber.e(isEx);
                    // A page is already open: take the renderer's current page instead
                    Field mCurrentPageFiled = PdfRenderer.class.getDeclaredField("mCurrentPage");
                    mCurrentPageFiled.setAccessible(true);
                    page = (PdfRenderer.Page) mCurrentPageFiled.get(pdfRenderer);
                }

                // Create a new bitmap and render the page contents into it
                bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            catch (Exception e) {
                Timber.e(e);
            } finally {
                try {
                    // Resources are released in this order: the page, then the file descriptor,
                    // then the renderer.
                    if (page != null) {
                        page.close();
                    }
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                    if (pdfRenderer != null) {
                        // The renderer is closed through its private doClose method, reached by
                        // reflection, rather than the public close(); any failure here is only
                        // logged.
                        Method method = PdfRenderer.class.getDeclaredMethod("doClose");
                        method.setAccessible(true);
                        method.invoke(pdfRenderer);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            return bitmap;
        }

        @Override
        public String getFileMask() {
            return "*.pdf";
        }

        @Override
        public String getMimeType() {
            return "application/pdf";
        }
    }

    /**
     * This variant accepts any file and never makes a preview, so a stored file always shows the
     * generic file icon.
     */
    public class AnyDocumentImplementation extends Implementation {

        public AnyDocumentImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SDocumentValue.createEmpty();
        }

        @Override
        public String getFileMask() {
            return "*.*";
        }

        @Override
        public String getMimeType() {
            return "*/*";
        }

        @Override
        public String getThumbnailPath(File file) {
            return null;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_file;
        }
    }
}
