/*
 * Shows the remaining-issues message across three labels, splitting a format string around its
 * number placeholder so the count can sit in its own view. update clears every label first, so a
 * null status leaves all three empty.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;

public class IssuesRemaining extends LinearLayout {

    private final TextView txtIssuesRemaining1;
    private final TextView txtIssuesRemaining2;
    private final TextView txtIssuesRemaining3;

    /**
     * XmlLayout constructor
     */
    public IssuesRemaining(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.issues_remaining, this);

        txtIssuesRemaining1 = (TextView) findViewById(R.id.txtIssuesRemaining1);
        txtIssuesRemaining2 = (TextView) findViewById(R.id.txtIssuesRemaining2);
        txtIssuesRemaining3 = (TextView) findViewById(R.id.txtIssuesRemaining3);
    }

    /**
     * Updates all labels
     */
    public void update(UserSubscriptionStatus status) {
        txtIssuesRemaining1.setText("");
        txtIssuesRemaining2.setText("");
        txtIssuesRemaining3.setText("");
        if (status != null) {
            String remainingFormat = getContext().getString(R.string.remaining_issues);

            // Looks for %d first and falls back to %s; index is where the placeholder starts.
            int index = remainingFormat.indexOf("%d");

            if (index == -1) {
                index = remainingFormat.indexOf("%s");
            }

            if (index != -1) {
                // Splits only when the placeholder is neither at the start nor too near the end;
                // the character just before it and the one just after it are dropped as
                // separators. Example: a format "A %d B" has length 6 and index 2, and 2 < 3, so
                // the labels get "A", the count and "B".
                if (index != 0 && index < remainingFormat.length() - 1 - 2) {
                    txtIssuesRemaining1.setText(remainingFormat.substring(0, index - 1).trim());
                    txtIssuesRemaining2.setText(String.valueOf(status.getRemainigCredits()));
                    txtIssuesRemaining3.setText(remainingFormat.substring(index + 2 + 1).trim());
                } else {
                    // Placeholder at the start or near the end: the whole formatted string goes
                    // into the first label.
                    txtIssuesRemaining1.setText(String.format(remainingFormat, status.getRemainigCredits()));
                }
            } else {
                // No placeholder: the format is shown as is, without the count.
                txtIssuesRemaining1.setText(remainingFormat);
            }
        }
    }
}
