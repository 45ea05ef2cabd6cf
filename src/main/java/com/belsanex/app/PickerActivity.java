/*
 * Shows a filter screen with a date picker, a service-number field, three status radio buttons and
 * a transaction spinner filled from DBHelper.GetTrans. Its result goes to a single static
 * Pickeristener registered through DateSelected(listener). The set-date button and the back key
 * both report through DateSelected, with isOk true or false, while the cancel button calls
 * DidCancel. The listener must be registered before any of these actions, since it is called
 * without a null check. isActive is true between onStart and onStop.
 */
package com.belsanex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.valvino.lib.WebAPIAsync;

public class PickerActivity extends Activity
{
    public static boolean isActive = false;
    private static Pickeristener PickListener = null;
    private Context ctx;
    private DatePicker datePicker;
    private EditText txtServNo;
    private RadioButton rdoSuccess, rdoFaild, rdoHold;
    private Spinner spinner;
    private String[] aryList;
    private int timeOutSecond = 5;
    private int selectedIndex = 0;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume()
    {
        super.onResume();
        // A null WebAPIAsync.USERBAL hands control to LogInMonitor.Action before the EXIT flag is
        // checked.
        if (WebAPIAsync.USERBAL == null)
            LogInMonitor.Action(ctx);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false))
            finish();
    }

    // A reused instance reads the intent that brought it back.
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    public void onStart()
    {
        super.onStart();
        isActive = true;
    }

    public void onStop()
    {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        ctx = PickerActivity.this;
        WebAPIAsync.loadLocale(ctx);

        Intent intent = getIntent();
        // Returning here skips view setup, so no listeners are attached to an instance that is
        // closing.
        if (intent.getBooleanExtra("EXIT", false))
        {
            finish();
            return;
        }

        datePicker = (DatePicker) findViewById(R.id.picker_date);
        txtServNo = (EditText) findViewById(R.id.txt_servno);
        rdoSuccess = (RadioButton) findViewById(R.id.rdo_success);
        rdoFaild = (RadioButton) findViewById(R.id.rdo_failed);
        rdoHold = (RadioButton) findViewById(R.id.rdo_holde);
        // All three start unchecked, which Finish treats as no status filter.
        rdoFaild.setChecked(false);
        rdoSuccess.setChecked(false);
        rdoHold.setChecked(false);

        ((Button) findViewById(R.id.btn_setdate)).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                Finish(true, getCurrentDate());
            }
        });

        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                PickListener.DidCancel();
                finish();
            }
        });

        spinner = (Spinner) findViewById(R.id.spnr_transaction);
        aryList = new DBHelper(ctx).GetTrans();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, aryList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                try
                {
                    String obj = spinner.getSelectedItem().toString();
                    // Items are taken as number-label. The part before the first hyphen is the
                    // transaction index, so 4-Deposit gives 4, and an item that cannot be parsed
                    // resets it to 0.
                    String[] aryLabel = obj.split("-");
                    selectedIndex = Integer.parseInt(aryLabel[0]);
                }
                catch (Exception ex)
                {
                    selectedIndex = 0;
                }
            }

            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });
    }

    public String getCurrentDate()
    {
        String sep = ctx.getResources().getString(R.string.smstext_parser);
        String myDate = "";
        // The picker's month is zero-based, so one is added and index 2 becomes 3; the fields are
        // joined by the smstext_parser separator in year, month, day order.
        myDate += datePicker.getYear() + sep;
        myDate += (datePicker.getMonth() + 1) + sep;
        myDate += datePicker.getDayOfMonth();

        return myDate;
    }

    @Override
    public void onBackPressed()
    {
        // Back reports isOk false with an empty date, yet still passes the entered service number,
        // transaction and status.
        Finish(false, "");
    }

    private void Finish(boolean isOk, String result)
    {
        // success sends no status filter
        String status = rdoSuccess.isChecked() ? "" : (rdoFaild.isChecked() ? "2" : (rdoHold.isChecked() ? "3" : ""));
        // Transaction 0, from no pick or a label that cannot be parsed, is sent as an empty
        // string, the same as no filter.
        String trans = selectedIndex > 0 ? String.valueOf(selectedIndex) : "";
        PickListener.DateSelected(isOk, result, txtServNo.getText().toString(), trans, status);
        finish();
    }

    /**
     * Replaces any earlier listener; the field is static and outlives the activity, so the most
     * recent registration is the one called.
     */
    public static void DateSelected(Pickeristener listener)
    {
        PickListener = listener;
    }
}
