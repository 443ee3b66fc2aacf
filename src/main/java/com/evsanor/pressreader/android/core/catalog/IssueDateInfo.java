/*
 * Holds an issue date with its issue and expunge versions; the Newspaper constructor copies the
 * newspaper's latest issue date and both of its versions.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

public class IssueDateInfo {
    public Date date;
    public int issueVersion;
    public String expungeVersion;

    public IssueDateInfo() {
    }

    public IssueDateInfo(Date date) {
        this.date = date;
    }

    public IssueDateInfo(Newspaper newspaper) {
        date = newspaper.latestIssueDate;
        issueVersion = newspaper.mIssueVersion;
        expungeVersion = newspaper.mExpungeVersion;
    }
}
