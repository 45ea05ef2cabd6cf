/*
 * Lets the user pick a nine-digit number starting with "71", list the locally stored offers for
 * the chosen line type, and send an encrypted add-offer request to the web API. Typing nine digits
 * or tapping the query button runs a phone check, which unlocks the prepaid/postpaid radio group.
 * A radio choice loads offer rows from DBHelper on a background thread, and a Handler then builds
 * the table. Tapping a row opens an action sheet, then a balance check and a confirm dialog run
 * before postAddNew. State is shared through static fields (ctx, BALANCE, USERPWD, TITLE,
 * CUSTOFFER) and through WebAPIAsync statics such as USERBAL.
 */
package com.belsanex.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

/**
 * Also receives the action sheet callbacks for the offer chosen from the table.
 */
public class OffersSBFActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {

	private Button btnReset;
	private Button btnQuery;
	private ImageButton loadButton;
	/**
	 * Cleared in onStop and never set here, so other code can only read it going false.
	 */
	public static boolean isActive = false;
	private EditText txtPhoneNo;

	private Toolbar toolbar;
	private TextView txtTitle;
	private TextView txtBalance;
	/**
	 * Column values of the last tapped or last built offer row: index 0 is the id, 1 the name, 2
	 * the cost and 3, if present, the type.
	 */
	private String[] offerData;
	private boolean isShownSheet = false;
	private ActionSheet iActionSheet;

	private TableLayout tableLayout;
	private TextView txtData2;

	private ProgressDialog progress;
	private TextView txtSubcriberName;

	private RadioButton rdoPrePaid;
	private RadioButton rdoPostPaid;
	private RadioGroup radioGroup;

	/**
	 * Balance text with commas removed; it is refreshed from WebAPIAsync.USERBAL by the query
	 * paths and after a successful post.
	 */
	public static String BALANCE; // User Balance
	public static String USERID; // User ID
	public static String USERPWD; // User Password
	public static String TITLE; // Title Name
	public String NEW_OFFERNAME; // Selected name to add
	public String NEW_OFFERID; // Selected ID to add
	public String NEW_OFFERCOST; // Selected cost to add
	public String NEW_OFFERTYPE; // Selected type to add
	/**
	 * "2" after the prepaid button, "1" after the postpaid button, "0" after reset; it is
	 * substituted into the offer SQL and sent in the request body.
	 */
	private String MobileType;
	/**
	 * Held so the progress dialog's cancel button can cancel the request in flight.
	 */
	private WebAPIAsync postAsync;
	/**
	 * Offer ids the subscriber already has, matched case-insensitively; null makes every offer
	 * count as new.
	 */
	public static String[] CUSTOFFER; // Current Offers
	/**
	 * Set in onCreate; onResume exits the process when it is still null.
	 */
	public static Context ctx; // Class Context

	/**
	 * Only the flag is cleared; no other state is released here.
	 */
	@Override
	public void onStop() {
		super.onStop();

		isActive = false;
	}

	/**
	 * Exits the process when no context was ever set or when any step throws, and asks
	 * LogInMonitor to act when no balance is loaded. An "EXIT" extra closes the screen.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onResume() {
		super.onResume();

		try {
			if (ctx != null) {

				WebAPIAsync.HideSoftKeyboard(this);

				if (WebAPIAsync.USERBAL == null) {
					LogInMonitor.Action(ctx);
				}
			} else {
				System.exit(1);
			}

			Intent intent = getIntent();
			Boolean isExit = intent.getBooleanExtra("EXIT", false);

			if (isExit)
				finish();

		} catch (Exception e) {
			System.exit(1);
		}
	}

	/**
	 * Wires every control, subscribes to contact picks from SearchSBFActivity, and starts with
	 * only the phone entry enabled and the radio group hidden.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offers_sbf);
		ctx = this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		Intent intent = getIntent();
		// An "EXIT" extra finishes at once, but setup below still runs to the end.
		Boolean isExit = intent.getBooleanExtra("EXIT", false);

		if (isExit)
			finish();

		tableLayout = (TableLayout) findViewById(R.id.tableOffers);
		txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
		txtData2 = (TextView) findViewById(R.id.lbl_data2);
		txtBalance = (TextView) findViewById(R.id.lbl_balance);
		btnReset = (Button) findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnReset_OnClick();
			}
		});
		btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// WebAPIAsync.USERBAL must be non-null here; any balance of zero or more allows
				// the query.
				BALANCE = WebAPIAsync.USERBAL.replace(",", "");

				if (Double.parseDouble(BALANCE) >= 0) {
					startQuery();
				} else {
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
				}
			}
		});

		loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
		loadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loadContactActivity(txtTitle.getText().toString());
			}
		});

		txtPhoneNo = (EditText) findViewById(R.id.txt_phoneno);
		txtPhoneNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (s != null && !s.equals("") && s.length() != 0) {

					setLogo(s.toString());

					// Querying starts by itself at exactly nine characters, but only with a
					// balance of at least 10, a stricter limit than the query button uses.
					if (s.length() == 9) {

						BALANCE = WebAPIAsync.USERBAL.replace(",", "");

						if (Double.parseDouble(BALANCE) >= 10) {
							startQuery();
						} else {
							WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
						}
					}
				} else {
					setLogo("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		radioGroup = (RadioGroup) findViewById(R.id.radio_Group);
		rdoPrePaid = (RadioButton) findViewById(R.id.rdo_prepid);
		rdoPrePaid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MobileType = "2";
				Radio_OnClick("2");
				rdoPrePaid.setChecked(true);
			}
		});

		rdoPostPaid = (RadioButton) findViewById(R.id.rdo_pstpid);
		rdoPostPaid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MobileType = "1";
				Radio_OnClick("1");
				rdoPostPaid.setChecked(true);
			}
		});

		txtTitle.setText(TITLE);

		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		txtSubcriberName = (TextView) findViewById(R.id.txt_contact_name);
		// Normalises the picked contact's default phone and puts it into the phone field, which
		// fires the text watcher and can start a query.
		SearchSBFActivity.OnSelectedItem(new SelectSBFItemListener() {

			@Override
			public void OnSelectedItem(ContactItem item) {

				String phoneNumber = item.getDefaultPhone();
				String[] filters = new String[]{" ", "-", "(", ")"};
				String phone;

				// Strips spaces, dashes and parentheses, so "+967 71-234-5678" becomes
				// "+967712345678".
				for (String filter : filters) {
					phoneNumber = phoneNumber.replace(filter, "");
				}

				// With one of these prefixes only the last nine characters are kept:
				// "+967712345678" gives "712345678"; other numbers are used as they are.
				if (phoneNumber.startsWith("00967")
						|| phoneNumber.startsWith("967")
						|| phoneNumber.startsWith("+967")) {
					phone = phoneNumber.substring(phoneNumber.length() - 9, phoneNumber.length());
				} else {
					phone = phoneNumber;
				}

				txtSubcriberName.setText(item.getContactName());
				txtPhoneNo.setText(phone);
			}
		});

		// Phone entry, query and contacts enabled; offer table disabled; radio group hidden.
		setControlStatus(true, false);

		txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
	}

	/**
	 * Polls SearchSBFActivity.ISDONE every 10 ms on a worker thread while a progress dialog shows,
	 * then sets the search screen's static type, title and filters and starts it.
	 */
	private void loadContactActivity(final String title) {

		StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));

		new Thread(new Runnable() {

			public void run() {

				while (!SearchSBFActivity.ISDONE) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				progress.dismiss();

				SearchSBFActivity.TYPE = 2;
				SearchSBFActivity.TITLE = TITLE;
				// One empty filter and three LIKE-style patterns ending in "%".
				SearchSBFActivity.FILTERVALUES = new String[]{"", "71%", "+96771%", "0096771%"};

				Intent iSea = new Intent(ctx, SearchSBFActivity.class);
				iSea.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(iSea);
			}
		}).start();
	}

	/**
	 * Returns at once when DBHelper reports the collect service as unavailable. If the given query
	 * gives null, the offer SQL resource with "XXX" replaced by MobileType is used instead. The
	 * chosen query is run again on a worker thread, which then posts message 0 to the handler.
	 */
	protected void loadLocalOffers(String Sql) {

		final DBHelper dbh = new DBHelper(ctx);
		final String Sql1;

		if (!dbh.GetServiceAvailability("SABAFONCollectServiceAvailable")) {
			return;
		}

		if (dbh.getLocalOffers(Sql) == null) {
			Sql1 = ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX", MobileType);
		} else {
			Sql1 = Sql;
		}

		new Thread() {

			@Override
			public void run() {

				dbh.getLocalOffers(Sql1);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Runs on the main thread after loadLocalOffers and reads the cursor DBHelper left in its
	 * static DataOffers field. It replaces the table rows only when the cursor has rows, and
	 * always closes the cursor afterwards.
	 */
	private final Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			View v = null;
			Cursor c = DBHelper.DataOffers;

			if (c != null) {
				try {

					WebAPIAsync.HideSoftKeyboard((Activity) ctx);

					if (c.getCount() > 0) {
						tableLayout.removeAllViews();

						while (c.moveToNext()) {

							// Each row gets its own array, which is stored as the view's tag so a
							// tap can recover the row's columns.
							offerData = new String[c.getColumnCount()];

							for (int i = 0; i < c.getColumnCount(); i++) {

								// Blob columns are turned into text with the platform charset; any
								// other column goes through getString, where a null becomes
								// "null".
								if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {

									byte[] b = c.getBlob(i);
									offerData[i] = new String(b);
								} else {
									offerData[i] = String.valueOf(c.getString(i));
								}
							}

							v = View.inflate(ctx, R.layout.item_offer_sbf, null);

							TextView txt = (TextView) v.findViewById(R.id.txtOfferName);

							v.setTag(offerData);
							txt.setText(c.getString(c.getColumnIndex("OfferName")));
							tableLayout.setTag(String.valueOf(c.getInt(c.getColumnIndex("OfferId"))));
							v.setVerticalScrollBarEnabled(true);

							v.setClickable(true);
							v.setOnClickListener(tablerowOnClickListener);

							tableLayout.addView(v);
						}
					}
				} catch (Exception ex) {
					// A failing row stops the loop, and the message is shown as a toast; the
					// cursor is still closed below.
					Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
				c.close();
				tableLayout.refreshDrawableState();

			} else {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Copies the tapped row's columns into offerData and shows the cost before asking whether to
	 * add or change the offer.
	 */
	private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			offerData = (String[]) v.getTag();
			NEW_OFFERID = offerData[0];
			showOfferCost();
			showActionSheet(getSheetItems(NEW_OFFERID));
		}
	};

	/**
	 * Example: cost "500" shows "(500) " followed by SpelNumber's wording for 500.0. A blank cost
	 * shows the amount placeholder instead, and a row with only three columns gets type "0".
	 */
	private void showOfferCost() {

		NEW_OFFERNAME = offerData[1];
		NEW_OFFERCOST = offerData[2];

		if (offerData.length > 3) {
			NEW_OFFERTYPE = offerData[3];
		} else {
			NEW_OFFERTYPE = "0";
		}

		if (NEW_OFFERCOST != null && !NEW_OFFERCOST.equals("") && NEW_OFFERCOST.length() != 0) {
			txtData2.setText("(" + NEW_OFFERCOST + ") "
					+ SpelNumber.NumToStr(Double.parseDouble(NEW_OFFERCOST.toString())));
		} else {
			txtData2.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
		}
	}

	/**
	 * Compares ignoring case; a null list gives false, and an empty list gives false too.
	 */
	private boolean isInCustOffers(String offer)
    {
        if (CUSTOFFER == null)
            return false;
        else {
            for (String anOFFER: CUSTOFFER) {
                if (anOFFER.toUpperCase().equals(offer.toUpperCase()))
                    return true;
            }

            return false;
        }
    }

	/**
	 * The sheet's listener is this activity, so choices come back to onOtherButtonClick and
	 * onDismiss.
	 */
	public void showActionSheet(String[] iOpts) {

		isShownSheet = true;

		iActionSheet = ActionSheet.createBuilder(ctx, getSupportFragmentManager())
				.setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
				.setOtherButtonTitles(iOpts)
				.setCancelableOnTouchOutside(false)
				.setCancelableOnTouchOutside(true)
				.setListener(this).show();
	}

	/**
	 * Always one entry, so the sheet's button index is never needed: "new" for offers not in
	 * CUSTOFFER and "change" for offers in it.
	 */
	private String[] getSheetItems(String ID) {

		if (!isInCustOffers(ID)) {
			return new String[]{ctx.getResources().getString(R.string.lyt_new_label),};
		} else {
			return new String[]{ctx.getResources().getString(R.string.lyt_change_label),};
		}
	}
	/**
	 * Acts only on offers not in CUSTOFFER, so choosing "change" does nothing here. The cost is
	 * checked against BALANCE after commas are removed, and a cost of 1,500 against a balance of
	 * 1000 shows the low-balance alert.
	 */
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {

		isShownSheet = false;

		if (!isInCustOffers(offerData[0])) {

			NEW_OFFERID = offerData[0];
			NEW_OFFERNAME = offerData[1];
			NEW_OFFERCOST = offerData[2];

			if (Double.parseDouble(NEW_OFFERCOST.replace(",", "")) > Double.parseDouble(BALANCE.replace(",", ""))) {

				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
			} else {

				btnAddNew_OnClick();
			}
		}
	}

	/**
	 * Clears the sheet reference whether the sheet was cancelled or used.
	 */
	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

		iActionSheet = null;
		isShownSheet = false;
	}

	/**
	 * Needs an offer already chosen, since it reads offerData[2]; it shows only the spelled cost,
	 * without the bracketed number.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		String cost = offerData[2];

		if (cost != null && !cost.equals("") && cost.length() != 0) {
			txtData2.setText(SpelNumber.NumToStr(Double.parseDouble(cost)));
		} else {
			txtData2.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog theme id is parsed from a string resource as an integer. Yes disables the inputs
	 * and opens the progress dialog, then posts only when confirmTo is 1. No does nothing, and the
	 * controls stay as they were.
	 */
	private void ConfirmPostAlert(final String SMSTxt, final String RequestTxt,
			final int confirmTo, final String Message) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx,
				Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

		alertDialogBuilder.setTitle(ctx.getResources().getString(R.string.act_warning));
		alertDialogBuilder.setMessage(Message + ctx.getResources().getString(R.string.act_qMark));

		alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.act_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog1, int which) {

						WebAPIAsync.CONTEXT = ctx;
						setControlStatus(false, false);

						StartWatingProgress();

						if (confirmTo == 1) {
							postAddNew(WebAPIAsync.USERID, SMSTxt, RequestTxt);
						}
					}
				});

		alertDialogBuilder.setNegativeButton(ctx.getResources().getString(R.string.act_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog12, int which) {

					}
				});

		alertDialogBuilder.create();

		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.show();
	}

	private void removeFromOffers() {

		if (CUSTOFFER != null && CUSTOFFER.length > 0) {
			String offer = CUSTOFFER[0];

			if (!offer.equals("")) return;

			for (String anOFFER : CUSTOFFER) {

				for (int i = 0; i < tableLayout.getChildCount(); i++) {

					View child = tableLayout.getChildAt(i);

					String[] offerData = (String[]) child.getTag();

					if (anOFFER.toUpperCase().equals(offerData[0].toUpperCase())) {
						tableLayout.removeView(child);
						break;
					}
				}
			}
		}
	}

	/**
	 * Both radio listeners set MobileType before calling here, so the equals check never runs on
	 * null.
	 */
	private void Radio_OnClick(String optMobileTypr) {

		if (!MobileType.equals(optMobileTypr)) {
			MobileType = optMobileTypr;
		}

		loadLocalOffers(ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX", MobileType));
	}

	/**
	 * An empty title falls back to the "sending" title. Cancel closes the dialog and cancels
	 * postAsync if a request was made.
	 */
	private void StartWatingProgress(String Title) {

		progress = new ProgressDialog(ctx,
				Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

		if (Title.equals("")) {
			progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		} else {
			progress.setTitle(Title);
		}

		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE,
				ctx.getResources().getString(R.string.lyt_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, int id) {

						dialog.dismiss();
						if (postAsync != null) {
							postAsync.cancel(true);
						}
					}
				});
		progress.show();
	}

	/**
	 * Works the same as the one-argument overload with an empty title.
	 */
	private void StartWatingProgress() {

		progress = new ProgressDialog(ctx,
				Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE,
				ctx.getResources().getString(R.string.lyt_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, int id) {

						dialog.dismiss();
						if (postAsync != null) {
							postAsync.cancel(true);
						}
					}
				});
		progress.show();
	}

	/**
	 * Sets the screen back to its first state: inputs enabled, the list cleared, the current
	 * offers cleared, the selection and line type blanked, and the keyboard shown for the phone
	 * field.
	 */
	private void btnReset_OnClick() {

		setControlStatus(true, false);
		txtPhoneNo.setText("");
		txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
		txtSubcriberName.setText(ctx.getResources().getString(R.string.lyt_detail_dec));

		CUSTOFFER = null;

		InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtPhoneNo, 0);
		txtPhoneNo.requestFocus();
		NEW_OFFERID = "";
		NEW_OFFERNAME = "";
		NEW_OFFERCOST = "";
		MobileType = "0";
		NEW_OFFERTYPE = "0";
		rdoPrePaid.setChecked(false);
		rdoPostPaid.setChecked(false);
		offerData = null;
		tableLayout.removeAllViews();
	}

	/**
	 * The first flag enables phone entry, query and contacts. The second enables the offer table
	 * and shows the radio group; when false, the group is hidden but its buttons keep their
	 * enabled state.
	 */
	private void setControlStatus(boolean status, boolean status1) {

		txtPhoneNo.setEnabled(status);
		btnQuery.setEnabled(status);
		tableLayout.setEnabled(status1);
		loadButton.setEnabled(status);

		if (status1) {
			rdoPostPaid.setEnabled(status1);
			rdoPrePaid.setEnabled(status1);
			radioGroup.setVisibility(View.VISIBLE);
		} else {
			radioGroup.setVisibility(View.INVISIBLE);
		}

		if (CUSTOFFER != null) {
			if (!CUSTOFFER[0].equals("0"))
				;
		}
	}

	private void btnQuery_OnClick() {

		startQuery();
	}

	/**
	 * The phone check is posted back to the main thread through a Handler made here, so this must
	 * be called from the main thread. A valid number locks phone entry and shows the radio group.
	 */
	private void startQuery() {

		final Handler handler = new Handler();

		new Thread(new Runnable() {

			public void run() {

				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (isCorrectPhone()) {

							try {

								setControlStatus(false, true);

							} catch (Exception ex) {

								WebAPIAsync.showAlertDialog(ctx,
										ctx.getResources().getString(R.string.act_sendsmsfail),
										ctx.getResources().getString(R.string.act_fail));
								ex.printStackTrace();
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Allows only input that begins "71". Typing "73" leaves "7" with the cursor after it, and a
	 * first digit other than 7 clears the field. Each setText fires the text watcher again; the
	 * second pass sees "7" or an empty field and changes nothing.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setLogo(String s) {

		if (s.length() >= 2) {
			String nS = s.substring(0, 2);

			switch (nS) {

				case "71":
					break;
				default:
					if (txtPhoneNo.getText().toString().startsWith("7")) {
						txtPhoneNo.setText(s.substring(0, 1));
						txtPhoneNo.setSelection(1);
					} else {
						txtPhoneNo.setText("");
					}

					break;
			}
		} else {

			if (s.length() >= 1) {
				String nS = s.substring(0, 1);

				if (!nS.equals("7")) {
					txtPhoneNo.setText("");
				}
			}
		}
	}

	/**
	 * Accepts exactly nine characters starting with "71", except "711111111". For example
	 * "712345678" passes, "71234567" fails on length and "701234567" fails on prefix; every
	 * failure shows the same alert.
	 */
	private boolean isCorrectPhone() {

		WebAPIAsync.HideSoftKeyboard((Activity) ctx);
		String Phone = txtPhoneNo.getText().toString();

		if (Phone.isEmpty() || Phone.trim().equals("")) {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone),
					ctx.getResources().getString(R.string.act_warning));
			return false;

		} else if (Phone.length() < 9) {

			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone),
					ctx.getResources().getString(R.string.act_warning));
			return false;

		} else if (!Phone.substring(0, 2).equals("71") || Phone.length() != 9
				|| Phone.equals("711111111")) {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone),
					ctx.getResources().getString(R.string.act_warning));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds the four-part post: the method name "DoOperation", the user id, and two encrypted
	 * tokens.
	 */
	public void postAddNew(String UID, String SMSClass, String SMSBody) {

		String userToken;

		String[] POSTKEYSVALUES = {
				"DoOperation",
				"UserID;" + UID,
				"UserToken;",
				"OperationToken;"
		};

		// The "*SEQUNCE*" placeholder takes the next value from WebAPIAsync.SEQ() before
		// encryption.
		userToken = SMSClass.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

		try {

			POSTKEYSVALUES[2] += Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
			POSTKEYSVALUES[3] += Crypto.Encrypt(SMSBody, WebAPIAsync.ENCKEY);

			postAsync = new WebAPIAsync(new WebListener() {

				@Override
				public void OnWebPostSent(String sResult) {
				}

				@Override
				public void OnWebPostResult(String sClass, String sResponse) {

					if (progress != null) {
						progress.dismiss();
					}

					// The reply is split with the same parser string used to build the request. A
					// first field of OK or HOLD means success, and the second field is then the
					// new balance.
					String arrSPLITSTR[] = sResponse.split(ctx.getResources().getString(R.string.smstext_parser));

					// On success the controls are not re-enabled; the user has to reset before
					// entering another number.
					if (arrSPLITSTR[0].toUpperCase().equals("OK")
							|| arrSPLITSTR[0].toUpperCase().equals("HOLD")) {
						{

							BALANCE = arrSPLITSTR[1].replace(",", "");
							WebAPIAsync.USERBAL = arrSPLITSTR[1];
							txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)
									+ ": (" + BALANCE + ")");

							WebAPIAsync.showAlertDialog(ctx,
									ctx.getResources().getString(R.string.success_proc),
									ctx.getResources().getString(R.string.act_succes));
						}
					} else {

						// The raw error text is shown only when a third field contains ECONNRESET;
						// every other failure shows the generic message.
						if (arrSPLITSTR.length >= 3) {

							if (arrSPLITSTR[2].toUpperCase().contains("ECONNRESET")) {
								WebAPIAsync.showAlertDialog(ctx,
										"(" + arrSPLITSTR[1] + "): " + arrSPLITSTR[2],
										ctx.getResources().getString(R.string.act_fail));

							} else {

								WebAPIAsync.showAlertDialog(ctx,
										ctx.getResources().getString(R.string.fail_proc),
										ctx.getResources().getString(R.string.act_fail));
							}

						} else {

							WebAPIAsync.showAlertDialog(ctx,
									ctx.getResources().getString(R.string.fail_proc),
									ctx.getResources().getString(R.string.act_fail));
						}

						// Only for that connection-reset case, WebAPIAsync.DESEQ() is called.
						if (arrSPLITSTR.length >= 3 && arrSPLITSTR[2].toUpperCase().contains("ECONNRESET")) {
							WebAPIAsync.DESEQ();
						}

						setControlStatus(true, false);
					}
				}

				@Override
				public void OnWebPostFail() {

					if (progress != null) {
						progress.dismiss();
					}

					WebAPIAsync.showAlertDialog(ctx,
							ctx.getResources().getString(R.string.act_sendsmsfail),
							ctx.getResources().getString(R.string.act_fail));
				}
			});

			// Element 0 becomes the method name, and the whole array, with that element, goes to
			// execute.
			postAsync.PostMethod = POSTKEYSVALUES[0];
			postAsync.execute(POSTKEYSVALUES);

		} catch (Exception ex) {
			ex.printStackTrace();
			if (progress != null) {
				progress.dismiss();
			}
			setControlStatus(true, false);
			WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	}

	private void doSuccess(int id) {
		switch (id) {


			default:

				break;
		}
	}

	/**
	 * Builds the two plain-text parts joined by the parser string P. The class part is USERPWD,
	 * "*SEQUNCE*", "AddSFOffer" and the device ESN. The body is phone, line type, offer id, cost
	 * and type, for example "711234567P2P15P500P0". Both go to the confirm dialog.
	 */
	private void btnAddNew_OnClick() {

		String SMSCLASS;
		String SMSBODY;

		String SMSPARSER;

		String Phone;

		if (!isCorrectOfferId(NEW_OFFERID)) {
			return;
		}

		try {

			SMSPARSER = ctx.getResources().getString(R.string.smstext_parser);

			SMSCLASS = USERPWD;
			SMSCLASS += SMSPARSER;
			SMSCLASS += "*SEQUNCE*";
			SMSCLASS += SMSPARSER;
			SMSCLASS += "AddSFOffer";
			SMSCLASS += SMSPARSER;
			SMSCLASS += Crypto.getDeviceESN(ctx);

			Phone = txtPhoneNo.getText().toString();
			SMSBODY = Phone;
			SMSBODY += SMSPARSER;
			SMSBODY += MobileType;
			SMSBODY += SMSPARSER;
			SMSBODY += NEW_OFFERID;
			SMSBODY += SMSPARSER;
			SMSBODY += NEW_OFFERCOST;
			SMSBODY += SMSPARSER;
			SMSBODY += NEW_OFFERTYPE;

			ConfirmPostAlert(SMSCLASS, SMSBODY, 1,
					ctx.getResources().getString(R.string.act_addoffer_alert));

		} catch (Exception ex) {

			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail),
					ctx.getResources().getString(R.string.act_fail));
			ex.printStackTrace();
		}
	}

	/**
	 * Rejects a null, blank or "0" offer id, each with the same alert; the keyboard is hidden
	 * first either way.
	 */
	private boolean isCorrectOfferId(String OID) {

		WebAPIAsync.HideSoftKeyboard((Activity) ctx);

		if (OID == null) {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer),
					ctx.getResources().getString(R.string.act_warning));
			return false;
		} else if (OID.isEmpty() || OID.trim().equals("")) {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer),
					ctx.getResources().getString(R.string.act_warning));
			return false;
		} else if (OID.equals("0")) {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer),
					ctx.getResources().getString(R.string.act_warning));
			return false;
		} else
			return true;
	}
}
