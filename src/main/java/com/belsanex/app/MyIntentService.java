/*
 * Runs a service that polls a web endpoint every 15 seconds for new notifications. Each entry that
 * comes back gets a system notification, may change the cached balance, and is stored through
 * DBHelper. onCreate makes the notification channel and enters the foreground on Android 8 and
 * later, then starts updateTimerThread on customHandler. Each run calls postCheck, which loads
 * credentials once through GetPass, builds two encrypted tokens and sends them with
 * WebNotification. Results pass through iNotify, which adds each entry to
 * NotificationActivityAction.iLIST and reports the count to the listener that Notify registered.
 */
package com.belsanex.app;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebNotifiListener;
import com.valvino.lib.WebNotification;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyIntentService extends Service{
	
	private DBHelper dbHelper;
	/**
	 * Counter passed to iNotify as the entry id; iNotify adds 1 each time, and the value goes back
	 * to 1 once it passes 50000.
	 */
	public static int idd=1;
	private Context ctx;	
	private Handler customHandler = new Handler();
	/**
	 * Filled by GetPass: [0] the user id, [1] the field that starts the user token, [2] the key.
	 * It stays null while no user data is stored.
	 */
	private String[] Info =null;
	/**
	 * One listener shared by every instance; it receives the pending entry count as text.
	 */
	private static NotificationListener NotifyListener;
	/**
	 * Static flag, so onCreate sets up only one instance at a time; onDestroy resets it.
	 */
	public static boolean isRunning = false;

	 @SuppressLint("InlinedApi")
	@Override
	 public void onCreate() {
	   super.onCreate();
	   if(!isRunning){
		   isRunning=true;
		   ctx=this;
		   String CHANNEL_ID="MyIntentService";
			// Reuses the channel if it already exists. The foreground notification uses id 1 and
			// sets no content.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelName= this.getString(R.string.app_name);
				NotificationManager neManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel channel=neManager.getNotificationChannel(CHANNEL_ID);
				if(channel==null){
					channel= new NotificationChannel(CHANNEL_ID,channelName, NotificationManager.IMPORTANCE_HIGH);
					neManager.createNotificationChannel(channel);
				}
				NotificationCompat.Builder nBuilder=new NotificationCompat.Builder(this, CHANNEL_ID);
				startForeground(1, nBuilder.build());
			}

	   dbHelper=new DBHelper(ctx);
	   // Removes any pending post before scheduling, so only one polling chain runs on this
	   // handler.
	   customHandler.removeCallbacks(updateTimerThread);
	   HandCheck();
	   try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
	   }
	 }
	 
	private void HandCheck(){
	 // A delay of 0 runs the first poll as soon as the main looper reaches it.
	 customHandler.postDelayed(updateTimerThread, 0);
	}
	
	@Override 
	public IBinder onBind(Intent intent) {return null;}

	// Stops this instance's polling, so the next start sets up a new one.
	@Override
	public void onDestroy() {
		customHandler.removeCallbacks(updateTimerThread);
		isRunning=false;
		super.onDestroy();
	}

	// Polls the server for notifications every 15 seconds
	private Runnable updateTimerThread = new Runnable() {
	 public void run() {
		if(idd>50000)idd=1;
	 	postCheck();
		// Schedules itself again after postCheck returns, giving a fixed 15 second cycle.
		customHandler.postDelayed(this, 15000);
	  }
	 };
	
	/**
	 * Appends the entry to iLIST, then fills the message template: YYYY becomes the app name and
	 * XXXX the entry count, so three pending entries show "3". Notification id 0 means each new
	 * notification replaces the previous one.
	 */
	public void iNotify(Context context,String strId,String[] strItem){ 
		String title = ctx.getResources().getString(R.string.app_name);
		String textMessage =ctx.getResources().getString(R.string.act_notification_message);
		textMessage=textMessage.replace("YYYY", title);
		if(NotificationActivityAction.iLIST==null)NotificationActivityAction.iLIST= new ArrayList<>();
		NotificationActivityAction.iLIST.add(strItem);
		if(NotifyListener!=null)NotifyListener.Notify(String.valueOf(NotificationActivityAction.iLIST.size()));
		textMessage=textMessage.replace("XXXX", String.valueOf(NotificationActivityAction.iLIST.size()));
		NotificationManager mNM;
		mNM = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// On Android 8 and later the entries go to the channel that onCreate made.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MyIntentService")
		  	.setSmallIcon(R.drawable.ic_launcher)
		  	.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
		  	.setContentTitle(title)
		  	.setContentText(textMessage)
		  	.setOngoing(false)
		  	.setPriority(NotificationCompat.PRIORITY_HIGH)
		    .setAutoCancel(true);
			// strId must be numeric or Long.parseLong throws.
			long itemId=Long.parseLong(strId); 
			Intent intent = new Intent(context,NotificationActivityAction.class);
			// Request code 0 with FLAG_ONE_SHOT: the intent can open NotificationActivityAction
			// only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,PendingIntent.FLAG_ONE_SHOT);
			builder.setLights(0xFFB71C1C, 1000, 2000);
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			builder.setContentIntent(pendingIntent);
			if(NotificationActivityAction.customHandler==null){
			   mNM.notify(0,builder.build());
			}
			else{
			  // When NotificationActivityAction.customHandler is set, the notification is posted
			  // and then every notification of this app is cleared.
			  mNM.notify(0,builder.build());
			  mNM.cancelAll();
			}
			idd=idd+1;
	}
		
	private void postCheck(){
	 // Separator read from resources; it joins the token fields and splits the response.
	 String SMSPARSER=ctx.getResources().getString(R.string.smstext_parser);
	 // Retries GetPass on every poll until user data is found; nothing is sent while Info is null.
	 if(Info==null)GetPass();
		if(Info!=null){
		  WebNotification.CONTEXT=ctx;
   	      // The user token joins Info[1], "0", "GetNotifications" and the device ESN; the
   	      // operation token joins "1" and the user id. Both are encrypted with the key that
   	      // GetPass stored.
   	      String UT=Info[1]+SMSPARSER+"0"+SMSPARSER+"GetNotifications"+SMSPARSER+Crypto.getDeviceESN(ctx);
		  String OT="1"+SMSPARSER+Info[0];
		  try{
			new WebNotification(new WebNotifiListener(){
				public void OnWebPostSent(String response){}
				
				public void OnWebPostFail(){}
					
				public void OnWebPostResult(String TAG,String Response){
					String[] Split=Response.split(SMSPARSER);
					// Only a reply whose first field is "OK" and whose second field is not blank
					// is used; all other replies are dropped.
					if(Split[0].toUpperCase().equals("OK")){
						if(Split.length>1 && !Split[1].trim().equals("")){
							if(idd>50000)idd=1;
						    String[][] Entries=WebNotification.NotificationParser(Split[1]);
							for(int i=0;i<Entries.length;i++){					 		
	   						   iNotify(ctx,String.valueOf(idd),Entries[i]);
							   // Fields 3 and 2 of an entry go to CalcBal as the message text and
							   // its sender. After the loop, all entries are stored in one insert.
							   CalcBal(Entries[i][3],Entries[i][2]);						 
							}
							dbHelper.InsertNotification(Entries);
						}						
					}
				}
			}).execute("DoOperation","UserID;"+Info[0],"UserToken;"+Crypto.Encrypt(UT,WebAPIAsync.ENCKEY),"OperationToken;"+Crypto.Encrypt(OT,WebAPIAsync.ENCKEY));
	       }
		   catch (Exception v){ v.printStackTrace();
	        	// If building or sending the request throws, a placeholder entry with id "0" and
	        	// text "none" is notified and counted.
	        	iNotify(ctx,String.valueOf(idd),new String[]{"0","none","","",""});
		   }
		}
	}

	/**
	 * Registers one listener; a later call replaces the earlier one.
	 */
	public static void Notify(NotificationListener Callback) { NotifyListener = Callback;}
	
	/**
	 * Copies fields 0, 1 and 3 from the stored user data. Field 3 also becomes the encryption key
	 * for WebAPIAsync and WebNotification. Info becomes null when no data is returned.
	 */
	public void GetPass(){
	  DBHelper db=new DBHelper(ctx);
	  String[] uData = db.GetUserData("");
	  if(uData!=null){
	    Info = new String[3];
	    Info[0]=uData[0];Info[1]=uData[1];Info[2]=uData[3];
		WebAPIAsync.ENCKEY=uData[3];
		WebNotification.ENCKEY=uData[3];
	  }
	  else{Info=null;}
	}
	
	// Adds a credited amount to the cached balance when the message reports a top-up
	private void CalcBal(String SMSTEXT,String SMSFR){
		// The text must contain all four phrases. Nothing changes when no balance is cached or it
		// is empty.
		if(SMSTEXT.contains("مبلغ") && SMSTEXT.contains("ريال") && SMSTEXT.contains("لقد تم إضافة") && SMSTEXT.contains("إلى رصيدكم")){
			if(WebAPIAsync.USERBAL!=null && !WebAPIAsync.USERBAL.equals("")){
				Double Bal=Double.parseDouble(WebAPIAsync.USERBAL.replace(",",""));;
				Double Amn=Double.parseDouble(GetAmount(SMSTEXT));
				// Commas are stripped before adding: a balance of "1,000" plus an amount of
				// "250.5" is stored as "1250.5", without separators.
				WebAPIAsync.USERBAL=String.valueOf(Bal+Amn);
			}
			return;
		}
	}
	
	@SuppressLint("DefaultLocale") 
	private String GetAmount(String msg){
		String fString="";
		try {
			 // Returns the first number, with its decimals and without its thousands separators, or
			 // "0"; "1,250.50" yields "1250.50".
			 Pattern pattern = Pattern.compile("\\d[\\d,]*(\\.\\d+)?");
		     Matcher matcher = pattern.matcher(msg);
		     // Every match has at least one digit, so the loop stops at the first match; any
		     // exception gives "0".
		     while(matcher.find()){
		    	 fString = matcher.group();
		    	 if(fString.length()>0)break;
		     }
			 if(fString.length()>0)return fString.trim().replace(",","");
		     else
			 return "0";
		} catch (Exception e) {
			return "0";
		}
	  }	

 }
