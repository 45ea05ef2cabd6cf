/*
 * Robolectric tests cover the report screens from main-menu entry 7. The statement is written to
 * an HTML file and shown in the viewer's WebView, and the detailed report is filtered through
 * PickerActivity. rows and shown turn what the WebView received into table rows of '|'-ended
 * cells, so the tests can compare them as strings.
 */
package com.belsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends StandIn {

    /** The rows of the report's table, cells ended by '|', the header first. */
    static List<String> rows(String html) {
        List<String> rows = new ArrayList<>();
        // Non-greedy matching takes each row on its own; for example, <tr><th>A</th><td
        // x="1">7</td></tr> gives A|7|.
        Matcher m = Pattern.compile("<tr>(.*?)</tr>").matcher(html);
        while (m.find())
            rows.add(m.group(1).replaceAll("<t[dh][^>]*>", "").replaceAll("</t[dh]>", "|"));
        return rows;
    }

    /** The page the viewer shows: its data is base64, or else a data URL, which a '#' ends. */
    static String shown(RepViewerActivity viewer) {
        ShadowWebView.LoadData data = shadowOf((WebView) viewer.findViewById(R.id.iwebview)).getLastLoadData();
        if ("base64".equals(data.encoding))
            return new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // Without base64, the part after the first '#' is dropped, as a URL fragment would be.
        return data.data.split("#")[0];
    }

    @Test
    public void theStatementIsWrittenToTheAppsOwnFilesAndShowsTheMovements() throws Exception {
        ReportActivity report = menuEntry(mainMenu(), 7);
        // A WebView provider package is registered on the shadow package manager before the
        // statement is opened.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        shadowOf(report.getPackageManager()).installPackage(webView);
        click(report, R.id.btn_total_rep);
        RepViewerActivity viewer = openNext(RepViewerActivity.class);
        File file = new File(report.getFilesDir(), "download/" + report.getString(R.string.lyt_total_rep) + ".html");
        assertEquals(file.getAbsolutePath(), RepViewerActivity.HTMLTEXT);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download").exists());
        assertEquals("file://" + file.getAbsolutePath(), shadowOf((WebView) viewer.findViewById(R.id.iwebview)).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h3>كشف حساب / Statement</h3><img  alt=\"logo\"/><p>Agent One - 700000001<br/>الرصيد / Balance: 50000.00</p>"));
        List<String> rows = rows(html);
        // Seven rows are the header plus six movements, with the cells date, type, number, amount,
        // status and balance after.
        assertEquals(7, rows.size());
        assertEquals("2024-03-01 09:15:00|سداد الهاتف النقال / Mobile payment|771234567|1000.00|ناجحة / Succeeded|59000.00|", rows.get(1));
        assertEquals("2024-03-02 15:10:00|سداد الهاتف النقال / Mobile payment|771234567|300.00|معلقة / On hold|55700.00|", rows.get(4));
    }

    @Test
    public void theDetailedReportShowsOnlyTheTransactionsThePickerChose() throws Exception {
        ReportActivity report = menuEntry(mainMenu(), 7);
        // of 2024-03-02: transaction type position in the picker (0: any), service number, status button
        // (0: none ticked), the service numbers shown
        Object[][] cases = {
                {0, "", 0, "[123456]"},
                {1, "", R.id.rdo_holde, "[771234567]"},
                {0, "654321", R.id.rdo_failed, "[654321]"},
                {5, "771234567", R.id.rdo_success, "[]"}};
        // Each case reopens the picker and sets the day, where DatePicker months count from zero,
        // along with the spinner position, the service number and an optional status. It then
        // compares the third cell of every data row with the expected list, and the case itself is
        // the failure message.
        for (Object[] c : cases) {
            click(report, R.id.btn_detail_rep);
            PickerActivity picker = openNext(PickerActivity.class);
            ((DatePicker) picker.findViewById(R.id.picker_date)).updateDate(2024, 2, 2);
            ((Spinner) picker.findViewById(R.id.spnr_transaction)).setSelection((int) c[0]);
            type(picker, R.id.txt_servno, (String) c[1]);
            if ((int) c[2] != 0)
                ((RadioButton) picker.findViewById((int) c[2])).setChecked(true);
            click(picker, R.id.btn_setdate);
            RepViewerActivity viewer = openNext(RepViewerActivity.class);
            List<String> rows = rows(shown(viewer));
            List<String> numbers = new ArrayList<>();
            for (String row : rows.subList(1, rows.size()))
                numbers.add(row.split("\\|")[2]);
            assertEquals(Arrays.toString(c), c[3], numbers.toString());
        }
        // a page without the logo, with a colour and a percent sign, is shown whole
        String page = "<html><body><p style=\"color: #800000\">100% paid: Agent One - 700000001</p></body></html>";
        // A reply of OK# followed by a page is passed straight to the report. Because the page
        // holds '#' and '%', shown returns it whole only if it was loaded as base64, not cut at
        // the '#'.
        report.OnWebPostResult("QueryDetailedReportResponse", "OK#" + page);
        assertEquals(page, shown(openNext(RepViewerActivity.class)));
    }
}
