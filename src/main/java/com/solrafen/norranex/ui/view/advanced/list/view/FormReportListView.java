/*
 * Extends the list view contract with one call that opens a report file by MIME type.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import java.io.File;

/**
 * List of the reports saved by submitted forms; a chosen report is shown or shared.
 */
public interface FormReportListView extends AdvancedControlView {

    void showReport(File reportFile, String mimeType);
}
