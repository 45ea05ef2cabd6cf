/*
 * Lets a user ask a web service for a total or a detailed statement and shows the returned HTML in
 * RepViewerActivity. Each button stores the report name in FileName and iTitle. The total button
 * posts at once, while the detail button first opens PickerActivity, whose callback posts with the
 * chosen filters. Both posts open a progress dialog, build an encrypted token and run WebAPIAsync
 * with this activity as listener. OnWebPostResult then dismisses the dialog, edits the HTML and
 * hands it to the viewer through its static fields, either as text or as a saved file path.
 */
package com.belsanex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Static fields are shared across instances: callers set TITLE, USERID and USERPWD before
 * launching, and onCreate sets ctx to the newest instance, which all later dialogs and posts use.
 */
public class ReportActivity extends AppCompatActivity implements WebListener {


    private WebAPIAsync postAsync;
    public static Context ctx;
    /**
     * Cleared in onStop; no code here sets it to true.
     */
    public static boolean isActive;
    public static String USERPWD;
    public static String TITLE;
    public static String USERID;
    public static String ENCKEY;
    private Toolbar toolbar;
    private TextView txtTitle;
    private String FileName;
    private String QuiryDate;
    private String iTitle;
    ProgressDialog progress;

    /**
     * Returns true when getPackageInfo finds the package and false when it throws
     * NameNotFoundException. If the installed versionName matches the fixed string, it also starts
     * the system uninstall prompt for that package and still returns true.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            app_installed = true;
            if (info.versionName.equals("72.0.3626.76")) {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }

        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume() {
        super.onResume();
        // A null balance from WebAPIAsync is treated as no active session, so LogInMonitor is
        // called with the shared context.
        if (WebAPIAsync.USERBAL == null) {
            LogInMonitor.Action(ctx);
        }
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        toolbar = findViewById(R.id.toolbar);
        // finish() only schedules closing, so the views and listeners below are still set up on
        // this pass.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        txtTitle = toolbar.findViewById(R.id.title_text);
        txtTitle.setText(TITLE);


        ImageButton actionBarRefresh = toolbar.findViewById(R.id.action_bar_refresh);
        actionBarRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        ImageButton actionBarHome = toolbar.findViewById(R.id.action_bar_home);
        actionBarHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        final Button btnTotalRep = findViewById(R.id.btn_total_rep);
        btnTotalRep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label names both the saved file and the viewer title, e.g. a label
                // "Total" is written as download/Total.html.
                FileName = btnTotalRep.getText().toString();
                iTitle = btnTotalRep.getText().toString();
                postQueryTotalStatment(USERID);
            }
        });


        final Button btnDetailRep = findViewById(R.id.btn_detail_rep);
        btnDetailRep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FileName and iTitle are set now because the detailed post happens later in the
                // picker callback, which reads them when the result arrives.
                FileName = btnDetailRep.getText().toString();
                iTitle = btnDetailRep.getText().toString();
                loadDatePicker();
            }
        });
        // Registers the callback that PickerActivity calls. Only a confirmed selection stores the
        // date and posts the detailed query; a cancel does nothing.
        PickerActivity.DateSelected(new Pickeristener() {
            @Override
            public void DateSelected(boolean isSelected, String date, String servNo, String trans, String status) {
                if (isSelected) {
                    QuiryDate = date;
                    postQueryDetailedStatment(USERID, date, servNo, trans, status);
                }
            }

            @Override
            public void DidCancel() {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        return super.onOptionsItemSelected(item);
    }

    public void OnWebPostSent(String Resp) {
    }


    /**
     * progress was created by StartWatingProgress at the start of the post, so it exists here.
     */
    public void OnWebPostFail() {
        progress.dismiss();
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    /**
     * The token joins password, a sequence value from WebAPIAsync.SEQ() and the device ESN with
     * the parser string from resources. It is encrypted with WebAPIAsync.ENCKEY, not this class's
     * ENCKEY field. params[0] names the remote method, and the same name is stored in PostMethod.
     */
    public void postQueryTotalStatment(String UserIdPost) {
        StartWatingProgress();
        String strParser = ctx.getResources().getString(R.string.smstext_parser);
        String[] params = new String[3];
        String TokenMsg = USERPWD + strParser + String.valueOf(WebAPIAsync.SEQ()) + strParser + Crypto.getDeviceESN(ctx);
        params[0] = "QueryStatment";
        params[1] = "UserID;" + UserIdPost;
        try {
            params[2] = "UserToken;" + Crypto.Encrypt(TokenMsg, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = params[0];
            postAsync.execute(params);
        } catch (Exception ex) {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }


    public void postQueryDetailedStatment(String UserIdPost, String date, String servNo, String trans, String status) {
        StartWatingProgress();
        String strParser = ctx.getResources().getString(R.string.smstext_parser);
        String[] params = new String[3];
        // Same token layout as the total query, with date, service number, transaction and status
        // placed between the sequence value and the ESN, in that order.
        String TokenMsg = USERPWD + strParser + String.valueOf(WebAPIAsync.SEQ()) + strParser + date + strParser + servNo + strParser + trans + strParser + status + strParser + Crypto.getDeviceESN(ctx);
        params[0] = "QueryDetailedReport";
        params[1] = "UserID;" + UserIdPost;
        try {
            params[2] = "UserToken;" + Crypto.Encrypt(TokenMsg, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = params[0];
            postAsync.execute(params);
        } catch (Exception ex) {
            ex.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    @Override
    public void OnWebPostResult(String mthd, String PostResult) {
        // Dismissed first, so the dialog closes for every method name, including ones ignored
        // below.
        progress.dismiss();
        String upperString = "QueryStatmentResponse".toUpperCase();
        String upperStringD = "QueryDetailedReportResponse".toUpperCase();

        // Method names are compared in upper case, so "querystatmentresponse" matches too.
        if ((mthd.toUpperCase().equals(upperString)) || (mthd.toUpperCase().equals(upperStringD))) {
            // A reply must be longer than 4 characters and start with "OK#". For example
            // "OK#<html>" gives strcode "OK#" and strtext "<html>", while a 4-character "OK#x" is
            // reported as a failure.
            if (PostResult.length() > 4) {
                String strcode = PostResult.substring(0, 3);
                String strtext = PostResult.substring(3, PostResult.length());
                if (strcode.toUpperCase().equals("OK#")) {
                    // Cut the embedded image data out of the report, keeping the "<img " tag start; a
                    // report without the image is kept whole
                    String HTMLText = strtext;
                    // Both markers must be found. With imgStart 10, beforeStr is characters 0 to
                    // 14, ending with "<img ", and afterStr starts 76 characters after the start
                    // of the fixed marker.
                    int imgStart = strtext.indexOf("<img ");
                    int imgData = strtext.indexOf("////////////////////////////////////////////AAAA\" alt=");
                    if (imgStart >= 0 && imgData >= 0) {
                        String beforeStr = strtext.substring(0, imgStart + 5);
                        String afterStr = strtext.substring(imgData + (75 + 1));
                        HTMLText = beforeStr + afterStr;
                    }
                    // Replaces vendor name spellings in Arabic and English, including the "Orign"
                    // spelling, with the sample shop name.
                    HTMLText = HTMLText.replace("متجر المصدر", "متجر تجريبي");
                    HTMLText = HTMLText.replace("Origin Vendor", "Sample Shop");
                    HTMLText = HTMLText.replace("ORIGIN VENDOR", "Sample Shop");
                    HTMLText = HTMLText.replace("Orign Vendor", "Sample Shop");
                    HTMLText = HTMLText.replace("ORIGN VENDOR", "Sample Shop");
                    // When the WebView package is missing, the viewer gets the HTML text itself.
                    // Otherwise it gets the path of a saved file.
                    boolean isAppInstalled = isAppInstalled("com.google.android.webview");
                    if (!isAppInstalled) {

                        RepViewerActivity.isAppInstalled = false;
                        RepViewerActivity.HTMLTEXT = HTMLText;
                    } else {

                        RepViewerActivity.isAppInstalled = true;
                        String htmlPath = saveStringToHtmlFile(HTMLText, FileName);
                        // On a write failure saveStringToHtmlFile has already shown an alert, so
                        // the viewer is not opened.
                        if (htmlPath == null) return;
                        RepViewerActivity.HTMLTEXT = htmlPath;
                    }
                    RepViewerActivity.TITLE = iTitle;
                    Intent i = new Intent(ctx, RepViewerActivity.class);
                    ctx.startActivity(i);
                } else
                    WebAPIAsync.showAlertDialog(ctx, PostResult, ctx.getResources().getString(R.string.act_fail));
            } else
                WebAPIAsync.showAlertDialog(ctx, PostResult, ctx.getResources().getString(R.string.act_fail));
        }
    }

    /**
     * Replaces progress with a new non-cancelable dialog, so each post must be followed by a
     * dismiss in one of the callbacks or in the catch block.
     */
    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx);
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    private void loadDatePicker() {
        Intent i = new Intent(ctx, PickerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is added even though the start comes from this activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }


    /**
     * Writes to <files dir>/download/<fileName>.html. mkdir creates only the last folder, which is
     * enough because the files dir exists. An existing file is deleted and recreated, and the
     * writer opens with append false, so old content is always replaced. Any IOException shows an
     * alert and returns null.
     */
    public String saveStringToHtmlFile(String stringData, String fileName) {
        BufferedWriter bw = null;
        FileWriter fw = null;
        File root = null;
        File file = null;
        try {
            root = ctx.getFilesDir();
            file = new File(root.getAbsolutePath() + "/download", fileName + ".html");
            File ff = new File(root.getAbsolutePath() + "/download");
            if (ff.exists() != true) ff.mkdir();
            //If file does not exists, then create it
            if (!file.exists()) file.createNewFile();
            else {
                file.delete();
                file.createNewFile();
            }
            fw = new FileWriter(file, false);
            bw = new BufferedWriter(fw);
            bw.write(stringData);
            bw.close();
        } catch (IOException e) {
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_fail));
            return null;
        }


        // A content URI is also obtained through the app's FileProvider authority. The ACTION_VIEW
        // intent built below is never started, so the only output is the plain file path that is
        // returned.
        Uri path = Uri.fromFile(file);
        Uri finalpath = FileProvider.getUriForFile(ctx, "com.belsanex.app.provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(path, "text/html");

        return path.getPath();
    }
}
