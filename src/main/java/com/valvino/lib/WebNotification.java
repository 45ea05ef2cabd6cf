/*
 * Runs the same SOAP request as WebAPIAsync but reports problems quietly, through a
 * WebNotifiListener. doInBackground posts the call and returns 'ResponseName|payload'.
 * onPostExecute decrypts non-error payloads with this class's own ENCKEY and passes the result on,
 * or calls OnWebPostFail if parsing throws. It shows no dialogs and handles no sign-out codes. Its
 * static fields are separate from WebAPIAsync's, so CONTEXT and ENCKEY must be set here too.
 */
package com.valvino.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebNotification  extends AsyncTask<String,Integer,String> {
    String SOAP_IP = (89) + "";
    String SOAP_PORT;
    String NAMESPACE = "http://tempuri.org/";
    public String PostMethod;
    String SOAP_URL = "http://########:****/MobileWebService/MobileService.svc?wsdl";


    /**
     * These are static copies, separate from WebAPIAsync's; CONTEXT supplies the separator
     * resource for onPostExecute.
     */
    public static String USERID;
    public static String USERPWD;
    public static String ENCKEY;
    public static String USERBAL;
    public static Context CONTEXT;
    private WebNotifiListener iWebNotifiListener;

    public void OnWebPostResult(WebNotifiListener listener ) {
        iWebNotifiListener = listener;
    }
    public void OnWebPostSent(WebNotifiListener listener ) {
        iWebNotifiListener = listener;
    }
    public void OnWebPostFail(WebNotifiListener listener ){
        iWebNotifiListener = listener;
    }

    /**
     * Takes host and port from the same system properties and defaults as WebAPIAsync.
     */
    public WebNotification(WebNotifiListener l){
        SOAP_IP = System.getProperty("soap.ip", 203+"."+0+"."+113+"."+SOAP_IP);
        SOAP_PORT = System.getProperty("soap.port", 8088+"");
        SOAP_URL = SOAP_URL.replace("########",SOAP_IP);
        SOAP_URL = SOAP_URL.replace("****", SOAP_PORT);
        OnWebPostResult(l);
    }

    /**
     * Same contract as WebAPIAsync.doInBackground: strings[0] is the operation, and every other
     * argument must be a 'name;value' pair containing a ';'. Transport failures give a plain error
     * in the 'NameResponse|...' shape.
     */
    @Override
    protected String doInBackground(String... strings) {

        String Result=null;
        PostMethod = strings[0];
        SoapObject Request = new SoapObject(NAMESPACE, strings[0]);

        for (int i=1;i<strings.length;i++) {
            String[] Str = strings[i].split(";");
            Request.addProperty(Str[0], Str[1]);
        }
        Request.addProperty("Content-Type", "text/xml; charset=utf-8");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

        envelope.dotNet = true;
        envelope.bodyOut = Request;

        HttpTransportSE ht = new HttpTransportSE(SOAP_URL,200000);

        SoapPrimitive res=null;
        try {
            ht.setReadTimeout(300000);
            ht.call(NAMESPACE+"IService/"+strings[0], envelope);
            res=(SoapPrimitive)envelope.getResponse();

        } catch (Exception e) {

            try {
                Result = "لا يمكن الوصول للخدمة في الوقت الحالي";
                Result = PostMethod + "Response|Error#0x001#لا يمكن الوصول للخدمة في الوقت الحالي";
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return Result;
        }

        // A null reply becomes an encrypted error, so it passes through the same decrypt step as a
        // normal reply.
        if(res == null){
            Result = PostMethod + "Response|Error#0x002#Unkown Error";
            try {
                Result = PostMethod + "Response|" + Crypto.Encrypt("Error#0x002#Unkown Error", ENCKEY);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else
            Result = ((SoapObject) envelope.bodyIn).getName()+"|"+res.toString();

        return Result;
    }

    /**
     * PostMethod is still unset here unless the caller assigned it, because doInBackground fills
     * it in later.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        iWebNotifiListener.OnWebPostSent(PostMethod);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {}

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        iWebNotifiListener.OnWebPostFail();
    }

    /**
     * Unlike WebAPIAsync, error payloads reach the listener unchanged, and any parsing exception,
     * such as a missing payload segment, becomes OnWebPostFail instead of a dialog.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            result = result.replace("|", "@");
            String seprate = CONTEXT.getResources().getString(R.string.smstext_parser);
            String[] Strings = result.split("\\@");

            try {
                if (!Strings[1].split(seprate)[0].toUpperCase().equals("ERROR")) {
                    Strings[1] = Crypto.Decrypt(Strings[1], ENCKEY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            iWebNotifiListener.OnWebPostResult(Strings[0], Strings[1].replace("405914012","The account balance is insufficient."));
        } catch (Exception e) {
            iWebNotifiListener.OnWebPostFail();
        }
    }

    /**
     * Runs the same network test as WebAPIAsync.isConnected, but returns false without showing a
     * dialog.
     */
    public static boolean isConnected(Context applicationContext) {

        ConnectivityManager connec = (ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnected0 = mobile != null && mobile.isConnectedOrConnecting();
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isConnected1 = wifi != null && wifi.isConnectedOrConnecting();
        System.out.println(isConnected0+" net "+isConnected1);
        if (isConnected0 == false && isConnected1 == false) {

            return false;
        }
        return true;

    }

    /**
     * Parses exactly as WebAPIAsync.NotificationParser does: '$$' and '@' split fields, and ',,'
     * splits records.
     */
    public static String[][] NotificationParser(String text){

        String[] notifica;
        text = text.replace("$$", "@");
        notifica = text.split(",,");
        String[] NotiSplit2 = notifica[0].split("@");
        String[][] notiArr = new String[notifica.length][NotiSplit2.length];
        int nCount=-1;
        for (String notification ="";nCount <(notifica.length - 1);) {
            nCount ++;
            notification = notifica[nCount];
            notiArr[nCount] = new String[notification.split("@").length];
            int sCount = -1;
            for (String value: notification.split("@")){
                sCount ++;
                notiArr[nCount][sCount] = value;
            }
        }
        return notiArr;
    }
}
