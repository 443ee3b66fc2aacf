/*
 * Lets the user share one article through several services. share() stores the chosen service in
 * mType and routes it: Facebook and Twitter open an editable prompt whose text goes to sendText,
 * Evernote sends the title at once, Copy puts the article on the clipboard, and the rest first
 * create a bookmark in the background and then open an email chooser or pass the bookmark result
 * to sendText. sendText posts an XML request and, when the server's result code is neither 0 nor
 * 4, runs OAuth authorization and resends the stored message with the new tokens.
 * showSelectorDialog lists the services that getServicesSupported leaves for the article's library
 * item.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.XmlHelper;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Sharing {

	/**
	 * Last text passed to sendText, kept so that a successful authorization can resend the same
	 * message.
	 */
	private String mMessage;
	/**
	 * Progress dialog of the running sendText task; every sendText call replaces it.
	 */
	private ProgressDialog mProgressDialog;

	private final Article mArticle;
	/**
	 * Set only by share() and read by sendText, tryAuthorize, showSharingDialog and getShareTitle,
	 * so share() must run before any of them.
	 */
	private ShareService mType;
	private final Activity mActivity;
	/**
	 * Null until tryAuthorize completes; sendText sends null as an empty string.
	 */
	private String mAccessToken, mAccessSecret;

	public enum ShareService {
		Unspecified,
		Copy,
		Email,
		Twitter,
		Facebook,
		Evernote,
		Instapaper,
		Google;

		/**
		 * Gives the share-type value for the request; Unspecified, Copy and Email have no case and
		 * yield null.
		 */
		public static String getShare(ShareService service) {
			switch (service) {
			case Twitter:
				return "twitter";
			case Facebook:
				return "facebook";
			case Instapaper:
				return "instapaper";
			case Evernote:
				return "evernote";
			case Google:
				return "google";
			default:
				return null;
			}
		}

		/**
		 * Keeps declaration order; for example excluding Google and Unspecified gives Copy, Email,
		 * Twitter, Facebook, Evernote, Instapaper.
		 */
		public static ShareService[] valuesExcept(ArrayList<ShareService> exclude) {
			if (exclude == null || exclude.size() == 0) {
				return ShareService.values();
			}

			ArrayList<ShareService> filtered = new ArrayList<Sharing.ShareService>();
			for (ShareService s : ShareService.values()) {
				if (!exclude.contains(s))
					filtered.add(s);
			}

			return filtered.toArray(new ShareService[filtered.size()]);
		}

		/**
		 * Matching is exact and case-sensitive, and "copy" and "unspecified" are not recognised,
		 * so they yield null like any unknown string.
		 */
		public static ShareService tryParse(String s) {
			if ("evernote".equals(s)) {
				return Evernote;
			} else if ("facebook".equals(s)) {
				return Facebook;
			} else if ("twitter".equals(s)) {
				return Twitter;
			} else if ("email".equals(s)) {
				return Email;
			} else if ("instapaper".equals(s)) {
				return Instapaper;
			} else if ("google".equals(s)) {
				return Google;
			}
			return null;
		}
	}

	public Sharing(Activity activity, Article article) {
		mActivity = activity;
		mArticle = article;
	}

	/**
	 * Does nothing for null or empty text, so share(Evernote) with an article that has no title
	 * sends nothing.
	 */
	private void sendText(String message) {
		mMessage = message;
		if (TextUtils.isEmpty(mMessage)) {
			return;
		}
		// Set when the user cancels the progress dialog or confirms the no-connectivity alert;
		// once true, onPostExecute ignores the result.
		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
		final Context context = GApp.sInstance;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
		new AsyncTask<Void, Void, String>() {
			// Server error text shown in the toast when the result code is 4.
			final NDWrapper<String> message = new NDWrapper<String>();

			@Override
			protected void onPreExecute() {
				mProgressDialog = ProgressDialog.show(mActivity, "", context.getString(R.string.dlg_processing), false,
						true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface di) {
						flag.value = true;
						if (!isCancelled()) {
							cancel(true);
						}
						if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
							mProgressDialog.dismiss();
						}
					}
				});
			}

			@Override
			protected String doInBackground(Void... params) {
				MyLibraryItem libraryItem;
				// A first or last page is treated as a single page, so left and right page both
				// equal the current number.
				boolean isSinglePageArticle = mArticle.getPage().isFirstPage()
						|| mArticle.getPage().isLastPage();

				int currentPage = mArticle.getPage().getNumber();
				// On a spread, a right page points back to its left partner: page 5 that is not a
				// left page gives left 4 and right 5, while a left page 4 gives left 4 and right
				// 5.
				int leftPage =
						isSinglePageArticle
								? mArticle.getPage().getNumber()
								: (mArticle.getPage().isLeftPage()
										? mArticle.getPage().getNumber()
										: mArticle.getPage().getNumber() - 1);
				int rightPage = isSinglePageArticle ? leftPage : leftPage + 1;
				libraryItem = mArticle.getLayout().getMyLibraryItem();

				final NDWrapper<String> result = new NDWrapper<String>();


				HttpRequestHelper hh = new HttpRequestHelper("share");

				StringBuilder requestText = new StringBuilder();
				// Token, secret and message are escaped before going into the XML body; cid,
				// numbers and article id are appended as they are.
				requestText.append("<cid>").append(libraryItem.getCid()).append("</cid>")
						.append("<current-page-number>").append(currentPage)
						.append("</current-page-number>")
						.append("<left-page-number>").append(leftPage).append("</left-page-number>")
						.append("<right-page-number>").append(rightPage).append("</right-page-number>")
						.append("<which-pages>").append(mArticle.getPage().isRightPage() ? "2" : "1")
						.append("</which-pages>")
						.append("<article-id>").append(mArticle.getArticleUID()).append("</article-id>")
						.append("<issue-date>").append(libraryItem.getIssueDateString("yyyy-MM-dd"))
						.append("</issue-date>")
						.append("<share-type>").append(ShareService.getShare(mType)).append("</share-type>")
						.append("<access-token>").append(XmlHelper.XmlEncode(mAccessToken == null ? "" : mAccessToken)).append("</access-token>")
						.append("<access-token-secret>").append(XmlHelper.XmlEncode(mAccessSecret == null ? "" : mAccessSecret)).append("</access-token-secret>")
						.append("<message>").append(TextUtils.htmlEncode(mMessage)).append("</message>");


				hh.setRequestBody(requestText.toString());
				// Listeners fill result and message while the response is parsed during
				// sendRequest, so they must be registered before it.
				hh.getResponseElement().getChild("result-code").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						result.value = body;
					}
				});

				// This and the next listener write the same holder, so if both elements arrive the
				// one parsed later wins.
				hh.getResponseElement().getChild("service-provider-error").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						message.value = body;
					}
				});

				hh.getResponseElement().getChild("service-provider-error-message").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						message.value = body;
					}
				});

				try {
					hh.sendRequest(ServiceManager.getByNameOrDefault(mArticle.getLayout().getMyLibraryItem().getServiceName()));
				} catch (SocketTimeoutException e) {
					noConnectivity(flag, mProgressDialog);
				} catch (SocketException e) {
					limitedOrNowConnectivity();
				} catch (UnknownHostException e) {
					limitedOrNowConnectivity();
				} catch (HttpRequestHelper.ResponseException e) {
					result.value = "4";
					message.value = e.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					result.value = "4";
				} catch (AssertionError err) {
					err.printStackTrace();
				} finally {
					// The dialog is dismissed here and again in onPostExecute; the isShowing check
					// keeps the second call harmless.
					if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
						mProgressDialog.dismiss();
					}
				}

				return result.value;
			}

			@Override
			protected void onPostExecute(final String result) {

				// A cancelled or already reported request ends here without a toast.
				if (flag.value) {
					return;
				}
				if (isCancelled()) {
					return;
				}
				if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
					mProgressDialog.dismiss();
				}
				if (TextUtils.isEmpty(result))
					return;

				// Code 0 means posted, 4 means a server or provider error, and any other non-empty
				// code is taken as missing authorization, which starts OAuth and retries.
				if (result.equals("0")) {
					Toast.makeText(context, mActivity.getString(R.string.post_sent), Toast.LENGTH_SHORT).show();
				} else if (result.equals("4")) {
					Toast.makeText(context, TextUtils.isEmpty(message.value) ? mActivity.getString(R.string.share_server_error) : message.value,
							Toast.LENGTH_SHORT).show();
				} else {
					tryAuthorize();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void tryAuthorize() {
		// Authorizes against the service stored in mType, so the retry goes to the same service.
		final OAuthAuthorization svc = new OAuthAuthorization(mType);
		svc.authorize(mActivity, new OAuthAuthorization.OAuthListener() {
			@Override
			public void onError(String error) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_network_error), Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onComplete(Bundle values) {
				// Tokens are stored before the resend because sendText reads them from these
				// fields; a second failure would start authorization again.
				mAccessToken = svc.getAccessToken();
				mAccessSecret = svc.getAccessTokenSecret();
				sendText(mMessage);
			}

			@Override
			public void onCancel() {}
		});
	}

	public void share(ShareService type) {
		mType = type;
		if (mType == ShareService.Facebook || mType == ShareService.Twitter) {
			showSharingDialog(null);
		} else if (mType == ShareService.Evernote) {
			// Evernote gets only the article title, with no prompt and no bookmark step.
			sendText(mArticle.getTitle() != null ? mArticle.getTitle().getText() : null);

		} else if (mType == ShareService.Copy) {
			ArticleUtils.copyClipDataArticle(mArticle);

		} else {
			// Email, Instapaper and any other type land here: a bookmark is created first, and its
			// result drives the next step.
			final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
			final Context context = GApp.sInstance;
			final ProgressDialog progressDialog = ProgressDialog.show(mActivity, "",
					context.getString(R.string.dlg_processing), false, true);

			final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						// Each failure below returns null, and a null result makes onPostExecute
						// do nothing for Email and sends nothing for Instapaper.
						return PRRequests.createBookmark(mArticle);
					} catch (SocketTimeoutException e) {
						noConnectivity(flag, progressDialog);
					} catch (SocketException e) {
						limitedOrNowConnectivity();
					} catch (UnknownHostException e) {
						limitedOrNowConnectivity();
					} catch (HttpRequestHelper.ResponseException e) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity.getApplicationContext(), e.getMessage(),
										Toast.LENGTH_LONG).show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.share_server_error),
										Toast.LENGTH_LONG).show();
							}
						});
						// Only this failure path closes the dialog itself; the other handled
						// failures rely on noConnectivity or on onPostExecute.
						if (progressDialog.isShowing() && !mActivity.isFinishing()) {
							progressDialog.dismiss();
						}
					} catch (AssertionError err) {
						err.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					if (flag.value) {
						return;
					}

					if (isCancelled()) {
						return;
					}

					if (progressDialog.isShowing() && !mActivity.isFinishing()) {
						progressDialog.dismiss();
					}

					if (mType == ShareService.Email) {
						if (result != null) {
							ShareCompat.IntentBuilder builder =
									ShareCompat.IntentBuilder.from(mActivity);
							builder.setType("message/rfc822");
							builder.setSubject(mArticle.getTitle() != null ? mArticle.getTitle().getText() : "");
							// The bookmark result is passed to ArticleUtils together with the
							// article to build the mail body.
							builder.setHtmlText("<html><body>" + ArticleUtils.generatePlainArticleText(mArticle, result) + "</body></html>");
							builder.setChooserTitle(GApp.sInstance.getResources().getString(R.string.btn_share));
							builder.startChooser();
						}

					} else if (mType == ShareService.Instapaper) {
						// The bookmark result becomes the Instapaper message; for Instapaper,
						// getShare yields "instapaper" as the share type.
						sendText(result);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Cancelling sets the flag and cancels the task, so a late result is dropped in
			// onPostExecute.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					flag.value = true;
					if (!task.isCancelled()) {
						task.cancel(true);
					}
					if (progressDialog.isShowing() && !mActivity.isFinishing()) {
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Only share() calls this, and only for Facebook and Twitter; a null or empty defText builds
	 * the text from the article.
	 */
	private void showSharingDialog(final String defText) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActivity.isFinishing()) return;

				LayoutInflater factory = LayoutInflater.from(new ContextThemeWrapper(mActivity, R.style.Theme_Pressreader_Light));
				View dialogView = factory.inflate(R.layout.dialog_prompt, null);

				final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_prompt_editText);

				String data = defText;

				boolean hasLengthLimit = (mType == ShareService.Facebook || mType == ShareService.Twitter);
				// Twitter allows 113 characters and Facebook 500; the limit covers prefilled and
				// typed text alike.
				final int MAX_LENGTH = mType == ShareService.Twitter ? 113 : 500;

				// Text source falls back from title to annotation to the first text line; a
				// missing first line leaves data empty.
				if (TextUtils.isEmpty(data)) {
					data = "";
					if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null) {
						data = mArticle.getTitle().getText();
					}

					if (TextUtils.isEmpty(data) && mArticle.getAnnotation() != null && mArticle.getAnnotation().getText() != null) {
						data = mArticle.getAnnotation().getText();
					}

					if (TextUtils.isEmpty(data)) {
						try {
							data = mArticle.getTextLines().get(0);
						} catch (Exception e) {

						}
					}


					StringBuilder add = new StringBuilder();

					// Facebook appends the annotation when it differs from the main text, or the
					// first text line when there is no annotation.
					if ((mType == ShareService.Facebook) && mArticle.getAnnotation() != null && mArticle.getAnnotation().getText() != null && !mArticle.getAnnotation().getText().equals(data)) {
						add.append(" ");
						add.append(mArticle.getAnnotation().getText());
					}
					if (mType == ShareService.Facebook && mArticle.getAnnotation() == null) {
						try {
							if (!data.equals(mArticle.getTextLines().get(0))) {
								add.append(" ");
								add.append(mArticle.getTextLines().get(0));
							}
						} catch (Exception e) {

						}
					}
					// An issue date equal to time zero counts as unset and is left out; otherwise
					// it is formatted as short month, day and year.
					if (!mArticle.getIssue().getDate().equals(new Date(0))) {
						add.append(" ");
						add.append((new SimpleDateFormat("MMM d yyyy")).format(mArticle.getIssue().getDate()));
					}

					if (mArticle.getByline() != null && mArticle.getByline().getText() != null) {
						add.append(" ");
						add.append(mArticle.getByline().getText());
					}
					if (mType == ShareService.Twitter) {
						add.append(" ");
						add.append(mActivity.getString(R.string.twitter_tag));
					}

					// Worked example for Twitter with MAX_LENGTH 113, data of 120 characters and
					// add of 30: maxDataLength is 113 - 4 - 30 = 79, and the result is 79 + 3 + 30
					// = 112 characters. When maxDataLength is 10 or less, data stays without any
					// additions and is cut below.
					if (add.length() + data.length() > MAX_LENGTH) {
						int maxDataLength = MAX_LENGTH - 4 - add.length();
						if (maxDataLength > 10) {
							data = data.substring(0, maxDataLength) + "..." + add.toString();
						}
					} else {
						data = data + add.toString();
					}
				}

				final TextView charsLeft = (TextView) dialogView.findViewById(R.id.dialog_prompt_chars_left);

				// Cuts any prefilled text still over the limit, and the filter stops typing past
				// it.
				if (hasLengthLimit) {
					if (data.length() > MAX_LENGTH)
						data = data.substring(0, MAX_LENGTH);
					editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
				}

				editText.setText(data);
				// Shows the remaining count at once; for example 100 prefilled characters on
				// Twitter show 13.
				charsLeft.setText(String.format(mActivity.getString(R.string.chars_left), String.valueOf(MAX_LENGTH - editText.length())));
				editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						if (hasLengthLimit) {
							charsLeft.setText(String.format(mActivity.getString(R.string.chars_left), String.valueOf(MAX_LENGTH - editText.length())));
							// Reaching exactly the limit shows a toast, once for each edit that
							// lands on it.
							if (editText.length() == MAX_LENGTH) {
								Toast.makeText(mActivity, String.format(mActivity.getString(R.string.share_message_limit), String.valueOf(MAX_LENGTH)), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				// Puts the cursor at the end of the prefilled text.
				editText.setSelection(data.length());

				new AlertDialog.Builder(mActivity, R.style.Theme_Pressreader_Light_Dialog)
						.setTitle(getShareTitle())
						.setNegativeButton(R.string.btn_cancel, null)
						.setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int which) {
								// Whatever the user edited is sent; empty text is dropped by
								// sendText.
								sendText(editText.getText().toString());
								d.dismiss();
							}
						})
						.setView(dialogView).show();
			}
		});
	}

	/**
	 * The default of 0 is reached for Copy, Email, Google and Unspecified, which this dialog does
	 * not serve.
	 */
	private int getShareTitle() {
		switch (mType) {
		case Twitter:
			return R.string.tweet_new;
		case Facebook:
			return R.string.facebook_new;
		case Instapaper:
			return R.string.instapaper_new;
		case Evernote:
			return R.string.evernote_new;

		default:
			return 0;
		}
	}

	private void limitedOrNowConnectivity() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_contacting_server), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The alert's OK button sets the shared flag so that later handlers treat the request as
	 * finished.
	 */
	private void noConnectivity(final NDWrapper<Boolean> flag, final ProgressDialog progressDialog) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActivity.isFinishing()) return;

				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.error_dialog_title)
						.setMessage(R.string.error_contacting_server_retry)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (flag.value) {
									return;
								}
								flag.value = true;
								dialog.dismiss();
							}
						}).show();
			}
		});

		// This runs on the calling thread, which for both tasks is the background thread.
		if (progressDialog.isShowing() && !mActivity.isFinishing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Each disabled flag adds its service to the exclusion list, and valuesExcept removes them
	 * from the full set in declaration order.
	 */
	public static ShareService[] getServicesSupported(MyLibraryItem item) {
		ArrayList<ShareService> filtered = new ArrayList<Sharing.ShareService>();

		// Google and Unspecified are never offered. A restricted item excludes nothing else, so
		// every other service is offered.
		filtered.add(ShareService.Unspecified);
		filtered.add(ShareService.Google);
		if (!item.isBookmarksRestricted()) {
			if (item.isArticleEmailSharingDisabled()) {
				filtered.add(ShareService.Email);
			}
			if (item.isFacebookDisabled()) {
				filtered.add(ShareService.Facebook);
			}
			if (item.isTwitterDisabled()) {
				filtered.add(ShareService.Twitter);
			}
			if (item.isEvernoteDisabled()) {
				filtered.add(ShareService.Evernote);
			}
			if (item.isInstapaperDisabled()) {
				filtered.add(ShareService.Instapaper);
			}
			if (item.isCopyArticleDisabled()) {
				filtered.add(ShareService.Copy);
			}
		}

		return ShareService.valuesExcept(filtered);
	}

	public void showSelectorDialog(boolean showSelector) {
		// With every service excluded, the list is empty and nothing is shown.
		final ShareService[] available = getServicesSupported(mArticle.getLayout().getMyLibraryItem());
		if (available.length == 0)
			return;

		// Without the selector, Email is shared directly and the computed list is not used to
		// check it.
		if (!showSelector) {
			share(ShareService.Email);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.btn_share);

		// Items show the enum name by default; getView adds an icon and replaces the text for
		// Email and Copy.
		final ArrayAdapter<ShareService> adapter = new ArrayAdapter<ShareService>(mActivity,
				android.R.layout.select_dialog_item,
				android.R.id.text1,
				available) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				ShareService service = getItem(position);
				switch (service) {
				case Facebook:
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_facebook, 0, 0, 0);
					break;
				case Twitter:
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_twitter, 0, 0, 0);
					break;
				case Instapaper:
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_instapaper, 0, 0, 0);
					break;
				case Evernote:
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_evernote, 0, 0, 0);
					break;
				case Email:
					tv.setText(R.string.email);
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_email, 0, 0, 0);
					break;
				case Copy:
					tv.setText(R.string.menu_copy);
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_copy, 0, 0, 0);
				default:
					break;
				}
				// 8 density-independent pixels converted to pixels; at density 2.0 the padding is
				// 16.
				tv.setCompoundDrawablePadding((int) (8f * GApp.sInstance.getResources().getDisplayMetrics().density));
				return tv;
			}
		};

		builder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// The selected service goes through share(), which sets mType before any
						// sending.
						share(adapter.getItem(i));
					}
				});

		// The dialog is shown on the UI thread, so this method may be called from any thread.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				builder.create().show();
			}
		});
	}
}
