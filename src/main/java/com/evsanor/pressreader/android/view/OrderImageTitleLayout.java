/*
 * Shows an issue's title together with its download-progress indicator. setData stores the title,
 * the in-cloud flag and the library group, then refreshes the progress. invalidateProgress maps
 * the group item's status onto a NewspaperDownloadProgress state. When there is no item, it falls
 * back to the in-cloud flag.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.localstore.NewspaperDownloadProgress;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;

public class OrderImageTitleLayout extends RelativeLayout implements NewspaperItemViewDownloadInterface {
    private OrderImageTitle thumbnailTitle;
    private NewspaperDownloadProgress mNewspaperProgress;
    private MyLibraryGroup myLibraryGroupItem;
    private boolean mInCloud;

    public OrderImageTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.order_title_layout, this);
        thumbnailTitle = (OrderImageTitle) findViewById(R.id.thumbnailTitle);
        // Both child views come from the inflated layout, so they exist only after inflate.
        mNewspaperProgress = (NewspaperDownloadProgress) findViewById(R.id.downloadProgress);;
    }

    public void setData(MyLibraryGroup myLibraryGroupItem, final String title, boolean inCloud){
        thumbnailTitle.setTitle(title);
        mInCloud = inCloud;
        this.myLibraryGroupItem = myLibraryGroupItem;
        invalidateProgress();
    }

    /**
     * Does not refresh the indicator; call invalidateProgress afterwards if the shown state should
     * follow.
     */
    public void setMyLibraryGroupItem(MyLibraryGroup myLibraryGroupItem){
        this.myLibraryGroupItem = myLibraryGroupItem;
    }

    public NewspaperDownloadProgress getDownloadProgress(){
        return mNewspaperProgress;
    }

    @Override
    public MyLibraryGroup getMyLibraryGroupItem() {
        return myLibraryGroupItem;
    }

    @Override
    public void invalidateProgress() {
        // The checks run in order, so an item that is both ready and paused shows Ready. Only the
        // Downloading state carries the item's progress value; every other state passes 0.
        if(myLibraryGroupItem != null && myLibraryGroupItem.item != null) {
            if (myLibraryGroupItem.item.isReady()) {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Ready, 0);
            } else if (myLibraryGroupItem.item.isAdvice()) {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Stopped, 0);
            } else if (myLibraryGroupItem.item.isPaused()) {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Cloud, 0);
            } else {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Downloading, myLibraryGroupItem.item.getProgress());
            }
        } else {
            // With no item, the indicator shows Cloud if setData flagged the issue as in the
            // cloud, and Stopped otherwise.
            mNewspaperProgress.setState(mInCloud ? NewspaperDownloadProgress.StateEnum.Cloud : NewspaperDownloadProgress.StateEnum.Stopped, 0);
        }
    }
}
