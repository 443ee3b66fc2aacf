/*
 * Runs a sign-in screen shown as a dialog-styled activity, with three parts: a username, password
 * and client-name form, a password recovery page reached through a ViewSwitcher, and an optional
 * list of social sign-in buttons. Both the credential form and a social provider's auth key go
 * through a DeviceAuthorizationChecker. Each of its callbacks ends in finished(), which may open
 * the payment options or local store screen depending on intent extras, then closes the activity.
 * The result starts as RESULT_CANCELED and becomes RESULT_OK only when a checker reports success.
 * A non-empty "SERVER_URL" extra turns off social sign-in, the sign-up link and the recovery link.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.core.utils.CustomLinkMovementMethod;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;
import com.evsanor.pressreader.android.socialSignIn.SocialSingInProvider;
import com.evsanor.pressreader.android.view.OvalButton;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class Authorization extends BaseDialogActivity {

    /**
     * Id of the managed progress dialog built in onCreateDialog and dismissed by
     * hideProgressDialog.
     */
    private static final int DLG_PROGRESS = 1;

    /**
     * Taken from the "SERVER_URL" intent extra; null or empty means the primary service is used.
     * Any other value switches the form to login-ID mode and is handed to the checker in
     * authorize().
     */
    protected String mServerUrl;
    /**
     * Holds the checker from the most recent credential sign-in, so cancelling the progress dialog
     * can cancel it; stays null until authorize() first runs.
     */
    protected DeviceAuthorizationChecker mChecker;

    /**
     * Child 0 is the sign-in form and the next child is the recovery form; onBackPressed and the
     * recovery flow move between them.
     */
    private ViewSwitcher mViewSwitcher;
    private RecyclerView mSocialRecyclerView;

    /**
     * Reads the service name from string resources; it is protected, so a subclass can supply a
     * different name.
     */
    protected String getVisibleServiceName() {
        return getString(R.string.visible_service_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before setContentView, so none of the view lookups below run when adding accounts
        // is not allowed.
        if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
            finish();
            return;
        }

        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize");

        mServerUrl = getIntent().getStringExtra("SERVER_URL");
        // This flag drives every custom-server branch below: input type, hint, and the sign-up and
        // recovery links.
        final boolean isCustomServerUrl = !TextUtils.isEmpty(mServerUrl);

        setContentView(R.layout.authorization_social);

        mSocialRecyclerView = findViewById(R.id.social_signin_container);
        // Tablets stack the social buttons vertically and other devices put them in one row; the
        // centring decoration below acts only on the row.
        mSocialRecyclerView.setLayoutManager(new LinearLayoutManager(this, GlobalConfiguration.isTablet() ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        mSocialRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the first item gets a left inset, so the offset pushes the whole row over
                // as one block.
                int left = 0;

                int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                int count = parent.getAdapter().getItemCount();

                // Center the horizontal row of social buttons
                if (pos == 0 && ((LinearLayoutManager) mSocialRecyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    // Example: 3 buttons 100 px wide in a 400 px list give fullWidth 300 and a
                    // margin of 50, so the first button starts 50 px in. If the buttons are wider
                    // than the list, the negative margin is clamped to 0.
                    int fullWidth = count * ((SocialAdapter) parent.getAdapter()).getHorizontalItemWidth();
                    float margin = (parent.getWidth() - fullWidth) / 2.f;
                    left = Math.max(0, (int) margin);
                }

                outRect.set(left, 0, 0, 0);
            }
        });

        // The adapter is not created here. Button size comes from the list's width, so it is built
        // in the layout listener once the list has a positive width.
        if(isEnabledSocialNetworks()) {
            GApp.sInstance.getSocialSignInManager().loadEnabledNetworks();
            mSocialRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(isFinishing()) return;
                    // left - right is the negated width, so comparing it with the old value
                    // detects a width change. The update runs when the width changed or no adapter
                    // exists yet, and only when the new width is above zero.
                    if(((left - right) != (oldLeft - oldRight) || mSocialRecyclerView.getAdapter() == null) && (right - left) > 0) {
                        // Posting runs the adapter update after the current layout pass instead of
                        // inside it.
                        mSocialRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isFinishing()) return;
                                if(mSocialRecyclerView.getAdapter() != null) {
                                    // Rebinding makes onBindViewHolder recompute each button size
                                    // from the new width.
                                    mSocialRecyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    mSocialRecyclerView.setAdapter(new SocialAdapter());
                                }

                                // Refreshes headers and title, since the provider list may have
                                // gone from empty to filled.
                                updateSocialView();
                            }
                        });
                    }
                }
            });

        }

        // First pass, before any adapter exists. It hides the social header unless social sign-in
        // is enabled and the manager already has providers.
        updateSocialView();

        final EditText edUsername = (EditText) findViewById(R.id.authorization_user_name);
        final EditText edPassword = (EditText) findViewById(R.id.authorization_password);
        final EditText edClientName = (EditText) findViewById(R.id.authorization_client_name);
        final Button btnAuthorize = (Button) findViewById(R.id.authorization_btn_authorize);

        // The client name defaults to the device model, with the cursor placed at its end.
        edClientName.setText(GApp.sInstance.getGeneralInfo().getSystemModel());
        edClientName.setSelection(edClientName.getText().length());

        // Callers may prefill credentials through the "username" and "password" extras; a missing
        // extra leaves the field empty.
        edUsername.setText(getIntent().getStringExtra("username"));
        edPassword.setText(getIntent().getStringExtra("password"));

        // Focus goes to the password only when a username is given and the password is blank;
        // otherwise it goes to the username.
        if (!edUsername.getText().toString().trim().isEmpty() && edPassword.getText().toString().trim().isEmpty()) {
            edPassword.requestFocus();
        } else
            edUsername.requestFocus();

        btnAuthorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order: username, password, client name. The first empty
                // one gets an error and focus, and each field that passes has its earlier error
                // cleared. Only the username is trimmed, so a password of spaces counts as
                // non-empty.
                final String userName = edUsername.getText().toString().trim();
                if (TextUtils.isEmpty(userName)) {
                    setErrorMessage(edUsername, getString(R.string.error_empty_username));
                    edUsername.requestFocus();
                    return;
                }
                setErrorMessage(edUsername, null);

                final String password = edPassword.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    setErrorMessage(edPassword, getString(R.string.error_empty_password));
                    edPassword.requestFocus();
                    return;
                }
                setErrorMessage(edPassword, null);

                final String clientName = edClientName.getText().toString();
                if (TextUtils.isEmpty(clientName)) {
                    setErrorMessage(edClientName, getString(R.string.error_empty_clientname));
                    edClientName.requestFocus();
                    return;
                }
                setErrorMessage(edClientName, null);

                // Sign-in starts only after the connectivity check passes; a failed check closes
                // the activity with the result still RESULT_CANCELED.
                new NetworkConnectionChecker(Authorization.this)
                        .setPositiveResult(new BaseChecker.OnPositiveResult() {
                            @Override
                            public void onPositiveResult() {
                                authorize(userName, password, clientName);
                            }
                        })
                        .setNegativeResult(new BaseChecker.OnNegativeResult() {
                            @Override
                            public void onNegativeResult() {
                                finish();
                            }
                        })
                        .check();

            }
        });

        // Phone and tablet layouts use different header ids; initSignUpButton skips whichever one
        // the current layout lacks.
        initSignUpButton(isCustomServerUrl, R.id.sign_in_header);
        initSignUpButton(isCustomServerUrl, R.id.sign_in_header_tablet);

        findViewById(R.id.recovery_btn_recovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recovery page has its own username field, checked with the same
                // trimmed-empty rule as the sign-in form.
                final EditText edRecoveryUsername = (EditText) findViewById(R.id.recovery_user_name);
                final String userName = edRecoveryUsername.getText().toString().trim();
                if (TextUtils.isEmpty(userName)) {
                    setErrorMessage(edRecoveryUsername, getString(R.string.error_empty_username));
                    edRecoveryUsername.requestFocus();
                    return;
                }
                setErrorMessage(edRecoveryUsername, null);

                // Same connectivity gate as sign-in: success starts recovery, failure closes the
                // activity.
                new NetworkConnectionChecker(Authorization.this)
                        .setPositiveResult(new BaseChecker.OnPositiveResult() {
                            @Override
                            public void onPositiveResult() {
                                recovery(userName);
                            }
                        })
                        .setNegativeResult(new BaseChecker.OnNegativeResult() {
                            @Override
                            public void onNegativeResult() {
                                finish();
                            }
                        })
                        .check();
            }
        });

        mViewSwitcher = findViewById(R.id.view_switcher);

        TextView tvRecovery = (TextView) findViewById(R.id.authorization_btn_recovery);
        tvRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.recovery_user_name)).setText(edUsername.getText());

                mViewSwitcher.setInAnimation(Authorization.this, R.anim.slide_left_in);
                mViewSwitcher.setOutAnimation(Authorization.this, R.anim.slide_left_out);
                mViewSwitcher.showNext();
                setTitle(getString(R.string.password_recovery));
            }
        });
        // Underlines the recovery link by adding the paint flag to the existing flags.
        tvRecovery.setPaintFlags(tvRecovery.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A custom server takes a free-text login ID rather than the default input type. This
        // branch also removes the password field's compound drawables and hides the recovery link.
        if (isCustomServerUrl) {
            edUsername.setInputType(InputType.TYPE_CLASS_TEXT);
            edUsername.setHint(R.string.login_id);
            edPassword.setCompoundDrawables(null, null, null, null);
            findViewById(R.id.authorization_btn_recovery).setVisibility(View.GONE);
        }

        // Default result. Only the authorization callbacks replace it with RESULT_OK, so any other
        // way out reports a cancel.
        setResult(RESULT_CANCELED);

        requestDialogAdjustment();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Detaching the adapter triggers SocialAdapter.onDetachedFromRecyclerView, which ends its bus
     * subscription before the activity closes.
     */
    @Override
    public void finish() {
        if(mSocialRecyclerView != null) {
            mSocialRecyclerView.setAdapter(null);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter also ends the bus subscription when the activity is destroyed
        // without finish(), for example on rotation.
        if(mSocialRecyclerView != null) {
            mSocialRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Social header, sign-in label and divider are shown only when social sign-in is shown, and
     * the footer container only when it is not. Each view is null-checked because a layout may not
     * contain it. The title is recomputed at the end because it depends on the same condition.
     */
    private void updateSocialView() {
        final boolean isEnabled = isShowSocialNetworks();

        View socialHeader = findViewById(R.id.social_signin_header);
        if (socialHeader != null) {
            socialHeader.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }

        View container = findViewById(R.id.footer_container);
        if (container != null) {
            container.setVisibility(!isEnabled ? View.VISIBLE : View.GONE);
        }

        View singInLabel = findViewById(R.id.sign_in_label);
        if (singInLabel != null) {
            singInLabel.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }

        View divider = findViewById(R.id.sign_in_divider);
        if (divider != null) {
            divider.setVisibility(!isEnabled ? View.GONE : View.VISIBLE);
        }

        setupTitle();
    }

    /**
     * Social sign-in is enabled only when all three hold: no custom server, the configuration flag
     * is on, and a primary service exists.
     */
    private boolean isEnabledSocialNetworks() {
        return TextUtils.isEmpty(mServerUrl)
                && GApp.sInstance.getAppConfiguration().isSocialSigninEnabled()
                && ServiceManager.getPrimaryService() != null;
    }

    /**
     * Showing the buttons also needs at least one provider loaded by the manager; enabled but
     * empty still hides the social section.
     */
    private boolean isShowSocialNetworks() {
        return isEnabledSocialNetworks()
                && !GApp.sInstance.getSocialSignInManager().getSocialLoginProviders().isEmpty();
    }

    @Override
    public void onLayout(WindowManager.LayoutParams wnd, DisplayMetrics metrics) {
        // A hidden social header measures 0. The footer is visible in that case, so its height
        // joins the main frame.
        int socialSigninHeaderHeight = getViewHeightSafe(R.id.social_signin_header);
        int mainFrameHeight = getViewHeightSafe(R.id.main_frame);

        if (socialSigninHeaderHeight == 0) {
            mainFrameHeight += getViewHeightSafe(R.id.footer_container);
        }

        // Example: header 0, main frame 400 and footer 60 give 460. Paddings, the toolbar height
        // and 50 dp are then added; at density 2 that last part is 100 px.
        wnd.height = socialSigninHeaderHeight > mainFrameHeight ? socialSigninHeaderHeight : mainFrameHeight;
        wnd.height += getHeightPaddingsSafe(R.id.main_scrool_frame) + getHeightPaddingsSafe(R.id.authorization_container) + getToolbarHeight() + 50 * metrics.density;
        getWindow().setAttributes(wnd);
    }

    private void initSignUpButton(boolean isCustomServerUrl, int id) {
        TextView signUp = (TextView) findViewById(id);
        if (signUp == null) {
            return;
        }

        // The HTML string becomes a link span without an underline; CustomLinkMovementMethod below
        // makes the link clickable.
        signUp.setText(URLSpanNoUnderline.format((Spannable) Html.fromHtml(getString(R.string.sign_up_now))));

        MovementMethod lm = CustomLinkMovementMethod.getInstance(new CustomLinkMovementMethod.OnLinkClickedListener() {
            @Override
            public void onLinkClicked(String url) {
                // The registration screen receives the same "get_issues_result" extra this
                // activity got, and this activity closes.
                GetIssuesResponse result = getIntent().getParcelableExtra("get_issues_result");
                startActivity(GApp.sInstance.getPageController().getRegistration(result));
                finish();
            }
        });
        signUp.setMovementMethod(lm);
        signUp.setVisibility(GApp.sInstance.getAppConfiguration().isHideRegister() ? View.GONE : View.VISIBLE);
        signUp.setText(URLSpanNoUnderline.format((Spannable) Html.fromHtml(getString(R.string.sign_up_now))));
        // Sets the final visibility: hidden for a custom server or when the configuration hides
        // registration.
        signUp.setVisibility(isCustomServerUrl || GApp.sInstance.getAppConfiguration().isHideRegister() ? View.GONE : View.VISIBLE);
    }

    private void setupTitle() {
        // Large and bigger screens that show social buttons get the welcome title; every other
        // case gets the sign-in title.
        final int title = GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE
                && isShowSocialNetworks()
                ? R.string.welcome_to_pressreader
                : R.string.sing_in;
        setTitle(getString(title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go to the social manager only while social sign-in is shown, since that
        // is the only case where a provider login could have started.
        if (isShowSocialNetworks()) {
            GApp.sInstance.getSocialSignInManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPermissionsResult(Hashtable<String, Integer> result) {
        super.onPermissionsResult(result);
        if (isShowSocialNetworks()) {
            GApp.sInstance.getSocialSignInManager().onPermissionsResult(result);
        }
    }

    /**
     * Errors appear on the wrapping TextInputLayout when there is one, otherwise on the EditText
     * itself; a null message clears the error.
     */
    private void setErrorMessage(EditText editText, String message) {
        if (editText.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) editText.getParent()).setErrorEnabled(true);
            ((TextInputLayout) editText.getParent()).setError(message);
        } else
            editText.setError(message);
    }

    /**
     * Posts the logon name to "auth/RecoverPassword" on the primary service from a thread-pool
     * AsyncTask, with a progress dialog shown meanwhile. A non-null response counts as success;
     * null counts as failure.
     */
    private void recovery(final String userName) {
        new AsyncTask<String, Void, JsonElement>() {

            // Assigned on the background thread and read in onPostExecute to get the request's
            // error message.
            public JsonRequestHelper requestHelper;
            ProgressDialog mProgress;

            @Override
            protected JsonElement doInBackground(String... params) {

                requestHelper = new JsonRequestHelper(ServiceManager.getPrimaryService(), "auth/RecoverPassword");
                // JsonPrimitive.toString() yields a quoted, escaped JSON string, so the name jo
                // becomes {"logonName":"jo"} and quotes inside a name stay valid JSON.
                requestHelper.setRequestBody(String.format("{\"logonName\":%s}", new JsonPrimitive(params[0]).toString()));
                return requestHelper.sendRequest();
            }

            @Override
            protected void onPreExecute() {
                mProgress = new ProgressDialog(Authorization.this);
                mProgress.show();
            }

            @SuppressLint("StringFormatInvalid")
            @Override
            protected void onPostExecute(JsonElement jsonData) {
                mProgress.dismiss();
                // On success, OK slides back to the sign-in page, and the recovered username is
                // copied into the sign-in field.
                if (jsonData != null) {
                    new AlertDialog.Builder(Authorization.this)
                            .setTitle(R.string.password_recovery)
                            .setMessage(Html.fromHtml(getString(R.string.password_recovery_success, userName)))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog may outlive the activity, so a click after
                                    // finishing does nothing.
                                    if (isFinishing())
                                        return;
                                    dialog.dismiss();
                                    mViewSwitcher.setInAnimation(Authorization.this, R.anim.slide_right_in);
                                    mViewSwitcher.setOutAnimation(Authorization.this, R.anim.slide_right_out);
                                    mViewSwitcher.showPrevious();
                                }
                            })
                            .show();
                    ((EditText) findViewById(R.id.authorization_user_name)).setText(userName);
                } else {
                    // On failure, the helper's error message is shown when it has one; otherwise a
                    // generic connection error is shown.
                    new AlertDialog.Builder(Authorization.this)
                            .setTitle(R.string.error_dialog_title)
                            .setMessage(requestHelper.getError() != null ? requestHelper.getError().getMessage() : getString(R.string.error_connection))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isFinishing())
                                        return;
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userName);
    }

    /**
     * On the recovery page, Back returns to the form and restores the title. On the form, it
     * closes the activity with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (mViewSwitcher.getDisplayedChild() > 0) {
            mViewSwitcher.setInAnimation(this, R.anim.slide_right_in);
            mViewSwitcher.setOutAnimation(this, R.anim.slide_right_out);
            mViewSwitcher.showPrevious();
            setupTitle();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_PROGRESS:
                // Cancelling the progress dialog also cancels the pending credential check, if
                // any. The dialog can be cancelled with Back but not by touching outside it.
                Dialog dialog = GApp.sInstance.getUserNotification().showProgressDialog(Authorization.this, "", getString(R.string.dlg_processing), false, false, null);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mChecker != null) {
                            mChecker.cancel();
                        }
                        hideProgressDialog();
                    }
                });
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);

                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The hit rect of the decor view is taken as the dialog window's bounds.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        // A touch outside the dialog window cancels it
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN) {
            // The event is still passed on below even after finish() is called.
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * dismissDialog throws IllegalArgumentException when the dialog was never shown; that
     * exception is caught and only logged.
     */
    private void hideProgressDialog() {
        try {
            dismissDialog(DLG_PROGRESS);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new checker replaces mChecker on every attempt. A success sets RESULT_OK; success, failure
     * and a negative result all end in finished(). A null mServerUrl means the default server, and
     * no extra bundle is passed.
     */
    protected void authorize(final String userName, String password, String clientName) {
        if(isFinishing()) return;

        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/authorize_button");
        mChecker = new DeviceAuthorizationChecker(Authorization.this)
                .setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
                    @Override
                    public void onAuthorization(boolean authorized) {
                        if (authorized) {
                            setResult(RESULT_OK);
                            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/authorize_button/successful");
                        }
                        finished();
                    }
                });
        mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {
            @Override
            public void onNegativeResult() {
                finished();
            }
        });
        mChecker.setServerUrl(mServerUrl);

        mChecker.authorize(userName, password, clientName, (Bundle) null);
    }

    /**
     * Runs on the UI thread, so it works no matter which thread the checker callback uses. With
     * "return_to_payment" it opens payment options in a new task and closes. With "toLocalStore"
     * it opens the local store first. Every path ends in finish().
     */
    protected void finished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra("return_to_payment", false)) {
                    startActivity(GApp.sInstance.getPageController().getPaymentOptions((GetIssuesResponse) getIntent().getParcelableExtra("get_issues_result")).putExtra("user_authorized", true)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                    return;
                } else if (getIntent().getBooleanExtra("toLocalStore", false)) {
                    startActivity(GApp.sInstance.getPageController().getLocalStore());
                }
                finish();
            }
        });
    }

    /**
     * Holds no state beyond its item view; all binding happens in SocialAdapter.
     */
    private class SocialSingInViewHolder extends RecyclerViewAdapter.ViewHolderEx {
        public SocialSingInViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Starts with a copy of the manager's current providers. It replaces the list whenever a
     * SocialNetworkLoadedEvent arrives on the main thread, then refreshes the rows and the social
     * section. The subscription lives until the adapter is detached from the list.
     */
    private class SocialAdapter extends RecyclerViewAdapter<SocialSingInViewHolder> {
        private CompositeSubscription mAdapterSubscription = new CompositeSubscription();
        /**
         * Copied into a new list, so later changes to the manager's list do not change the rows
         * until a load event arrives.
         */
        private List<SocialSingInProvider> mItems = new ArrayList<>(GApp.sInstance.getSocialSignInManager().getSocialLoginProviders());

        public SocialAdapter() {
            mAdapterSubscription.add(GApp.sInstance.getBus().observerFor(SocialSignInManager.SocialNetworkLoadedEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<SocialSignInManager.SocialNetworkLoadedEvent>() {
                        @Override
                        public void call(SocialSignInManager.SocialNetworkLoadedEvent loadedEvent) {
                            mItems = new ArrayList<>(loadedEvent.list);
                            notifyDataSetChanged();
                            updateSocialView();
                        }
                    }));
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            // Ends the bus subscription and starts a fresh, empty one, so the adapter no longer
            // receives load events once detached.
            mAdapterSubscription.clear();
            mAdapterSubscription = new CompositeSubscription();

            super.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public int getItemCount() {
            // Row count follows mItems, which is replaced whole on each load event and never
            // changed in place.
            return mItems.size();
        }

        @Override
        public SocialSingInViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SocialSingInViewHolder(getLayoutInflater().inflate(R.layout.authorization_social_button, parent, false));
        }

        /**
         * Logs a page view keyed by provider id, then asks the provider to sign in. The returned
         * auth key is exchanged through a new checker along with the device model and provider id,
         * and the result follows the same RESULT_OK / finished() rules as the credential form. A
         * provider error shows an alert unless the activity is finishing.
         */
        private void onProviderClick(SocialSingInProvider provider) {
            final String key = provider.getId();
            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + key);
            provider.requestLogin(Authorization.this, ServiceManager.getPrimaryService(), new SocialSingInProvider.SocialSingInProviderCallback() {
                @Override
                public void onAuthorized(String authKey) {
                    GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + key + "/successful");
                    final DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(Authorization.this);
                    checker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
                        @Override
                        public void onAuthorization(boolean authorized) {
                            if (authorized) {
                                setResult(RESULT_OK);
                            }
                            finished();
                        }
                    }).setNegativeResult(new BaseChecker.OnNegativeResult() {
                        @Override
                        public void onNegativeResult() {
                            finished();
                        }
                    });
                    checker.authorizeByAuthKey(authKey, GApp.sInstance.getGeneralInfo().getSystemModel(), key);
                }

                @Override
                public void onError() {
                    GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + key + "/unsuccessful");
                    if (!isFinishing()) {
                        GApp.sInstance.getUserNotification()
                                .createAlertDialog(Authorization.this
                                        , getString(R.string.error_dialog_title)
                                        , getString(R.string.error_user_authorization)).show();
                    }
                }
            });
        }

        /**
         * Example: one provider in a 600 px list gets 300 px, and four providers get 150 px each;
         * either width is capped at getDimensionSize(144). With no items it returns 0 and never
         * divides.
         */
        private int getHorizontalItemWidth() {
            int itemsCount = getItemCount();
            if (itemsCount > 0) {
                int width = itemsCount == 1 ? mSocialRecyclerView.getWidth() / 2 : mSocialRecyclerView.getWidth() / itemsCount;
                return Math.min(GlobalConfiguration.getDimensionSize(144), width);
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(SocialSingInViewHolder holder, int position) {
            // The click listener captures this row's provider, so a rebound row always signs in
            // with its current provider.
            final SocialSingInProvider provider = mItems.get(position);
            final View button = holder.itemView;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onProviderClick(provider);
                }
            });

            if (button instanceof OvalButton) {
                // Oval buttons are made square, with width and height both set from the computed
                // item width.
                button.getLayoutParams().width = button.getLayoutParams().height = getHorizontalItemWidth();
                final OvalButton ovalBtn = (OvalButton) button;

                // The four known provider ids use bundled icons and colours; any other id fetches
                // its icon from the provider's URL.
                switch(provider.getId()) {
                    case "facebook":
                        ovalBtn.setImageResource(R.drawable.sn_facebook);
                        ovalBtn.setColor(getResources().getColor(R.color.com_facebook_button_background_color));

                        break;
                    case "google":
                        ovalBtn.setImageResource(R.drawable.sn_google);
                        ovalBtn.setColor(getResources().getColor(R.color.google_plus_signin_bg));
                        break;
                    case "twitter":
                        ovalBtn.setImageResource(R.drawable.sn_twitter);
                        ovalBtn.setColor(getResources().getColor(R.color.blue));
                        break;
                    case "library":
                        ovalBtn.setColor(getResources().getColor(R.color.library_login_bg));
                        ovalBtn.setImageResource(R.drawable.sn_library);
                        break;
                    default:
                        GApp.sInstance.getThreadPool().execute(new ImageLoaderManager.ImageLoaderTask(provider.getId()) {

                             // A non-empty cached file is decoded first. When that gives no
                             // bitmap, the icon is downloaded into the same cache file. The bitmap
                             // is set on the UI thread, and only if one was obtained.
                             private String mUrl = provider.getIconUrl();
                             @Override
                             public void run() {
                                 Bitmap bmp = null;
                                 File outFile = getCachedFile("common", ImageLoaderManager.getCachekey(mUrl));
                                 if (outFile.exists() && outFile.length() > 0) {
                                     bmp = BitmapFactory.decodeFile(outFile.getAbsolutePath());
                                 }
                                 if (bmp == null) {
                                     bmp = loadImageFromServer(null, outFile, mUrl);
                                 }
                                 if (bmp != null) {
                                     final Bitmap finalBmp = bmp;
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             ovalBtn.setImageBitmap(finalBmp);
                                         }
                                     });
                                 }
                             }

                            @Override
                            protected boolean isValidTask() {
                                return true;
                            }
                        });
                        break;
                }
            } else {
                // Layouts whose item is not an OvalButton must supply an AppCompatButton. It shows
                // the provider title, a tint and a left-side icon.
                final AppCompatButton btn = (AppCompatButton) button;
                switch (provider.getId()) {
                    case "facebook":
                        btn.setText(provider.getTitle());
                        btn.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.com_facebook_button_background_color)));
                        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_facebook, 0, 0, 0);
                        break;
                    case "google":
                        btn.setText(provider.getTitle());
                        btn.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.google_plus_signin_bg)));
                        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_google, 0, 0, 0);
                        break;
                    case "twitter":
                        btn.setText(provider.getTitle());
                        btn.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
                        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_twitter, 0, 0, 0);
                        break;
                    case "library":
                        btn.setText(provider.getTitle());
                        btn.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.library_login_bg)));
                        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_library, 0, 0, 0);
                        break;
                    default:
                        btn.setText(provider.getTitle());
                        // Same cache-then-server icon load as the oval case; the bitmap becomes
                        // the button's left compound drawable.
                        GApp.sInstance.getThreadPool().execute(new ImageLoaderManager.ImageLoaderTask(provider.getId()) {

                            private String mUrl = provider.getIconUrl();
                            @Override
                            public void run() {
                                Bitmap bmp = null;
                                File outFile = getCachedFile("common", ImageLoaderManager.getCachekey(mUrl));
                                if (outFile.exists() && outFile.length() > 0) {
                                    bmp = BitmapFactory.decodeFile(outFile.getAbsolutePath());
                                }
                                if (bmp == null) {
                                    bmp = loadImageFromServer(null, outFile, mUrl);
                                }
                                if (bmp != null) {
                                    final Bitmap finalBmp = bmp;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Drawable drawable = new BitmapDrawable(getResources(), finalBmp);
                                            btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                        }
                                    });
                                }
                            }

                            @Override
                            protected boolean isValidTask() {
                                return true;
                            }
                        });
                        break;
                }
            }
        }
    }
}
