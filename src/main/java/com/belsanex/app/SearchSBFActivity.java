/*
 * Shows the device's phone contacts in a searchable list and passes the chosen number to a
 * statically registered listener. A caller sets the static TYPE, and optionally TITLE, and
 * registers a listener through OnSelectedItem before launching. onStart shows a progress dialog
 * and posts TYPE to the handler, which dismisses the dialog, runs the loader TYPE selects and
 * binds a fresh adapter over the loaded list. A successful loader keeps its result in a static
 * adapter, so lists carry over to later instances. Tapping a row either returns its single number
 * at once or opens an action sheet of its numbers, and the activity finishes after a choice.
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

public class SearchSBFActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {
    /**
     * Set back to true at the end of StartLoadContactsTelephone; nothing in this class sets it to
     * false.
     */
    public static boolean ISDONE = true;
    /**
     * Chooses the loader in the handler: 1 for StartLoadContactsPayment, 2 and 3 for
     * StartLoadContactsOffers, and any other value, including the default 0, for
     * StartLoadContactsTelephone.
     */
    public static int TYPE;
    /**
     * Static, so once set it carries into later launches; onCreate reads the "Title" intent extra
     * only while it is null or empty.
     */
    public static String TITLE;
    public static String[] FILTERVALUES;
    private Context ctx;
    Cursor cursor;
    ProgressDialog progress;
    int counter = 0;
    /**
     * The list the rows show and the click listener indexes; after a load it is the same object as
     * the bound adapter's parkingList, so filtering it keeps positions in step with the screen.
     */
    private ArrayList<ContactItem> contactArrayList;
    private ListView listView;
    private MyAppAdapter myAppAdapter;
    /**
     * The contact tapped last; onOtherButtonClick reads it when a number is picked from the action
     * sheet, so a tap must come before that callback.
     */
    private ContactItem item;
    /**
     * Static, so one listener registered through OnSelectedItem serves every instance; when it is
     * null the call throws inside a try and the activity still finishes.
     */
    private static SelectSBFItemListener sListener;

    /**
     * One adapter per load type, kept across instances; the handler reads each one's unfiltered
     * arraylist, not its parkingList, which filter may have shortened.
     */
    private static MyAppAdapter myAppAdapterALL;
    private static MyAppAdapter myAppAdapterYEM;
    private static MyAppAdapter myAppAdapterMTN;
    private static MyAppAdapter myAppAdapterLLN;

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is shown before the message is posted so the handler has a dialog to dismiss.
        StartWatingProgress();

        try {
            // Blocks the calling thread for 500 ms; the load itself runs later in handleMessage,
            // after onStart returns, on the same thread.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // TYPE travels as msg.what, so the branch is fixed by the value TYPE holds at this moment.
        handler.sendEmptyMessage(TYPE);

    }

    // Closes the progress dialog and loads the contacts for the requested type, once
    @SuppressWarnings("deprecation")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // WAITING PROGRESS CLOSE
                if (progress != null && progress.isShowing())
                    progress.dismiss();
            } catch (Exception ex) {
            }

            // Each branch reloads its list and then binds a new adapter over that adapter's
            // arraylist. When the load or the binding throws, as on a first load whose query
            // failed, the list stays as it was.
            if (msg.what == 1) {
                try {
                    StartLoadContactsPayment(ctx);
                    // Wrapping the unfiltered copy in a new adapter makes contactArrayList both
                    // the shown list and the list the click listener indexes.
                    contactArrayList = myAppAdapterALL.arraylist;
                    myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                    listView.setAdapter(myAppAdapter);
                } catch (Exception ex) {
                }
                return;
            } else if (msg.what == 2) {
                try {
                    StartLoadContactsOffers(ctx, 2);
                    contactArrayList = myAppAdapterYEM.arraylist;
                    myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                    listView.setAdapter(myAppAdapter);
                } catch (Exception ex) {
                }
                return;
            } else if (msg.what == 3) {

                try {
                    StartLoadContactsOffers(ctx, 3);

                    contactArrayList = myAppAdapterMTN.arraylist;
                    myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                    listView.setAdapter(myAppAdapter);
                } catch (Exception ex) {
                }
                return;

            }

            // Reached for any msg.what other than 1, 2 or 3; TYPE 0 or 4, for example, load the
            // eight-character numbers.
            try {
                StartLoadContactsTelephone(ctx);

                contactArrayList = myAppAdapterLLN.arraylist;
                myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                listView.setAdapter(myAppAdapter);
            } catch (Exception ex) {
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The dialog, the loaders and the menu code all run after onCreate and take their context
        // from ctx.
        ctx = this;


        listView = (ListView) findViewById(R.id.listView);
        // Array list for contacts
        contactArrayList = new ArrayList<ContactItem>();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(
        ) {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView,
                                    int position, long id) {
                // position indexes contactArrayList, which filter keeps equal to the rows on
                // screen.
                item = contactArrayList.get(position);
                InitActionSheet(item);
            }
        });

        if (TITLE == null || TITLE.equals("")) {
            final Intent intent = this.getIntent();
            try {
                // getStringExtra returns null when the extra is absent, so the title can stay
                // null.
                TITLE = intent.getStringExtra("Title");
            } catch (Exception ex) {
            }
        }
        this.setTitle(TITLE);
    }

    private void InitActionSheet(ContactItem item) {
        // The phone text is split on commas; two or more parts open the action sheet with one
        // button per part.
        String[] values = item.getContactPhonesText().split(",");
        if (values.length > 1) {
            showActionSheet(values);
        } else {
            try {
                // With a single number the first phone is taken without asking; a failure in the
                // listener is swallowed and the activity closes anyway.
                item.setDefaultPhone(item.getContactPhones()[0]);
                sListener.OnSelectedItem(item);
            } catch (Exception ex) {
            }
            finish();
        }
    }

    public void showActionSheet(String[] values) {
        // The activity is its own listener, so a pressed button arrives in onOtherButtonClick and
        // a dismissal in the empty onDismiss.
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel)).setOtherButtonTitles(values).setCancelableOnTouchOutside(true)
                .setListener(this).show();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {

        // index is the position of the pressed button among the values given to showActionSheet
        // and selects from the phones of the item tapped last.
        item.setDefaultPhone(item.getContactPhones()[index]);
        try {
            sListener.OnSelectedItem(item);

        } catch (Exception ex) {
        }
        // finish runs whether or not the listener call succeeded.
        finish();
    }

    private void StartWatingProgress() {
        // The dialog theme comes from a string resource parsed as an integer; a non-numeric value
        // makes parseInt throw before the dialog exists.
        progress = new ProgressDialog(ctx,
                Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));

        // Back presses and outside taps can't close it; only the cancel button or the handler's
        // dismiss can.
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            if (progress != null && !progress.isShowing())
                progress.show();
        } catch (Exception ex) {
        }
    }

    /**
     * A variant with the contact-loading title and no cancel button, shown without the isShowing
     * check used above.
     */
    private void StartWatingProgress1() {
        progress = new ProgressDialog(ctx,
                Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_load_contacs));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));

        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Adds one item per phone row whose number has at least nine characters, so a contact appears
     * once for each such number.
     */
    public void StartLoadContactsPayment(Context pContext) {
        try {
            contactArrayList = new ArrayList<ContactItem>();
            Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // The column name alone serves as the WHERE clause, so only rows whose
            // HAS_PHONE_NUMBER is non-zero come back, sorted by display name.
            String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    + " ASC";
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone._ID};
            Cursor cursor = pContext.getContentResolver().query(uriPhone, projection,
                    selection, null, sortOrder);
            cursor.moveToFirst();
            String contactName;
            String phoneNumber;
            // A cursor with no rows skips the loop and leaves an empty list.
            if (cursor.moveToFirst()) {
                do {
                    boolean isOK = false;
                    contactName = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String[] phones = new String[1];
                    // Length is measured before separators are stripped, so "(12) 345-6", ten
                    // characters, passes but is stored as the six digits "123456".
                    if (phoneNumber.length() >= 9) {
                        phones[0] = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                        isOK = true;
                    }
                    if (isOK) {
                        // Each item holds exactly one number, which is also its default phone.
                        contactArrayList.add(new ContactItem(contactName, phones, phones[0]));
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            // Reached only after the loop completes; an exception, such as a null cursor from a
            // failed query, leaves the previous static adapter in place.
            myAppAdapterALL = new MyAppAdapter(contactArrayList, pContext);
        } catch (Exception ex) {
            // Nothing

        }
    }

    /**
     * Adds a number for types 2 and 3, when it has at least 9 characters and starts with one of
     * the three listed prefixes. The result goes to myAppAdapterYEM for type 2 and to
     * myAppAdapterMTN otherwise.
     */
    public void StartLoadContactsOffers(Context pContext, final int type) {
        try {
            contactArrayList = new ArrayList<ContactItem>();
            Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    + " ASC";
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone._ID};
            Cursor cursor = pContext.getContentResolver().query(uriPhone, projection,
                    selection, null, sortOrder);
            cursor.moveToFirst();
            String contactName;
            String phoneNumber;
            if (cursor.moveToFirst()) {
                do {
                    boolean isOK = false;
                    contactName = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String[] phones = new String[1];
                    // Prefixes are tested on the raw string, so "+967 71..." with a space after
                    // the country code is dropped even though stripping would give "+96771..."; a
                    // type other than 2 or 3 matches nothing and stores an empty list in
                    // myAppAdapterMTN.
                    if (phoneNumber.length() >= 9 && (type == 2 || type == 3) && (phoneNumber.startsWith("71") || phoneNumber.startsWith("0096771") || phoneNumber.startsWith("+96771"))) {
                        phones[0] = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                        isOK = true;
                    }
                    if (isOK) {
                        contactArrayList.add(new ContactItem(contactName, phones, phones[0]));
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
            if (type == 2)
                myAppAdapterYEM = new MyAppAdapter(contactArrayList, pContext);
            else
                myAppAdapterMTN = new MyAppAdapter(contactArrayList, pContext);

        } catch (Exception ex) {
            // Nothing

        }
    }

    public void StartLoadContactsTelephone(Context pContext) {
        try {
            contactArrayList = new ArrayList<ContactItem>();
            Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    + " ASC";
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone._ID};
            Cursor cursor = pContext.getContentResolver().query(uriPhone, projection,
                    selection, null, sortOrder);
            cursor.moveToFirst();
            String contactName;
            String phoneNumber;
            if (cursor.moveToFirst()) {
                do {
                    boolean isOK = false;
                    contactName = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String[] phones = new String[1];
                    // Only numbers of exactly eight characters before stripping are kept, so
                    // "01234567" passes and "01-234567" does not.
                    if (phoneNumber.length() == 8) {
                        phones[0] = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                        isOK = true;
                    }
                    if (isOK) {
                        contactArrayList.add(new ContactItem(contactName, phones, phones[0]));
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            myAppAdapterLLN = new MyAppAdapter(contactArrayList, pContext);
        } catch (Exception ex) {
            // Nothing

        }
        // Sits after the catch, so it runs even when loading failed.
        ISDONE = true;
    }

    // Custom adapter
    public class MyAppAdapter extends BaseAdapter {

        public class ViewHolder {
            TextView txtName;

            String[] phones;

            TextView txtPhone;

        }

        public Context context;

        public List<ContactItem> parkingList;

        /**
         * parkingList keeps the caller's list itself while arraylist is a separate copy; filter
         * rewrites parkingList, so the caller's list changes with it.
         */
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
            // Returns the position, not the contact; contacts are read from the list directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered; the holder stored as its
            // tag saves the view lookups on reuse.
            if (rowView == null) {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.item_contact,
                        null);
                viewHolder = new ViewHolder();

                viewHolder.txtName = (TextView) rowView
                        .findViewById(R.id.txt_name);

                viewHolder.txtPhone = (TextView) rowView
                        .findViewById(R.id.txt_phone);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // Concatenating with "" shows "null" for a missing name.
            viewHolder.txtName.setText("" + parkingList.get(position).getContactName());

            viewHolder.txtPhone.setText(parkingList.get(position).getContactPhonesText());

            viewHolder.phones = parkingList.get(position).getContactPhones();
            return rowView;
        }

        // Unfiltered copy of the items, used by filter()
        ArrayList<ContactItem> arraylist;

        public void filter(String charText) {
            // The query and every compared value are lower-cased with the device locale, so
            // matching ignores case.
            charText = charText.toLowerCase(Locale.getDefault());
            parkingList.clear();
            if (charText.length() == 0) {
                parkingList.addAll(arraylist);
            } else {
                for (ContactItem wp : arraylist) {
                    // The else-if adds a contact at most once, for a name match or, failing that,
                    // a match in its first phone, keeping the order of arraylist; the query "77"
                    // matches a contact whose number is 777123456.
                    if (charText.length() != 0
                            && wp.getContactName().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        parkingList.add(wp);
                    } else if (charText.length() != 0
                            && wp.getContactPhones()[0].toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        parkingList.add(wp);
                    }
                }
            }
            // The list redraws from the rewritten parkingList.
            notifyDataSetChanged();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(searchMenuItem);
        searchView.setDrawingCacheBackgroundColor(ctx
                .getResources().getColor(R.color.gray1_yem));
        searchView
                .setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                });

        // Filtering runs on every text change against the adapter bound last; returning false on
        // submit leaves submission to the default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Trimming makes a query of only spaces restore the full list.
                String text = newText.toString().trim();
                myAppAdapter.filter(text);
                listView.invalidate();
                return true;
            }
        });

        // Both callbacks return true, which lets the search item expand and collapse.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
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

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Must be called before a contact is chosen; the listener stays registered for later instances
     * until it is replaced.
     */
    public static void OnSelectedItem(SelectSBFItemListener listener) {
        sListener = listener;

    }
}
