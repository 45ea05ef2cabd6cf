/*
 * Shows a payment confirmation screen whose amount comes from static fields the caller fills
 * before launch: REMAINAMOUNT, OFFERAMOUNT and the loan and offer enabled and checked flags.
 * onCreate seeds the amount from these flags and the stored prepaid loan amount. The checkboxes
 * recompute the amount and typing in the field overrides it, and each change rebuilds the detail
 * text through the field's text watcher. Confirm, Cancel and Back all go through Finish, which
 * closes the screen and then hands the result to the listener registered with the static
 * ConfirmSelected, while isActive is true only between onStart and onStop.
 */
package com.belsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class ConfirmActivity extends Activity {

    /**
     * Static, so it outlives any single screen instance; Finish calls it after the activity has
     * finished, so it must be registered before the user presses a button.
     */
    private  static ConfirmListener cListener;
   public  static boolean isActive;
    /**
     * Rebuilt by the text watcher on every amount change; onCreate reads it only after its first
     * setText has run the watcher, so it is set by then.
     */
    public static String OPERATIONDETAILS;
    public static boolean isLoanEnabled  =  false;
    public static boolean isOfferEnabled =  false;
    public static boolean isLoanChecked  =  false;
    public static boolean isOfferChecked =  false;
    public static double LOANAMOUNT      =  0.0d;
    public static String OPERATIONTOKEN;
    public static double OFFERAMOUNT     =  0.0d;
    public static double REMAINAMOUNT    =  0.0d;
    /**
     * The amount that Finish reports; the checkbox listeners and the text watcher both overwrite
     * it, so whichever ran last wins.
     */
    private double OperationAmount ;
    private CheckBox chkPayLoan;
    private CheckBox chkPayOffer;
    private TextView txtInfo;
    private EditText txtPayAmount;
    private TextView txtTitle;
    Context ctx ;
    /**
     * Stays 122 until onCreate loads the stored value, before it computes the first amount.
     */
    private  double  loanAmt = 122;
    int timeOutSecond =5;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // A null balance makes LogInMonitor.Action run with this context on every resume.
        if(WebAPIAsync.USERBAL==null){
            LogInMonitor.Action(ctx);
        }
        // An intent with EXIT true closes the screen on resume as well as in onCreate.
        if(getIntent().getBooleanExtra("EXIT", false))
        {
            ConfirmActivity.this.finish();
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        isActive = true;
    }//onStart

    @Override
    public void onStop(){
        super.onStop();
        isActive=false;
    }//onStop
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        ctx = ConfirmActivity.this;

        if(getIntent().getBooleanExtra("EXIT", false))
        {
            ConfirmActivity.this.finish();
            // Returns early so no views or listeners are set up for a screen that is already
            // closing.
            return;
        }
        OperationAmount     =   REMAINAMOUNT;
        chkPayOffer         = (CheckBox)  findViewById(R.id.chk_pay_offer);
        chkPayLoan          = (CheckBox) findViewById(R.id.chk_pay_loan);
        txtInfo             = (TextView) findViewById(R.id.lbl_operationinfo);
        txtTitle            = (TextView) findViewById(R.id.lbl_title);
        txtPayAmount        = (EditText) findViewById(R.id.txt_payamount);
        txtPayAmount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        chkPayLoan.setChecked(isLoanChecked);
        chkPayOffer.setChecked(isOfferChecked);

        txtPayAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence!=null&&!charSequence.equals("")&&charSequence.length()!=0){
                    try {
                        OperationAmount = Double.parseDouble(charSequence.toString());
                    } catch (NumberFormatException e) {
                        // partial input such as "." is treated as zero
                        OperationAmount = 0;
                    }
                }else{
                    OperationAmount = 0;
                }

                // Substitutes the amount into the "****" placeholder, adds the SpelNumber.NumToStr
                // result for the same amount on a second line and the continue question on a
                // third.
                OPERATIONDETAILS = ctx.getResources().getString(R.string.act_payment_amt).replace("****", String.valueOf(OperationAmount).toString())+"\n"+
                        SpelNumber.NumToStr(Double.parseDouble(String.valueOf(OperationAmount).toString()))+"\n"
                        +ctx.getResources().getString(R.string.act_ask_containu);
                txtInfo.setText(OPERATIONDETAILS);
            }//onTextChanged

            @Override
            public void afterTextChanged(Editable editable) {

            }//afterTextChanged
        });
        // This setText fires onTextChanged, which fills OPERATIONDETAILS before it is read further
        // down in onCreate.
        txtPayAmount.setText(String.valueOf(OperationAmount));
        txtPayAmount.selectAll();
        chkPayLoan.setEnabled(isLoanEnabled);
        chkPayOffer.setEnabled(isOfferEnabled);
        chkPayLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((CheckBox) view).isChecked()) {
                    // With OFFERAMOUNT 50, loanAmt 122 and REMAINAMOUNT 30: ticking loan while
                    // offer is ticked gives 50+122=172, and unticking it gives 50+30=80; setText
                    // then reruns the watcher.
                    OperationAmount = (chkPayOffer.isChecked()?OFFERAMOUNT:0) + loanAmt;

                }else{
                    OperationAmount = (chkPayOffer.isChecked()?OFFERAMOUNT:0) + REMAINAMOUNT;

                }
                txtPayAmount.setText(String.valueOf(OperationAmount));
            }//onClick
        });
        chkPayOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((CheckBox) view).isChecked()) {
                    // Mirrors the loan listener: REMAINAMOUNT is added only when the clicked box
                    // ends unticked, so with the numbers above, unticking offer while loan is
                    // ticked gives 122+30=152.
                    OperationAmount = OFFERAMOUNT + (chkPayLoan.isChecked()?loanAmt:0);

                }else{
                    OperationAmount = (chkPayLoan.isChecked()?loanAmt:0) + REMAINAMOUNT;
                }
                txtPayAmount.setText(String.valueOf(OperationAmount));
            }//onClick
        });
        // Passes "122" as the default argument; a stored value that is not a number makes
        // parseDouble throw NumberFormatException.
        loanAmt=Double.parseDouble(new DBHelper(ctx).GetServiceMinmums("PrepaidLoanAmount","122"));
        // Computed from the static flags; the offer block below recomputes it from the checkbox
        // states, which were set from the same flags, so its result is the one kept.
        if(isLoanChecked){
            OperationAmount = (isOfferChecked?OFFERAMOUNT:0)+loanAmt;
            txtPayAmount.setText(String.valueOf(OperationAmount));
        }else{
            OperationAmount = (isOfferChecked?OFFERAMOUNT:0)+REMAINAMOUNT;
            txtPayAmount.setText(String.valueOf(OperationAmount));
        }
        if(isOfferChecked){
            OperationAmount = OFFERAMOUNT + (chkPayLoan.isChecked()?loanAmt:0);
            txtPayAmount.setText(String.valueOf(OperationAmount));
        }else{
            OperationAmount = (chkPayLoan.isChecked()?loanAmt:0)+REMAINAMOUNT;
            txtPayAmount.setText(String.valueOf(OperationAmount));
        }
        // The amount can be typed only while some enabled box is unticked: loan enabled and
        // unticked makes it editable, while both boxes ticked or both disabled lock it.
        txtPayAmount.setEnabled(((isOfferEnabled&!isOfferChecked)|(isLoanEnabled&!isLoanChecked)));
        txtTitle.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+WebAPIAsync.USERBAL+")");

        // Replaces both "SSS" and "sss" with timeOutSecond (5); text without these placeholders is
        // shown unchanged.
        String s = OPERATIONDETAILS.replace("SSS",String.valueOf(timeOutSecond)).replace("sss",String.valueOf(timeOutSecond));
        txtInfo.setText(s);
        ((Button)findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPay is true only for a positive amount, so zero, including unparsable input
                // treated as 0, confirms without paying.
                Finish(true,OperationAmount>0);
            }//onClick
        });

        ((Button)findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Finish(false,false);
            }//onClick
        });
    }//onCreate

    @Override
    public void onBackPressed(){
        Finish(false,false);
    }
    /**
     * finish() runs first and the listener call is posted 10 ms later on this thread's Handler,
     * sending the amount as text and OFFERAMOUNT as read at that moment; the try covers only the
     * posting, not the delayed call.
     */
    private void Finish( boolean confirmed,boolean isPay) {
        try {
            finish();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ConfirmActivity.cListener.ConfirmSelected(confirmed, String.valueOf(OperationAmount), isPay, OFFERAMOUNT);
                }//run
            }, 10L);
        } catch (Exception ex) {
        }//catch
    }//Finish
    /**
     * Registers the single shared listener; a later call replaces the earlier one.
     */
    public static void ConfirmSelected(ConfirmListener cObj){
        ConfirmActivity.cListener = cObj;
    }//ConfirmSelected

    /**
     * Asks before cancelling: Yes closes the screen through Finish(false, false), and No only
     * dismisses the dialog.
     */
    private void cancelAlert(){
        // The dialog theme id is stored as a string resource and parsed to int, so it must hold a
        // decimal number.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.Warning));
        builder.setMessage(ctx.getResources().getString(R.string.act_confirm_cancel_msg));
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Finish(false,false);
            }//onClick
        });
        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }//onClick
        });
        builder.create();
        // Not cancelable, so Back or an outside touch cannot dismiss it; only Yes or No closes it.
        builder.setCancelable(false);
        builder.show();
    }//cancelAlert
}//ConfirmActivity
