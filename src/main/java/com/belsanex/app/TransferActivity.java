/*
 * Collects an amount and a note, closes, and passes the outcome to a listener held in a static
 * field, which a caller sets through DoTransfer before the screen finishes. OK, Cancel and Back
 * all end in Finish. An EXIT extra in the launch intent closes the screen instead.
 */
package com.belsanex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class TransferActivity extends Activity
{
	Context ctx;
	private EditText txtAmount;
	private EditText txtNote;
	TextView txtAmountText;
	/**
	 * Static, so it reflects whichever instance last started or stopped.
	 */
	public static boolean isActive = false;
	
	private static TransferListener tListener;

	protected void onResume() {
		super.onResume();
		boolean exit = getIntent().getBooleanExtra("EXIT", false);
	   	if(exit){
	   		finish();
	   	}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		isActive = true;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		isActive = false;
	}
	 
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer);

		ctx = this;
		
		WebAPIAsync.loadLocale(ctx);
		
		// With EXIT set, no views are looked up and no listeners are attached.
		boolean exit = getIntent().getBooleanExtra("EXIT", false);
	   	if(exit){
	   		finish();
	   	}
	   	else
	   	{
			txtNote = (EditText)findViewById(R.id.txt_notes);
			txtAmount = (EditText)findViewById(R.id.txt_amount);
			txtAmountText = (TextView)findViewById(R.id.lbl_amounttext);
			
			Button btnOk = (Button)findViewById(R.id.btn_dotransfer);
			btnOk.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					// Disabled first so a second tap cannot post a second result.
					btnOk.setEnabled(false);
					Finish(true, txtAmount.getText().toString(), txtNote.getText().toString());
				}
			});

			Button btnCancel = (Button)findViewById(R.id.btn_docancel);
			btnCancel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					// Cancel reports amount "0", while Back reports an empty amount, so the two
					// are told apart only by the amount text.
					Finish(false, "0", "");
				}
			});

			txtAmount.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				// Empty text shows lyt_amount_dec; any other text is parsed as a double and the
				// NumToStr result is shown, e.g. typing 250 shows NumToStr(250.0).
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					if(s==null || s.equals("") || s.length()==0)
						txtAmountText.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
					else 
						txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
				}
			});
	   	}
	}
    
    @Override
    public void onBackPressed()
    {
    	Finish(false, "", "");
    }
    
	/**
	 * Closes the screen first, then calls the listener 10 ms later on this thread's Handler. The
	 * listener must already be set. An exception while closing or posting is swallowed; one from
	 * the listener, which runs later, is not.
	 */
	private void Finish(final boolean isOk, final String amt, final String note)
	{
		try {
			finish();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					tListener.DoTransfer(isOk, amt, note);
				}
			}, 10);
		}catch(Exception ex){}
	}

	/**
	 * Replaces the static listener; the latest call wins for every instance.
	 */
	public static void DoTransfer(TransferListener transferListener)
	{
		tListener = transferListener;
	}
}
