/*
 * Lists phone-contact numbers for the user to pick one, filtered by the category in the static
 * TYPE, and hands the chosen contact to the static listener set through OnSelectedItem. onStart
 * shows a wait dialog, then posts TYPE to the handler. The handler dismisses the dialog, runs one
 * loader to read the contacts provider into a static adapter, and shows a new adapter over that
 * adapter's snapshot list. Typing in the search box narrows that list in place. A tap either
 * passes on the single number at once or opens an action sheet to choose among several, then the
 * activity finishes. TITLE, TYPE and the listener are static, so they persist across instances,
 * and an unset TYPE is 0, which takes the 8-character loader.
 */
package com.belsanex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchMTNActivity extends AppCompatActivity implements
		ActionSheet.ActionSheetListener {
	/**
	 * The list a row tap reads by position; after a load it is the same object the shown adapter
	 * filters, so positions in the filtered view index it directly.
	 */
	private ArrayList<ContactItem> contactArrayList;
	private MyAppAdapter myAppAdapter;
	private ListView listView;
	private Context ctx;
	Cursor cursor;
	/**
	 * One adapter per category, rebuilt by each successful load; the handler takes only its
	 * arraylist snapshot and wraps it in a fresh adapter.
	 */
	private static MyAppAdapter myAppAdapterALL, myAppAdapterYEM,
			myAppAdapterMTN, myAppAdapterLLN;
	/**
	 * Static receiver of the chosen contact; when unset, the call throws into an empty catch and
	 * the activity still finishes.
	 */
	private static SelectMTNItemListener sListener;
	private ContactItem item;
	public static String[] FILTERVALUES;
	public static String TITLE;
	/**
	 * Picks the loader in the handler: 1, 2, 3, or any other value for the 8-character list.
	 */
	public static int TYPE;
	public static boolean ISDONE = true;
	ProgressDialog progress;
	int counter = 0;

	@Override
	public void onStart() {
		super.onStart();
		// The dialog exists before the message is posted, so the handler finds it in progress and
		// dismisses it before loading.
		StartWatingProgress();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The message is queued, so the load runs on the main thread after onStart returns.
		handler.sendEmptyMessage(TYPE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ctx = this;
		listView = (ListView) findViewById(R.id.listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// contactArrayList is shrunk in place by the search filter, so a tap on a filtered
				// row picks the matching contact.
				item = contactArrayList.get(position);
				InitActionSheet(item);
			}
		});

		contactArrayList = new ArrayList<ContactItem>();
		// TITLE is static, so a title from an earlier instance is kept and the "Title" extra is
		// read only when none is set.
		if (TITLE == null || TITLE.equals("")) {
			Intent intent = getIntent();
			try {
				TITLE = intent.getStringExtra("Title");
			} catch (Exception e) {
			}
		}

		this.setTitle(SearchMTNActivity.TITLE);

	}

	/**
	 * Each branch runs its loader and the adapter swap once. The loaders catch their own
	 * exceptions, so a failed first load leaves the static adapter null, the swap throws, and the
	 * branch stops with the list as it was. msg.what 1, 2 and 3 pick a loader, and any other
	 * value falls to the 8-character loader.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (progress != null) {
					if (progress.isShowing()) {
						progress.dismiss();
					}
				}
			} catch (Exception ex) {
			}

			// Each branch loads the matching contact list; a failed load leaves the list as it was
			if (msg.what == 1) {
				try {
					StartLoadContactsPayment(ctx);
					contactArrayList = myAppAdapterALL.arraylist;
					myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
					listView.setAdapter(myAppAdapter);
				} catch (Exception ex) {
				}
			} else if (msg.what == 2) {
				try {
					StartLoadContactsOffers(ctx, 2);
					contactArrayList = myAppAdapterYEM.arraylist;
					myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
					listView.setAdapter(myAppAdapter);
				} catch (Exception ex) {
				}
			} else if (msg.what == 3) {
				try {
					StartLoadContactsOffers(ctx, 3);
					contactArrayList = myAppAdapterMTN.arraylist;
					myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
					listView.setAdapter(myAppAdapter);
				} catch (Exception ex) {
				}
			} else {
				try {
					StartLoadContactsTelephone(ctx);
					contactArrayList = myAppAdapterLLN.arraylist;
					myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
					listView.setAdapter(myAppAdapter);
				} catch (Exception ex) {
				}
			}
		}
	};

	private void InitActionSheet(ContactItem item) {
		// Splitting the phones text on commas counts the numbers: more than one opens the picker,
		// otherwise the first entry of getContactPhones becomes the default and is passed on at
		// once.
		String[] phoneArray = item.getContactPhonesText().split(",");
		if (phoneArray.length > 1) {
			showActionSheet(phoneArray);
		} else {
			try {
				item.setDefaultPhone(item.getContactPhones()[0]);
				sListener.OnSelectedItem(item);
			} catch (Exception ex) {
			}
			// Runs even if the listener call failed.
			finish();
		}
	}

	public void showActionSheet(String[] phoneArray) {
		// Buttons follow phoneArray order; cancelling closes the sheet with no choice, since
		// onDismiss does nothing.
		ActionSheet
				.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle(
						ctx.getResources().getString(R.string.lyt_cancel))
				.setOtherButtonTitles(phoneArray).setCancelableOnTouchOutside(
						true).setListener(this).show();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
		// index is the button's position in phoneArray but is used on getContactPhones, so both
		// must list the numbers in the same order.
		item.setDefaultPhone(item.getContactPhones()[index]);
		try {
			sListener.OnSelectedItem(item);
		} catch (Exception ex) {
		}
		finish();
	}

	private void StartWatingProgress() {
		// The theme id is parsed from a string resource; a non-numeric value throws
		// NumberFormatException out of onStart.
		progress = new ProgressDialog(ctx,
				Integer.parseInt(ctx.getResources().getString(
						R.string.act_dialog_style)));
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources()
				.getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		// The negative button only dismisses the dialog; the queued load still runs.
		progress.setButton(DialogInterface.BUTTON_NEGATIVE,
				ctx.getResources().getString(R.string.lyt_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		try {
			if (progress != null) {
				if (!progress.isShowing()) {
					progress.show();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Same dialog with another title, no cancel button and no check before show.
	 */
	private void StartWatingProgress1() {
		progress = new ProgressDialog(ctx,
				Integer.parseInt(ctx.getResources().getString(
						R.string.act_dialog_style)));
		progress.setTitle(ctx.getResources()
				.getString(R.string.act_load_contacs));
		progress.setMessage(ctx.getResources()
				.getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.show();
	}

	public void StartLoadContactsPayment(Context ctx) {
		try {
			// Keeps each phone row whose raw number has 9 or more characters. Separators are
			// stripped after the length test, so "12-345 6789" (11 characters) passes and is
			// stored as "123456789". The provider returns one row per number, so a contact with
			// several numbers appears once per number.
			contactArrayList = new ArrayList<ContactItem>();

			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String sortOrder = "display_name ASC";
			String[] fields = new String[] {
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts._ID };
			// The selection is just the HAS_PHONE_NUMBER column, so only rows where it is non-zero
			// come back, sorted by display name.
			Cursor people = ctx.getContentResolver().query(uri, fields,
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
					null, sortOrder);

			people.moveToFirst();
			if (people.moveToFirst()) {
				do {
					String contactName = people
							.getString(people
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					String contactNumber = people
							.getString(people
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					String[] phones = null;
					boolean isOK = false;
					if (contactNumber.length() >= 9) {
						phones = new String[1];
						phones[0] = contactNumber.replace("-", "")
								.replace("(", "").replace(")", "")
								.replace(" ", "");
						isOK = true;
					}
					if (isOK) {
						contactArrayList
								.add(new ContactItem(contactName, phones,
										phones[0]));
					}
				} while (people.moveToNext());
			}
			people.close();
			// On any exception this line is skipped and myAppAdapterALL keeps its previous value.
			myAppAdapterALL = new MyAppAdapter(contactArrayList, ctx);
		} catch (Exception ex) {
		}
	}

	public void StartLoadContactsOffers(Context ctx, int provider) {
		try {
			// Same query and 9-character test, but the raw number must also start with one of the
			// provider's prefixes. Provider 2 takes the 77 forms; any other value takes the 73 or
			// 71 forms. Prefixes are tested before separators are removed, so "(77) 1234567" is
			// dropped.
			contactArrayList = new ArrayList<ContactItem>();
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String sortOrder = "display_name ASC";
			String[] fields = new String[] {
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts._ID };
			Cursor people = ctx.getContentResolver().query(uri, fields,
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
					null, sortOrder);

			people.moveToFirst();
			if (people.moveToFirst()) {
				do {
					String contactName = people
							.getString(people
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					String contactNumber = people
							.getString(people
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					String[] phones = null;
					boolean isOK = false;
					if (contactNumber.length() >= 9) {
						if (provider == 2) {
							if (contactNumber.startsWith("77")
									|| contactNumber.startsWith("0096777")
									|| contactNumber.startsWith("+96777")) {
								phones = new String[1];
								phones[0] = contactNumber.replace("-", "")
										.replace("(", "").replace(")", "")
										.replace(" ", "");
								isOK = true;
							}
						} else {
							if (contactNumber.startsWith("73")
									|| contactNumber.startsWith("0096773")
									|| contactNumber.startsWith("+96773")) {
								phones = new String[1];
								phones[0] = contactNumber.replace("-", "")
										.replace("(", "").replace(")", "")
										.replace(" ", "");
								isOK = true;
							} else if (contactNumber.startsWith("71")
									|| contactNumber.startsWith("0096771")
									|| contactNumber.startsWith("+96771")) {
								phones = new String[1];
								phones[0] = contactNumber.replace("-", "")
										.replace("(", "").replace(")", "")
										.replace(" ", "");
								isOK = true;
							}
						}
					}
					if (isOK) {
						contactArrayList
								.add(new ContactItem(contactName, phones,
										phones[0]));
					}
				} while (people.moveToNext());
			}
			people.close();
			// Provider 2 fills myAppAdapterYEM and any other value fills myAppAdapterMTN, matching
			// the handler's msg.what 2 and 3.
			if (provider == 2) {
				myAppAdapterYEM = new MyAppAdapter(contactArrayList, ctx);
			} else {
				myAppAdapterMTN = new MyAppAdapter(contactArrayList, ctx);
			}
		} catch (Exception ex) {
		}
	}

	public void StartLoadContactsTelephone(Context ctx) {
		try {
			contactArrayList = new ArrayList<ContactItem>();

			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String sortOrder = "display_name ASC";
			String[] fields = new String[] {
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts._ID };
			Cursor people = ctx.getContentResolver().query(uri, fields,
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
					null, sortOrder);

			people.moveToFirst();
			if (people.moveToFirst()) {
				do {
					String contactName = people
							.getString(people
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					String contactNumber = people
							.getString(people
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					String[] phones = null;
					boolean isOK = false;
					// The length test uses the raw text, so stripping can leave fewer than 8
					// characters: "123-4567" becomes "1234567".
					if (contactNumber.length() == 8) {
						phones = new String[1];
						phones[0] = contactNumber.replace("-", "")
								.replace("(", "").replace(")", "")
								.replace(" ", "");
						isOK = true;
					}
					if (isOK) {
						contactArrayList
								.add(new ContactItem(contactName, phones,
										phones[0]));
					}

				} while (people.moveToNext());
			}
			people.close();
			myAppAdapterLLN = new MyAppAdapter(contactArrayList, ctx);
		} catch (Exception ex) {
		}
		// Outside the try, so ISDONE becomes true even after a failed load.
		ISDONE = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem mi = menu.findItem(R.id.action_search);
		final SearchView searchViewAction = (SearchView) MenuItemCompat
				.getActionView(mi);
		searchViewAction.setDrawingCacheBackgroundColor(ctx.getResources()
				.getColor(R.color.gray1_yem));
		searchViewAction
				.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
					}
				});
		searchViewAction.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String nextText) {
				// Returning false leaves submit to SearchView's default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String nextText) {
				// Each change filters the shown adapter in place with the trimmed text; an empty
				// query restores its full snapshot.
				myAppAdapter.filter(nextText.toString().trim());
				listView.invalidate();
				return true;
			}
		});
		// Both callbacks return true so the search view may expand and collapse.
		MenuItemCompat.setOnActionExpandListener(mi,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						return true;
					}
				});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The search item is consumed here; its action view does the work.
		if (id == R.id.action_search) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public static void OnSelectedItem(SelectMTNItemListener listener) {
		sListener = listener;
	}

	/**
	 * Shows parkingList, which is the caller's own list and not a copy, and keeps arraylist as a
	 * snapshot taken at construction. filter rebuilds parkingList from that snapshot, so the
	 * caller's list changes with each query.
	 */
	public class MyAppAdapter extends BaseAdapter {

		public List<ContactItem> parkingList;

		public Context context;

		ArrayList<ContactItem> arraylist;

		private MyAppAdapter(List<ContactItem> apps, Context context) {

			this.parkingList = apps;
			this.context = context;
			arraylist = new ArrayList<ContactItem>();
			arraylist.addAll(parkingList);
		}

		@Override
		public int getCount() {

			return parkingList.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position, not the contact; callers read contacts from the list
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			ViewHolder viewHolder = null;

			// Rows are inflated once and reused through convertView, with the ViewHolder in the
			// tag sparing repeat findViewById calls.
			if (rowView == null) {

				LayoutInflater inflater = getLayoutInflater();

				rowView = inflater.inflate(R.layout.item_contact, null);

				viewHolder = new ViewHolder();

				viewHolder.txtName = (TextView) rowView
						.findViewById(R.id.txt_name);
				viewHolder.txtPhone = (TextView) rowView
						.findViewById(R.id.txt_phone);

				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			viewHolder.txtName.setText("" + parkingList.get(position)
					.getContactName());
			viewHolder.txtPhone.setText(parkingList.get(position)
					.getContactPhonesText());

			viewHolder.phones = parkingList.get(position).getContactPhones();

			return rowView;
		}

		public void filter(String charText) {
			// Lowercases with the default locale and keeps contacts whose name or first phone
			// contains the query. The else-if stops a contact that matches both from being added
			// twice. Example: "AN" becomes "an" and keeps "Dana" by name; "345" keeps a contact
			// whose phone is "123456789".
			charText = charText.toLowerCase(Locale.getDefault());
			parkingList.clear();
			if (charText.length() == 0) {
				parkingList.addAll(arraylist);
			} else {
				for (ContactItem wp : arraylist) {
					if (charText.length() != 0
							&& wp.getContactName()
									.toLowerCase(Locale.getDefault())
									.contains(charText)) {
						parkingList.add(wp);
					} else if (charText.length() != 0
							&& wp.getContactPhones()[0]
									.toLowerCase(Locale.getDefault())
									.contains(charText)) {
						parkingList.add(wp);
					}
				}
			}
			notifyDataSetChanged();
		}

		public class ViewHolder {
			String[] phones;
			TextView txtName;

			TextView txtPhone;
		}
	}
}
