/*
 * Represents a library issue stored as files under the data directory: message metadata in
 * queue/<id>.xml and issue content under issues/<id>/. The constructor records the base directory
 * and message id, sets and corrects the state, then parses the message XML into title, locale,
 * encryption and page-count fields and turns off sharing, printing and similar features.
 * loadLayout returns an Observable that, on the computation scheduler, caches the layout built by
 * WinPRMyLibraryItemIssueLayout.load. That inner layout re-reads the same message XML to build one
 * Page per Page element.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class WinPRMyLibraryItem extends MyLibraryItem {

    public WinPRMyLibraryItem(String directoryPath, long messageId) {
        super();
        mBaseDir = new File(directoryPath);
        // mMessageId must be set before loadMessageXml, since both the file name and the expected
        // root element use it.
        mMessageId = messageId;

        // Starts from STATE_HAS_EVERYTHING and lets correctState adjust it before the XML is read.
        mState.set(STATE_HAS_EVERYTHING);

        correctState();

        loadMessageXml(getMessageFile());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Public members
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public File getLayoutFile() {
        // For message 7 the layout, pages and PDF paths are issues/7/layout, issues/7/pages and
        // issues/7/7.pdn under the data directory.
        return new File(getDataDir(true), "issues/" + mMessageId + "/layout");
    }
    
    @Override
    public File getPagesFile() {
        return new File(getDataDir(true), "issues/" + mMessageId + "/pages");
    }
    
    @Override
    public File getPdfFile() {
        return new File(getDataDir(true), "issues/" + mMessageId + "/" + mMessageId + ".pdn");
    }
    
    @Override
    public Observable loadLayout(final boolean force) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // The cached layout is reused unless force is true; nothing runs until the
                // Observable is subscribed.
                if (mLayout != null && !force) {
                    subscriber.onNext(mLayout);
                    subscriber.onCompleted();
                    return;
                }

                mLayout = WinPRMyLibraryItemIssueLayout.load(WinPRMyLibraryItem.this);
                // Replaces the count read from the message XML, falling back to 0 when load
                // returns null.
                mPagesCount = mLayout != null ? mLayout.getPages().size() : 0;

                subscriber.onNext(mLayout);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Private members
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void loadMessageXml(File messageFile) {
        try {
            FileInputStream in = new FileInputStream(messageFile);
            // The root must be named "m" plus the message id, e.g. "m7"; any other root leaves
            // every field unset.
            RootElement r = new RootElement("m" + mMessageId);
            r.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mIssueId = body;
                }
            });
            r.getChild("title").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    mTitle = body;
                }
            });
            r.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    mEnableSmart = Boolean.parseBoolean(body);
                }
            });
            r.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    mParentName = body;
                }
            });
            r.getChild("country").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // All whitespace is removed, so " C A " becomes "CA".
                    mCountry = body.replaceAll("\\s", "");
                }
            });
            r.getChild("language").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    mLanguage = body.replaceAll("\\s", "");
                }
            });
            r.getChild("smartflow-disabled").setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    // Only the exact text "1" counts as disabled.
                    mSmartFlowDisabled = "1".equals(body);
                }
            });
            r.getChild("Certificate").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    mCertificateString = body;
                }
            });
            r.getChild("EncryptionType").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Non-numeric text throws NumberFormatException, which none of the catch
                    // clauses below handles.
                    EncryptionType = Integer.valueOf(body);
                }
            });
            Element documentInfo = r.getChild("DocumentInfo");
            documentInfo.getChild("IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Only the exact text "true" sets right-to-left.
                    mIsRightToLeft = "true".equals(body);
                }
            });
            // A final holder is needed because the listener cannot reassign a local; each closing
            // Page element adds one, so three pages give mPagesCount 3.
            final NDWrapper<Integer> pageNumber = new NDWrapper<Integer>(0);
            documentInfo.getChild("Pages").getChild("Page").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    pageNumber.value += 1;
                }
            });

            try {
                Xml.parse(in, Xml.Encoding.UTF_8, r.getContentHandler());
            } finally {
                in.close();
            }

            // Reached only after a successful parse, so on a caught error the page count and the
            // flags below keep their earlier values.
            mPagesCount = pageNumber.value;

            // These features are switched off unconditionally for this item type.
            mSoundDisabled = 1;
            mBookmarksRestricted = true;
            mPagePrintingDisabled = true;
            mArticlePrintingDisabled = true;
            mCommentsDisabled = true;
            mArticleEmailSharingDisabled = true;
            mDiggitDisabled = true;
            mDeliciousDisabled = true;
            mFacebookDisabled = true;
            mTwitterDisabled = true;
            mLivejournalDisabled = true;
            mWordpressDisabled = true;
            mEvernoteDisabled = true;
            mInstapaperDisabled = true;
            mTranslationDisabled = true;
            mCopyArticleDisabled = true;
            mVoteDisabled = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getMessageFile() {
        return new File(getDataDir(true), "queue/" + mMessageId + ".xml");
    }

    /**
     * Non-static so it can read the enclosing item's message file, id and page count.
     */
    private class WinPRMyLibraryItemIssueLayout extends IssueLayout {

        protected WinPRMyLibraryItemIssueLayout(MyLibraryItem item) {
            super(item);
        }

        @Override
        public void loadPagesFromDb() {
            try {
                FileInputStream in = new FileInputStream(WinPRMyLibraryItem.this.getMessageFile());
                RootElement root = new RootElement("m" + WinPRMyLibraryItem.this.mMessageId);
                // The page count from the message XML is only a capacity hint.
                final ArrayList<Page> pageList = new ArrayList<Page>(WinPRMyLibraryItem.this.mPagesCount);

                Element documentInfo = root.getChild("DocumentInfo");
                Element pages = documentInfo.getChild("Pages");
                Element pageInfo = pages.getChild("Page");
                pageInfo.setStartElementListener(new StartElementListener() {
                    public void start(Attributes attributes) {
                        Page page = new Page();
                        page.setIssue(WinPRMyLibraryItemIssueLayout.this);
                        // A missing or non-numeric PageNumber throws NumberFormatException out of
                        // the parse.
                        page.setNumber(Integer.parseInt(attributes.getValue("PageNumber")));
                        page.setName(attributes.getValue("PageName"));
                        page.setSection(attributes.getValue("Section"));

                        // Each page rectangle has its origin at 0,0, with W and H taken as
                        // attribute strings.
                        page.setRect(new LayoutRect("0", "0", attributes.getValue("W"), attributes.getValue("H")));

                        // "100,200,400" becomes {100, 200, 400}; spaces around a value would make
                        // parseInt fail.
                        String zoomScales[] = attributes.getValue("ZoomScales").split(",");
                        page.setZoomScales(new int[zoomScales.length]);
                        for (int i = 0; i < zoomScales.length; i++) {
                            page.getZoomScales()[i] = Integer.parseInt(zoomScales[i]);
                        }

                        pageList.add(page);
                    }
                });

                try {
                    Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
                } finally {
                    in.close();
                }

                // mPages is replaced only after the whole parse succeeds; on an error the previous
                // list is kept.
                mPages = pageList;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
