/*
 * Identifies an issue by cid and date, with public fields for service, page and article. Both
 * factories fill only cid and date, either from a library item or by parsing an issue string
 * through Issue.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Date;

public class NewspaperInfo {

	public String cid;
	public String serviceName;
	public Date date;
	public int pageNumber;
	public String articleId;

	public static NewspaperInfo fromMyLibraryItem(MyLibraryItem item) {
		NewspaperInfo info = new NewspaperInfo();
		info.cid = item.getCid();
		info.date = item.getIssueDate();
		return info;
	}

	public static NewspaperInfo fromIssue(String issue) {
		NewspaperInfo info = new NewspaperInfo();
		info.cid = Issue.getCidFromIssue(issue);
		info.date = Issue.getDateFromIssue(issue);
		return info;
	}
}
