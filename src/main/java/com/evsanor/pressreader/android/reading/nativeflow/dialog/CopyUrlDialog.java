/*
 * Dialog that shows a link the user can open or copy. The single-link constructor shows just that
 * link. The three-link constructor reveals a button panel that switches the shown link between
 * article, page and issue, painting the chosen button green and the other two white. Both the open
 * and copy actions read the TextView's current text, so whichever link is showing is the one acted
 * on.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class CopyUrlDialog extends BaseSmartFlowDialog {

    /**
     * Set only by the single-link constructor; a non-null value makes onCreate choose single-link
     * mode over three-link mode.
     */
    private String mCopyLink;

    /**
     * Set by the three-link constructor; the article link is the one shown first.
     */
    private String mArticleLink;
    private String mPageLink;
    private String mIssueLink;

    public CopyUrlDialog(Context context, String link) {
        super(context);
        this.mCopyLink = link;
    }

    public CopyUrlDialog(Context context, String articleLink, String PageLink, String issueLink) {
        super(context);

        this.mArticleLink = articleLink;
        this.mPageLink = PageLink;
        this.mIssueLink = issueLink;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android rejects the window
        // feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = LayoutInflater.from(getContext()).inflate(R.layout.copy_link_layout, null);
        setContentView(root);
        setRootViewSize(root);

        final TextView link = (TextView) findViewById(R.id.copy_url);
        link.setMovementMethod(LinkMovementMethod.getInstance());

        View buttonsPanel = findViewById(R.id.buttons_panel);

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens whatever text is currently displayed with an ACTION_VIEW intent, so
                // switching buttons changes the target.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link.getText().toString())));
            }
        });

        findViewById(R.id.copy_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clip onto clipboard
                ClipboardManager clipboard = (ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label comes from a string resource and the clip text is the link on
                // display; the dialog closes right after copying.
                ClipData clip = ClipData.newPlainText(GApp.sInstance.getString(R.string.share_comment), link.getText().toString());
                clipboard.setPrimaryClip(clip);

                dismiss();
            }
        });

        // Only the three-link branch makes the buttons panel visible; single-link mode leaves it
        // as the layout declares it.
        if (mCopyLink != null) {
            link.setText(mCopyLink);
        } else {
            buttonsPanel.setVisibility(View.VISIBLE);

            // The article link shows at first, but no button background is set until the user taps
            // one.
            link.setText(mArticleLink);
            ((TextView) findViewById(R.id.link_label)).setText(R.string.link_to);

            final View article = findViewById(R.id.copy_article);
            final View page = findViewById(R.id.copy_page);
            final View issue = findViewById(R.id.copy_issue);

            // Each handler shows its link, paints its own button green and the other two white, so
            // after any tap exactly one is highlighted.
            article.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    link.setText(mArticleLink);
                    article.setBackgroundResource(R.color.pressreader_main_green);
                    page.setBackgroundResource(R.color.white);
                    issue.setBackgroundResource(R.color.white);
                }
            });

            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    link.setText(mPageLink);
                    article.setBackgroundResource(R.color.white);
                    page.setBackgroundResource(R.color.pressreader_main_green);
                    issue.setBackgroundResource(R.color.white);
                }
            });

            issue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    link.setText(mIssueLink);
                    article.setBackgroundResource(R.color.white);
                    page.setBackgroundResource(R.color.white);
                    issue.setBackgroundResource(R.color.pressreader_main_green);
                }
            });

        }
    }

}
