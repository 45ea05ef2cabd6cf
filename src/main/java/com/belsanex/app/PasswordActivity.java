/*
 * Lets the user change their password. Save stays off until the old-password field loses focus
 * holding OLDPWD, and then checks the new entry. After a confirmation dialog, postChangePasscode
 * encrypts a token joined by separators and sends a ChangePassword request through WebAPIAsync.
 * The reply arrives in OnWebPostResult, which on OK clears the saved login password, writes the
 * new one to the local database and signs out. USERID and OLDPWD are static fields used by both
 * the checks and the request, and progress is created by the post and dismissed by the reply.
 */
package com.belsanex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class PasswordActivity extends AppCompatActivity implements WebListener
{
    Context ctx;
    /**
     * Filled by the Save click and read later by OnWebPostResult, so the new password is still
     * there after the confirmation dialog and the network round trip.
     */
    String oldPass, newPin;
    private EditText txtOldPin,txtNewPin, txtConfPin;
    /**
     * Shared statics rather than intent extras: the click handler compares input to OLDPWD, while
     * postChangePasscode and UpdateUserData use USERID; all four default to an empty string.
     */
    public static String USERID = "";
    public static String OLDPWD = "";
    public static String ENCKEY = "";
    public static String TITLE = "";

    /**
     * Created anew by StartWatingProgress for each post; OnWebPostResult dismisses it, so a reply
     * is handled only after a post has shown it.
     */
    private ProgressDialog progress;
    /**
     * Kept so the progress dialog's Cancel button can cancel the running request.
     */
    private WebAPIAsync postAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_tab);
        ctx=this;
        ((TextView)findViewById(R.id.title_text)).setText("تغيير كلمة المرور");

        txtOldPin = (EditText) findViewById(R.id.txt_oldpin);
        txtNewPin = (EditText) findViewById(R.id.txt_newpin);
        txtConfPin = (EditText) findViewById(R.id.txt_confpin);

        Button btn_Save = (Button) findViewById(R.id.btn_save);
        // Stays disabled until the old-password field loses focus while holding exactly OLDPWD.
        btn_Save.setEnabled(false);
        btn_Save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                hideSoftKeyboard();
                oldPass = txtOldPin.getText().toString();
                newPin = txtNewPin.getText().toString();
                String confirm = txtConfPin.getText().toString();

                // Checks run in a fixed order and stop at the first failure: new length from 8 to
                // 50, old not empty, old equal to OLDPWD, new different from OLDPWD, then
                // confirmation equal to new. For example, a 7-character new password is rejected
                // here before the old one is even looked at.
                if (newPin.length() < 8)
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_small_password), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                if (newPin.length() > 50)
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_large_password), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                if (oldPass.equals(""))
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_updateerror), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                if (!OLDPWD.equals(oldPass))
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrectpin), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                if (OLDPWD.equals(newPin))
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_no_changed_pw), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                // Only this mismatch is reported as a toast; the earlier failures use an alert
                // dialog.
                if (!newPin.equals(confirm))
                {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_passworderror), Toast.LENGTH_LONG).show();
                    return;
                }

                String sep = ctx.getResources().getString(R.string.smstext_parser);
                // Four fields joined by the smstext_parser separator: old password, a *SEQUNCE*
                // placeholder, new password and the device ESN. The placeholder is filled only
                // when the request is actually sent, after confirmation.
                String objSMS = OLDPWD + sep + "*SEQUNCE*" + sep + newPin + sep + Crypto.getDeviceESN(ctx);
                try
                {
                    newPin = newPin.equals("") ? oldPass : newPin;
                    ConfirmPostAlert(objSMS);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        txtOldPin.requestFocus();
        txtOldPin.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Checked on focus loss, so typing the right old password does not enable Save
                // until focus moves on; a wrong value disables it again.
                if (! hasFocus)
                {
                    if (txtOldPin.getText().toString().equals(OLDPWD))
                    {
                        btn_Save.setEnabled(true);
                        // Loads ENCKEY from the local user row each time a matching old password
                        // is entered.
                        loadUserData();
                    }
                    else
                        btn_Save.setEnabled(false);
                }
            }
        });

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_tab);
        ImageButton backHome = (ImageButton) myToolbar.findViewById(R.id.br_btnhome);
        backHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    private void ConfirmPostAlert(final String objSMS)
    {
        // One listener serves both buttons: Yes publishes this activity as WebAPIAsync.CONTEXT and
        // posts, while No only shows a cancel toast.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        WebAPIAsync.CONTEXT = ctx;
                        postChangePasscode(USERID, objSMS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.lyt_cancel), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        // The dialog theme is a resource string parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        int theme = Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style));
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, theme);
        builder.setTitle(ctx.getResources().getString(R.string.act_change_pass_title));
        builder.setMessage(ctx.getResources().getString(R.string.act_change_pass_alert))
                .setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
                .setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener)
                .show();
    }

    public void OnWebPostSent(String Response)
    {
    }

    public void OnWebPostFail()
    {
        Toast.makeText(ctx, this.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    public void OnWebPostResult(String callback, String data)
    {
        progress.dismiss();
        // The reply uses the same separator as the request; the first field is the status and, on
        // failure, the next two are a code and a message.
        String[] smsList = data.split(this.getResources().getString(R.string.smstext_parser));
        String changePassword = "ChangePasswordResponse".toUpperCase();

        // Both sides are upper-cased, so the callback name matches regardless of case; any other
        // callback is ignored once the progress dialog has closed.
        if (callback.toUpperCase().equals(changePassword))
        {
            if (smsList[0].toUpperCase().equals("OK"))
            {
                // Replaces the saved login password with an empty string before the new password
                // is stored and the session is signed out.
                if (WebAPIAsync.LogInContext != null)
                    WebAPIAsync.toSavePass(WebAPIAsync.LogInContext, "");
                UpdateUserData(newPin);
                WebAPIAsync.SignOut(ctx, false);
            }
            else
            {
                // For example, fields FAIL, 12, Expired give the alert text (12): Expired; a reply
                // with fewer than three fields is shown whole.
                if (smsList.length >= 3)
                    WebAPIAsync.showAlertDialog(ctx, "(" + smsList[1] + "): " + smsList[2], ctx.getResources().getString(R.string.act_fail));
                else
                    WebAPIAsync.showAlertDialog(ctx, data, ctx.getResources().getString(R.string.act_fail));
            }
        }
    }

    private void UpdateUserData(String newPwd)
    {
        DBHelper dbh = new DBHelper(ctx);
        // Writes the user row through DBHelper; only when that succeeds is the in-memory
        // MainActivity.USERPWD updated and the session signed out.
        if (dbh.UpdateUserData(USERID, newPin, newPwd)) {
            try
            {
                MainActivity.USERPWD = newPwd;
                WebAPIAsync.SignOut(ctx, false);
            }
            catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(ctx, this.getResources().getString(R.string.fail_proc) + "\n" + ex.getMessage().toString(), Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savefail), Toast.LENGTH_LONG).show();
    }

    private void loadUserData()
    {
        DBHelper dbh = new DBHelper(ctx);
        // Index 3 of the user row is taken as the key, so GetUserData must return at least four
        // fields for USERID.
        String[] userData = dbh.GetUserData(USERID);
        ENCKEY = userData[3];
    }

    public void postChangePasscode(String accountNo, String data)
    {
        StartWatingProgress();
        // The placeholder gets a fresh WebAPIAsync.SEQ() value here, only after the user has
        // confirmed.
        String smsTxt = data.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        // Three parameters: the method name, which is also set as PostMethod, then key;value pairs
        // for the user ID and the encrypted token.
        String[] param = new String[3];
        param[0] = "ChangePassword";
        param[1] = "UserID;" + accountNo;

        try
        {
            // The token is encrypted with WebAPIAsync.ENCKEY; any failure here or in starting the
            // task dismisses the progress dialog and shows the exception message.
            String userToken = Crypto.Encrypt(smsTxt, WebAPIAsync.ENCKEY);
            param[2] = "UserToken;" + userToken;

            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = param[0];
            postAsync.execute(param);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    private void StartWatingProgress()
    {
        int theme = Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style));
        progress = new ProgressDialog(ctx, theme);
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        // Back and outside touches do not close it, so its Cancel button is the only way to close
        // it before a reply; that button also cancels postAsync with interruption.
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                postAsync.cancel(true);
            }
        });
        progress.show();
    }

    public void hideSoftKeyboard()
    {
    }
}
