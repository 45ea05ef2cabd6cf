/*
 * Shows the device's phone contacts in a searchable list, filtered by a mode held in the static
 * TYPE, and passes the contact the user picks to a statically registered SelectItemListener.
 * onStart shows a progress dialog and posts TYPE to the Handler. The Handler then dismisses the
 * dialog, runs the matching StartLoadContacts method to fill a static adapter, and wraps a copy of
 * that list in the adapter shown on screen. Typing in the action-bar SearchView narrows that
 * adapter's list in place. A tap either reports the contact at once or opens an ActionSheet to
 * choose among its numbers, and both paths end by finishing the activity.
 */
package com.belsanex.app;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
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

public class SearchActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener{
    /**
     * Set back to true only at the end of StartLoadContactsTelephone; the other loaders leave it
     * as it is.
     */
    public static boolean ISDONE=true;
    /**
     * Chooses the loader in handleMessage: 1 loads all numbers, 2 and 3 load the prefix-filtered
     * offer lists, and any other value loads short numbers that start with "01".
     */
    public static int TYPE;
    public static String[ ] FILTERVALUES;
    public static String TITLE;
    Cursor cursor;
    int counter = 0;
    /**
     * Each static adapter holds the last result of one loader and outlives the activity, so a
     * failed reload leaves the previous result in place.
     */
    private static  MyAppAdapter myAppAdapterALL;
    private static  MyAppAdapter myAppAdapterYEM;
    private static  MyAppAdapter myAppAdapterMTN;
    private static  MyAppAdapter myAppAdapterLLN;

    ProgressDialog progress;
    private Context ctx;
    private ListView listView;
    /**
     * Registered through the static OnSelectedItem method and shared by every instance; while it
     * is null, selection throws inside a try and the activity still finishes.
     */
    private static SelectItemListener sListener;
    private ContactItem item;
    /**
     * After loading, this is the same list object as the on-screen adapter's parkingList, so
     * filtering changes it too and click positions keep matching the visible rows.
     */
    private ArrayList<ContactItem> contactArrayList;
    private MyAppAdapter myAppAdapter;

    /**
     * The dialog is shown before the message is posted; the Handler is bound to the main looper,
     * so the load runs only after onStart and the 500 ms sleep have both returned.
     */
    @Override
    public void onStart() {
        super.onStart();
        StartWatingProgress();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(TYPE);
    }
    /**
     * Because TITLE is static and is only read from the intent while null or empty, a title set on
     * an earlier launch wins over a later launch's "Title" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ctx=this;
        listView = (ListView) findViewById(R.id.listView);
        contactArrayList = new ArrayList<>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes contactArrayList rather than the adapter's own list, which works because
                // the two are one object once the Handler has set the adapter.
                item = contactArrayList.get(position);
                InitActionSheet(item);
            }
        });

        if (TITLE==null||TITLE.equals("")){
            Intent in=getIntent();
            try{
                TITLE=in.getStringExtra("Title");
            }catch (Exception e){}
        }
        setTitle(TITLE);
    }
    /**
     * Splits the comma-separated phone text to count the numbers. With two or more, the choice is
     * deferred to onOtherButtonClick. With a single number, the first array entry becomes the
     * default phone, the listener is called and the activity closes.
     */
    private void InitActionSheet(ContactItem item) {
        String [] printList =item.getContactPhonesText().split(",");
        if(printList.length>1){//more than one number
            showActionSheet(printList);
        }else {
            try {
                // An empty phone array or a null listener throws here; the catch swallows it, so
                // finish still runs.
                item.setDefaultPhone(item.getContactPhones()[0]);
                sListener.OnSelectedItem(item);
            }catch (Exception e){}
        finish();}
    }
    /**
     * The sheet's other buttons are the split phone strings in order, so onOtherButtonClick
     * receives an index into that same order.
     */
    public void showActionSheet(String[] printList) {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(printList)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean b) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Takes the index straight into getContactPhones(), so the button order must match the
        // array order; an out-of-range index throws before the try.
        item.setDefaultPhone(item.getContactPhones()[index]);
        try {
            sListener.OnSelectedItem(item);
        } catch (Exception e) {

        }
        finish();
    }

    //region [ Methods]
    private void StartWatingProgress() {
        // The dialog theme id is parsed as an integer from a string resource, so a non-numeric
        // value throws NumberFormatException. Back presses cannot close the dialog, but its
        // negative button dismisses it.
        progress = new ProgressDialog(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            if (progress !=null) {
                if (!progress.isShowing()) {
                    progress.show();
                }
            }
        }catch (Exception e){}
    }
    /**
     * Builds the same kind of dialog with a different title and shows it at once, with no cancel
     * button and no showing check.
     */
    private void StartWatingProgress1() {
        progress = new ProgressDialog(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_load_contacs));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }
    /**
     * Keeps every row whose raw number is at least 9 characters long and stores it with dashes,
     * parentheses and spaces removed. For example, "(777) 123-456" is 13 characters and becomes
     * "777123456". Every failure is swallowed, so myAppAdapterALL keeps its earlier value.
     */
    public void StartLoadContactsPayment(Context ctx) {
        try {
            contactArrayList = new ArrayList<>();
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    BaseColumns._ID, ContactsContract.CommonDataKinds.Phone._ID};
            String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER ;
            String[] selectionArgs = null;
            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
            ContentResolver contentResolver = ctx.getContentResolver();
            Cursor contactsCursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            // The second moveToFirst call in the if is what decides whether the cursor has any
            // rows; an empty result adds nothing.
            contactsCursor.moveToFirst();
            if (contactsCursor.moveToFirst()) {
                do {
                    String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phone= contactsCursor.getString( contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER ));
                    String pchone = null;
                    boolean done=false;
                    // The length test is made on the raw string, so punctuation counts toward the
                    // 9 characters.
                    if(phone.length()>=9) {
                        pchone=phone.replace("-","").replace("(","").replace(")","").replace(" ","");
                        done=true;
                    }else
                        done=false;
                    if (done)//for payment
                        contactArrayList.add(new ContactItem(name,new String[]{pchone},pchone));
                } while (contactsCursor.moveToNext());
            }
            contactsCursor.close();
            // The new adapter copies contactArrayList into its arraylist, and the Handler then
            // reads that copy.
            myAppAdapterALL = new MyAppAdapter(contactArrayList, ctx);
        } catch (Exception e) {
        }
    }
    /**
     * Same query as the payment loader, but it also needs a prefix. With OPERATORNO 2 the number
     * must start with "77", "0096777" or "+96777"; with any other value it must start with "73",
     * "0096773" or "+96773". The result goes to myAppAdapterYEM or myAppAdapterMTN to match.
     */
    public void StartLoadContactsOffers(Context ctx, int OPERATORNO) {
        try {
            contactArrayList = new ArrayList<>();
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    BaseColumns._ID, ContactsContract.CommonDataKinds.Phone._ID};
            String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER;
            String[] selectionArgs = null;
            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
            ContentResolver contentResolver = ctx.getContentResolver();
            Cursor contactsCursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);

            contactsCursor.moveToFirst();
            if (contactsCursor.moveToFirst()) {
                do {
                    String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phone = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String pchone = null;
                    boolean done = false;
                    if (phone.length() >= 9) {
                        if (OPERATORNO == 2) {
                            // The prefix is tested before punctuation is removed, so "77-1234567"
                            // is accepted, while "(77)1234567" fails because it starts with "(".
                            if (!(phone.startsWith("77") || phone.startsWith("0096777") ||phone.startsWith("+96777"))) {
                                done = false;
                            } else {
                                pchone = phone.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                                done = true;
                            }
                        } else {
                            if (!(phone.startsWith("73") || phone.startsWith("0096773") ||phone.startsWith("+96773"))) {
                                done = false;
                            } else {
                                pchone = phone.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                                done = true;
                            }
                        }
                    } else
                        done = false;
                    if (done)//for offers
                        contactArrayList.add(new ContactItem(name,new String[]{pchone},pchone));
                } while (contactsCursor.moveToNext());
            }
            contactsCursor.close();
            // Only the value 2 selects YEM; 3 and every other value fill MTN.
            if (OPERATORNO == 2) {
                myAppAdapterYEM = new MyAppAdapter(contactArrayList, ctx);
            } else {
                myAppAdapterMTN = new MyAppAdapter(contactArrayList, ctx);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Unlike the other loaders, this one strips punctuation first and then filters. "01-234-567"
     * becomes "01234567", which starts with "01" and is exactly 8 characters long, so it is kept;
     * "012345678" has 9 and is dropped.
     */
    public void StartLoadContactsTelephone(Context ctx) {
        try {
            contactArrayList = new ArrayList<>();
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    BaseColumns._ID, ContactsContract.CommonDataKinds.Phone._ID};
            String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER ;
            String[] selectionArgs = null;
            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
            ContentResolver contentResolver = ctx.getContentResolver();
            Cursor contactsCursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);

            contactsCursor.moveToFirst();
            if (contactsCursor.moveToFirst()) {
                do {
                    String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phone = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String pchone;
                    boolean done = false;
                    pchone= phone.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                    if (pchone.startsWith("01")&& pchone.length() == 8)
                        done = true;
                    if (done)//for Telephone numbers
                        contactArrayList.add(new ContactItem(name,new String[]{pchone},pchone));
                } while (contactsCursor.moveToNext());
            }
            contactsCursor.close();

            // The field is assigned only if the query succeeded; ISDONE is set after the try
            // whether or not it did.
            myAppAdapterLLN = new MyAppAdapter(contactArrayList, ctx);
        } catch (Exception e) {
        }

    //endregion
    ISDONE=true;}
    /**
     * parkingList is the list the rows show and the list filter rewrites, while arraylist is a
     * private snapshot of the full contents that every filter rebuilds from.
     */
    public class MyAppAdapter extends BaseAdapter {

        public List<ContactItem> parkingList;
        public Context context;
        ArrayList<ContactItem> arraylist;

        public class ViewHolder {
            TextView txtName;
            TextView txtPhone;
            String [] phones;
        }

        /**
         * Copies the given list into arraylist, so filtering never loses entries even though it
         * clears the caller's list in place.
         */
        private MyAppAdapter(List<ContactItem> apps, Context context) {
            this.parkingList = apps;
            this.context = context;
            arraylist = new ArrayList<ContactItem>();
            arraylist.addAll(parkingList);}

        @Override
        public int getCount() {
            return parkingList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the ContactItem; callers read contacts from
            // contactArrayList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder in its tag, so the view lookups run
            // only when a row is first inflated.
            if (rowView == null) {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.item_contact, null);
                // configure view holder
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) rowView.findViewById(R.id.txt_name);
                viewHolder.txtPhone = (TextView) rowView.findViewById(R.id.txt_phone);
                rowView.setTag(viewHolder);}
            else viewHolder = (ViewHolder) rowView.getTag();

            // The empty-string concatenation shows a null name as the text "null" instead of
            // throwing.
            viewHolder.txtName.setText("" + parkingList.get(position).getContactName());
            viewHolder.txtPhone.setText(parkingList.get(position).getContactPhonesText());
            viewHolder.phones=parkingList.get(position).getContactPhones();
            return rowView;
        }

        // Filters the list by name or first phone number
        public void filter(String charText) {
            // Lower-cases the query with the default locale, and each name and first phone is
            // lower-cased the same way, so matching ignores case. For example, "ali" matches
            // "Ali".
            charText = charText.toLowerCase(Locale.getDefault());
            // Clears the shared list first; an empty query then restores every entry from the
            // snapshot.
            parkingList.clear();
            if (charText.length() == 0) {
                parkingList.addAll(arraylist);
            } else {
                for (ContactItem wp : arraylist) {
                    if (charText.length() != 0 && wp.getContactName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    }else if (charText.length() != 0 && wp.getContactPhones()[0].toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    }
                }
            }
            // Lets the ListView redraw from the rewritten parkingList.
            notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread that created it, so the contact query and setAdapter all happen on
     * the UI thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                // The dialog is dismissed before loading starts, so it does not stay on screen
                // while the query runs.
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            }catch (Exception e){}
            // msg.what is TYPE from onStart. Each branch loads one list, takes its adapter's
            // snapshot as contactArrayList, and builds a new adapter whose parkingList is that
            // same object.
            if (msg.what ==1) {
                // Runs loading and adapter setup once; when they throw, as on a first load whose
                // query failed, the list stays as it was.
                try {
                    StartLoadContactsPayment(ctx);
                    contactArrayList = myAppAdapterALL.arraylist;
                    myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                    listView.setAdapter(myAppAdapter);
                } catch (Exception e) {
                }
            }else if (msg.what ==2) {
                try {
                    StartLoadContactsOffers(ctx, 2);
                    contactArrayList = myAppAdapterYEM.arraylist;
                    myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                    listView.setAdapter(myAppAdapter);
                } catch (Exception e) {
                }
            }else if (msg.what ==3){
                try {
                    StartLoadContactsOffers(ctx,3);
                    contactArrayList = myAppAdapterMTN.arraylist;
                    myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                    listView.setAdapter(myAppAdapter);
                } catch (Exception e) {
                }
            }else {
                try {
                    StartLoadContactsTelephone(ctx);
                    contactArrayList = myAppAdapterLLN.arraylist;
                    myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                    listView.setAdapter(myAppAdapter);
                } catch (Exception e) {
                }

            }

        }
    };


    /**
     * Adds the search action and ties query changes to filtering the current adapter.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Get the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setDrawingCacheBackgroundColor(ctx.getResources().getColor(R.color.gray1_yem));
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

         //listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Filters on every keystroke; until the Handler has set myAppAdapter, this call throws
            // a NullPointerException.
            @Override
            public boolean onQueryTextChange(String query) {
                // filter the list when text is changed
                myAppAdapter.filter(query.toString().trim());
                listView.invalidate();
                return true;}
        });
        // Returning true from both callbacks lets the search view expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // Return true to expand action view
            }
        }); return true;
    }

    /**
     * Consumes the search item so it is not passed to the superclass; all other items go to the
     * default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so the listener can be registered before the activity starts, and it stays
     * registered for later launches.
     */
    public static void OnSelectedItem(SelectItemListener sListener) {
        SearchActivity.sListener = sListener;
    }
}
