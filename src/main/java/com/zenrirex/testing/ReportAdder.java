package com.zenrirex.testing;

import android.net.Uri;

import java.util.ArrayList;

/**
 * An application, context or fragment that adds its own lines (and files) to the testing report.
 */
public interface ReportAdder {

    void addToReport(StringBuilder report, String newline, ArrayList<Uri> attachments);
}
