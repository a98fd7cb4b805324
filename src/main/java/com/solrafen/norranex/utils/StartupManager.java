/*
 * Turns an external intent that carries a document URI into a form that is pushed for the user.
 * Both isCustomStartup and the StartupImpl constructor unwrap nested intents first, so the data
 * URI is always read from the innermost intent. doStartup asks the config for the default control
 * for the PDF MIME type. It then builds an SFormValue whose PDF value points at a file resolved
 * from that URI. The form manager is touched only when such a value was built, and nothing happens
 * when the config, control id or file is missing.
 */
package com.solrafen.norranex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public final class StartupManager {
    /**
     * Returns true only when the innermost wrapped intent has a data URI; a null intent counts as
     * a normal start.
     */
    public static boolean isCustomStartup(Intent intent) {
        if (intent == null) {
            return false;
        }

        Intent initialIntent = getInitialIntent(intent);
        return initialIntent.getData() != null;
    }

    // Unwraps intents nested in the "intent" extra down to the original one
    private static Intent getInitialIntent(Intent intent) {
        if (intent != null) {
            // The extras class loader is set before reading the extra so the nested Intent
            // parcelable can be unmarshalled with the application's classes.
            intent.setExtrasClassLoader(NorranexApplication.class.getClassLoader());
            if (intent.hasExtra("intent")) {
                Parcelable nestedIntent = intent.getParcelableExtra("intent");
                // Recursion goes down one level per nested intent; a missing or non-Intent extra
                // stops it and the current intent is returned.
                if (nestedIntent != null && nestedIntent instanceof Intent) {
                    intent = getInitialIntent((Intent) nestedIntent);
                }
            }
        }

        return intent;
    }

    /**
     * Every call builds a fresh StartupImpl, so no state carries over between startups.
     */
    public static void doStartup(Context context, Intent intent, NewNorranexRequestor requestor) {
        new StartupImpl(context, intent, requestor).doStartup();
    }

    private static class StartupImpl {
        private Context context;
        private Intent intent;
        private NewNorranexRequestor requestor;

        public StartupImpl(Context context, Intent intent, NewNorranexRequestor requestor) {
            this.context = context;
            // Unwrapped once here so openFile later reads the data URI of the innermost intent.
            this.intent = getInitialIntent(intent);
            this.requestor = requestor;
        }

        public void doStartup() {
            Config config = NorranexApplication.getConfig();
            if (config == null) {
                return;
            }
            // Only the control registered for application/pdf is considered, whatever the actual
            // type of the incoming URI.
            String controlId = config.getDefaultControlForMimeType("application/pdf");
            if (org.apache.commons.lang3.StringUtils.isEmpty(controlId)) {
                return;
            }
            Control controlToStart = NorranexApplication.getConfig().getControlById(controlId);

            SFormValue formValue = getFormValue(controlToStart);

            if (formValue != null) {
                // The manager goes back to its root form before the push, and the push is tagged
                // as coming from an external app.
                NorranexApplication.getFormManager().backToRootForm();
                NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.FROM_EXTERNAL_APP);
            }
        }

        /**
         * Two control kinds are handled: a PdfFormControl is wrapped in a generated NorranexButton
         * registered in the config, and a UniversalForm is searched for a PDF upload input. Any
         * other control, a form with no PDF input, or an unresolvable file yields null.
         */
        private SFormValue getFormValue(Control control) {

            SFormValue formValue = null;
            if (control instanceof PdfFormControl) {
                final NorranexButton formControl = new NorranexButton();
                // Example: a control id "contract" gives "contracteditor-container", which also
                // names the SFormValue and the resolved file.
                formControl.setControlId(control.getControlId() + "editor-container");
                formControl.setControl(control);
                formControl.setAdSettings(control.getAdSettings());
                // Registration happens before the file is resolved, so the wrapper stays in the
                // control map even when resolving fails.
                NorranexApplication.getConfig().addControlToControlMap(formControl);
                SValue topVal = SValueFactory.createControlValue(NorranexApplication.getConfig().getControlById(control.getControlId()), null);
                SFormValue pdfFormValue = new SFormValue(formControl.getControlId());
                // An empty extension is passed here, unlike the "pdf" extension used for universal
                // forms below.
                File file = openFile(intent.getData(), formControl.getControlId(), "");
                // On failure formValue stays null, so doStartup pushes nothing.
                if (file == null) {
                    Timber.e("Unable to resolve pdf file to open");
                } else {
                    setValue(topVal, getPathFromFile(file));
                    pdfFormValue.addControlValue(topVal);
                    formValue = pdfFormValue;
                }
            } else if (control instanceof UniversalForm) {
                DocumentUploadInput pdfUploadInput = null;

                // The labelled break leaves both loops at the first PDF-type upload input,
                // searching pages in order and then controls within each page.
                findPdfInput:
                for (NorranexPage page : control.getPages()) {
                    for (Control c : page.getControls()) {
                        if (c instanceof DocumentUploadInput) {
                            DocumentUploadInput documentUploadInput = (DocumentUploadInput) c;
                            if (documentUploadInput.getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                                pdfUploadInput = documentUploadInput;
                                break findPdfInput;
                            }
                        }
                    }
                }
                if (pdfUploadInput != null) {
                    formValue = new SFormValue(control.getControlId());
                    SValue topVal = SValueFactory.createControlValue(
                            NorranexApplication.getConfig().getControlById(pdfUploadInput.getControlId()),
                            null);
                    File file = openFile(intent.getData(), pdfUploadInput.getControlId(),
                            "pdf");
                    if (file == null) {
                        Timber.e("Unable to resolve pdf file to open");
                        // Returning here keeps the already created formValue, which has no file
                        // value, from reaching doStartup.
                        return null;
                    } else {
                        setValue(topVal, getPathFromFile(file));
                        formValue.addControlValue(topVal);
                    }

                }
            }
            return formValue;
        }

        /**
         * A null URI gives null; file: URIs are used in place, and every other scheme is copied or
         * resolved by FileUtils.resolveContent using the given name and extension.
         */
        private File openFile(Uri uri, String fileName, String fileExtension) {
            if (uri == null) {
                return null;
            }
            File file;
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                file = new File(uri.getPath());
                // A file: path inside the app's own data directory is refused with null, so no
                // form opens for it.
                if (isInsideAppDataDir(file)) {
                    return null;
                }
            } else {
                file = FileUtils.resolveContent(context, fileName, fileExtension, uri);
            }
            return file;
        }

        private String getPathFromFile(File file) {
            return Uri.fromFile(file).toString();
        }

        /**
         * Canonical paths resolve symlinks and ".." before comparing; adding the separator to the
         * prefix keeps a sibling directory whose name merely starts with the data dir name from
         * matching.
         */
        private boolean isInsideAppDataDir(File file) {
            try {
                String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                Timber.e(e);
                // If a canonical path can't be computed the file is treated as inside, so it is
                // refused.
                return true;
            }
        }

        /**
         * Only SPdfFormValue and SDocumentValue take a path and are marked non-empty; any other
         * value type is left untouched.
         */
        private void setValue(SValue value, String path) {
            if (value instanceof SPdfFormValue) {
                ((SPdfFormValue) value).setPath(path);
                value.setEmpty(false);
            } else if (value instanceof SDocumentValue) {
                ((SDocumentValue) value).setPath(path);
                value.setEmpty(false);
            }

        }
    }
}
