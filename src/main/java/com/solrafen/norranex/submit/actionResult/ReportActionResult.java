/*
 * Collects shared reports from one action and always claims to have some; addSharedReports appends
 * to the held list, and getReports returns that same list object.
 */
package com.solrafen.norranex.submit.actionResult;

import com.solrafen.norranex.ui.view.SharedReport;

import java.util.ArrayList;
import java.util.List;

public class ReportActionResult extends ActionResult {
    private List<SharedReport> sharedReports = new ArrayList<>();

    @Override
    public boolean hasReports() {
        return true;
    }

    @Override
    public List<SharedReport> getReports() {
        return sharedReports;
    }

    public void addSharedReports(List<SharedReport> sharedReports) {
        this.sharedReports.addAll(sharedReports);
    }

}
