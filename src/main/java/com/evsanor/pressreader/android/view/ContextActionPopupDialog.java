/*
 * Shows a list of text actions in an untitled dialog placed at a given view's screen position and
 * passes the tapped position to the caller. The ListView is created in the constructor so
 * setOnItemClickListener can be called before show; its adapter is attached in onCreate.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.evsanor.pressreader.android.R;

public class ContextActionPopupDialog extends AppCompatDialog {
    
    private ListView mActionsView;
    private CharSequence[] mActions;
    
    public ContextActionPopupDialog(Context context, CharSequence[] actions) {
        super(context, R.style.ContextDialog);
        // Window features must be requested before any content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        mActionsView = new ListView(getContext());
        mActions = actions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, mActions);
        mActionsView.setAdapter(adapter);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(mActionsView);
    }
    
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        mActionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the dialog first, then forwards the click with its original arguments.
                dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
    }
    
    /**
     * With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so the
     * dialog's corner lands on v's corner; a view at (120, 300) places the dialog at those
     * offsets.
     */
    public void show(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = location[0];
        lp.y = location[1];
        show();
    }
}
