/*
 * Brings local system data in line with a server in two rounds of encrypted requests. doCheckSync
 * fetches the server's parameter list, SplitParams keeps the entries whose value differs from the
 * local SysParams row in ToSymc, and startSync sends one doSync per entry, counting them in times.
 * Each reply lowers times, and the one that reaches zero tells the listener the sync finished and
 * calls Commit. USERID, USERPWD and the listener must be set first.
 */
package com.belsanex.app;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class SyncApp {

    private Context ctx;
    /**
     * Replies still awaited. Example: two changed parameters give 2, and the second reply brings
     * it to 0 and ends the sync.
     */
    int times = 0;
    /**
     * Holds [OID, server value] for each changed parameter, sized to the local row count, so
     * trailing rows hold nulls.
     */
    private String [][] ToSymc;
    private String [][] PARAMS;
    /**
     * Static and shared by every instance; both setters below store here, so the last listener
     * given gets both calls.
     */
    private static SyncListener syncListener;
    private   boolean isShowProgress = false;

    public static  String USERID;
    public static  String USERPWD;

    public SyncApp(Context Context) { ctx = Context ;  }
    public static void SyncFinished(SyncListener Listener){syncListener = Listener;}
    public static void SyncStarted(SyncListener Listener){syncListener = Listener;}


    /**
     * Clearing first means a check that finds no local rows reaches startSync with null and
     * reports finished.
     */
    public void doCheckAndSync(){
        ToSymc = null;
        doCheckSync();
    }


    /**
     * A null or empty ToSymc reports finished at once, since no reply will come to do it.
     */
    private void startSync(){
        boolean isSynced = false;
        times = 0;
        if(ToSymc != null){
            if(ToSymc.length > 0){
                for(int x=0;x<ToSymc.length;x++){
                    if(ToSymc[x][0] != null){
                        if(!ToSymc[x][0].equals("")){
                            times +=1;
                            doSync(ToSymc[x][0]);
                            isSynced = true;
                        }
                    }
                }
            } else { syncListener.SyncFinished(); }
        } else{ syncListener.SyncFinished();  }
        // Rows but none to fetch: finished is told here; without rows the branches above told it.
        if(!isSynced && ToSymc != null && ToSymc.length > 0){ syncListener.SyncFinished(); }
    }

    public void doCheckSync() {
        final String spr = ctx.getResources().getString(R.string.smstext_parser);
        // User token: password, SEQ(), the word Synch and the device ESN joined by the separator,
        // then encrypted with ENCKEY; the reply is split with the same separator.
        String opPin = USERPWD + spr + WebAPIAsync.SEQ() + spr + "Synch" + spr + Crypto.getDeviceESN(ctx);
        String temp = "SynchParam" + spr + WebAPIAsync.GetAppVersion();

        String [] args = new String[4];
        args[0] = "DoOperation";
        args[1] = "UserID;" + USERID;
        try {
            args[2] = "UserToken;" + Crypto.Encrypt(opPin, WebAPIAsync.ENCKEY);
            args[3] = "OperationToken;"+ Crypto.Encrypt(temp, WebAPIAsync.ENCKEY);

            WebAPIAsync webAPIAsync = new WebAPIAsync(new WebListener() {
                public void OnWebPostSent(String result) {  }
                public void OnWebPostFail() { }
                public void OnWebPostResult(String str, String result) {
                    // Field 0 is the status and field 3 the parameter list; a status other than OK
                    // does nothing further.
                    String[] SMSSplit = result.split(spr);
                    if (SMSSplit[0].toUpperCase().equals("OK"))  {
                       SplitParams(SMSSplit[3]);
                       startSync();
                    }
                }
            });
            webAPIAsync.execute(args);
        } catch (Exception e) { e.printStackTrace(); WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning)); }
    }

    /**
     * Example: A!!1::B!!2 gives PARAMS [[A,1],[B,2]]. An empty string, or :: alone, which splits
     * into no rows, leaves PARAMS null and ToSymc untouched.
     */
    protected void SplitParams(String Data){
        PARAMS = null;
        if(!Data.equals("")){
        String[] Arr = Data.split("::");
            if(Arr.length > 0){
                PARAMS = new String[Arr.length][2];
                int i1 = 0;
                for(String Rows:Arr){
                    String[] vals = Rows.split("!!");
                    PARAMS[i1] = vals;
                    i1 +=1;
                }

                // collect the server parameters whose value differs from the local one
                DBHelper DB = new DBHelper(ctx);
                Cursor cur = DB.GetSysParam();
                if (cur != null && cur.getCount() > 0) {
                    ToSymc = new String[cur.getCount()][2];
                    int i = 0;
                    while (cur.moveToNext()) {
                        String OID = cur.getString(cur.getColumnIndex("OID"));
                        for (String[] row : PARAMS) {
                            // Only server OIDs are upper-cased, so local OIDs must be stored in
                            // upper case to match; values then compare exactly, case included.
                            if (row[0].toUpperCase().equals(OID)){
                                String ParameterValue = cur.getString(cur.getColumnIndex("ParameterValue"));

                                if (!ParameterValue.equals(row[1])) {
                                    ToSymc[i][0] = row[0];
                                    ToSymc[i][1] = row[1];
                                    // Start is told once per instance, on the first difference;
                                    // the flag is never cleared.
                                    if (!isShowProgress) { syncListener.SyncStarted(); isShowProgress =true;}
                                    i +=1;
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Runs once, after the last reply.
     */
    private void Commit(){
        DBHelper DB = new DBHelper(ctx);
        DB.UpdateDBVersion();
    }


    /**
     * Sends the same tokens as doCheckSync with the OID in place of SynchParam; the reply's field
     * 2 names the OID and field 3 carries its rows.
     */
    public void doSync(final String OID) {
        final String spr = ctx.getResources().getString(R.string.smstext_parser);
            String opPin = USERPWD + spr + WebAPIAsync.SEQ() + spr + "Synch" + spr + Crypto.getDeviceESN(ctx);
            String temp = OID + spr + WebAPIAsync.GetAppVersion();

            String[] args = new String[4];
            args[0] = "DoOperation";
            args[1] = "UserID;" + USERID;
            try {
                args[2] = "UserToken;" + Crypto.Encrypt(opPin, WebAPIAsync.ENCKEY);
                args[3] = "OperationToken;" + Crypto.Encrypt(temp, WebAPIAsync.ENCKEY);

                WebAPIAsync webAPIAsync = new WebAPIAsync(new WebListener() {
                    public void OnWebPostSent(String result) { }
                    public void OnWebPostFail() { }
                    public void OnWebPostResult(String str, String result) {

                        String[] SMSSplit = result.split(spr);
                        if (SMSSplit[0].toUpperCase().equals("OK")) {
                            DoUpdate(SMSSplit[2],SMSSplit[3]);
                        } else{
                            // A non-OK reply still counts as handled, so the sync can end on it.
                            times -=1;
                            if(times == 0){
                                syncListener.SyncFinished();
                                Commit();
                            }
                        }

                    }
                });
                webAPIAsync.execute(args);
             } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }

    /**
     * An OID matching no case, or a failed insert, leaves the stored value as it was, so the next
     * check asks for that parameter again.
     */
    private void DoUpdate(String OID, String params){
        times -=1;
        String[][] arr = SplitData(params);
        DBHelper DB = new DBHelper(ctx);
        boolean isDone = false;
        // Several lists share one insert method with a code telling them apart, as ELECTRICREGIONS
        // goes to InsertToAria with E.
        switch(OID.toUpperCase()) {
            case "MTNOFFERS": isDone = DB.InsertToMTNOffers(arr); break;
            case "YMOFFERS": isDone = DB.InsertToYEMOffers(arr); break;
            case "SERVICEAVAILABILITY": isDone = DB.InsertToSysParam(arr, "SERVICEAVAILABILITY"); break;
            case "SERVICEMINIMUMS": isDone =  DB.InsertToSysParam(arr, "SERVICEMINIMUMS"); break;
            case "MTNPAYMENTS":  isDone = DB.InsertToListCode(arr,"MTNPAY"); break;
            case "SABAFONPAYMENTS": isDone = DB.InsertToListCode(arr, "SFPAY"); break;
            case "ELECTRICREGIONS":  isDone = DB.InsertToAria(arr, "E"); break;
            case "TRANSACTIONS": isDone = DB.InsertToTrans(arr); break;
            case "WATERREGIONS": isDone = DB.InsertToAria(arr, "W"); break;
            case "USERSTATUS": isDone = DB.InsertToListCode(arr,"USERSTATUS"); break;
            case "TRANSACTIONSTATUS":  isDone = DB.InsertToListCode(arr,"TRANSACTIONSTATUS"); break;
            case "SABAFONOFFERS":  isDone = DB.InsertToSFOffers(arr); break;
        }
        if(isDone){
            for(String[] row:ToSymc){
               // The reply's OID is compared as received, so it must be upper case for the stored
               // value to change. Rows past the filled ones are null and skipped.
               if(row[0] != null && row[0].toUpperCase().equals(OID)){
                    // Storing the server value makes the next check see no difference for this
                    // OID.
                    DB.UpdateSysParamValue("UPDATE SysParams SET ParameterValue=" + DatabaseUtils.sqlEscapeString(row[1]) + " WHERE OID=" + DatabaseUtils.sqlEscapeString(OID));
                    break;
                }
            }
        }

        if(times == 0){
            syncListener.SyncFinished();
            Commit();
        }
    }

    /**
     * Example: 1!!x::2!!y gives [[1,x],[2,y]]; empty text, or text that splits into no rows, gives
     * null.
     */
    protected String[][] SplitData(String Data){

        String [][] arr = null;
        if(!Data.equals("")){
            String[] tempArr = Data.split("::");
            if(tempArr.length > 0){
              int i1 = 0;
              // Width comes from the first row, but each row is then replaced by its own split, so
              // row lengths follow the text.
              arr = new String[tempArr.length][tempArr[0].split("!!").length];
              for(String  arr2:tempArr){
                arr[i1] = arr2.split("!!");
                i1 +=1;
              }
            }
        }

        return arr;
    }
}
