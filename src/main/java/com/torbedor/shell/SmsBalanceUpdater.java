/*
 * Runs a periodic balance-query SMS cycle. Start saves the target number, the message text and a
 * list of reply senders in the package's private preferences, enables this receiver and sets an
 * alarm that wakes the device every 55 minutes. Each alarm or ForceUpdate broadcast sends the SMS
 * and sets the Active flag. The next incoming SMS clears that flag, and if any part comes from a
 * listed sender, the joined text goes to the native OnBalanceSmsReceived and the broadcast is
 * aborted. Stop disables the receiver, removes all the keys and cancels the alarm.
 */
package com.torbedor.shell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;

import com.torbedor.util.log.DebugLog;

public class SmsBalanceUpdater extends BroadcastReceiver 
{
	private static final String TAG = "ShellSmsBalanceUpdater";
	/**
	 * This action is used by both the alarm and ForceUpdate. The explicit component set in
	 * createSendSmsIntent delivers it to this receiver only.
	 */
	private static final String ActionSendSms = "SmsBalanceUpdater.SendSms";
	private static final String ActionSmsReceived = "android.provider.Telephony.SMS_RECEIVED";
	private static final String ParamPhoneNumber = "SmsBalanceUpdater.PhoneNumber";
	private static final String ParamMsgText = "SmsBalanceUpdater.MsgText";
	/**
	 * Matched as the substring '|' + sender + '|', so every number needs a '|' before and after
	 * it: in "|A|B|", sender B matches, but in "A|B" neither A nor B does.
	 */
	private static final String ParamResponsePhoneNumbers = "SmsBalanceUpdater.ResponsePhoneNumbers";
	/**
	 * True only between sending a request and the next SMS that arrives, so only one incoming
	 * message is checked per request.
	 */
	private static final String ParamActive = "SmsBalanceUpdater.Active";
    /**
     * onReceive calls Stop for any broadcast that arrives while this flag is absent or false.
     */
    private static final String ParamEnabled = "SmsBalanceUpdater.ComponentEnabled";
	
	/**
	 * Start, Stop and ForceUpdate build the same intent, and the PendingIntents use request code 0
	 * and the same action and component, so they match and cancel finds the alarm that Start set
	 * earlier.
	 */
	private static Intent createSendSmsIntent( Context context )
	{
		Intent i = new Intent( context, SmsBalanceUpdater.class);
		i.setAction( ActionSendSms );
		return i;
	}
	
	public static void Start( Context context, String PhoneNumber, String MsgText, String ResponsePhoneNumbers )
	{
        DebugLog.i(TAG, "Start " + PhoneNumber +", " + MsgText +", " + ResponsePhoneNumbers);
        
        // The component is enabled first so that the alarm and SMS broadcasts can reach this
        // receiver.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SmsBalanceUpdater.class), 
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(ParamPhoneNumber, PhoneNumber);
    	editor.putString(ParamMsgText, MsgText);
    	editor.putString(ParamResponsePhoneNumbers, ResponsePhoneNumbers);
    	// It starts inactive, so any SMS received before the first request is sent is ignored.
    	editor.putBoolean( ParamActive, false);
    	editor.putBoolean( ParamEnabled, true);
        editor.commit();
        
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, createSendSmsIntent( context ), 0);        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
             
        // Cancelling first means repeated Start calls leave only one schedule. The first alarm
        // fires 55 minutes from now (55*60*1000 = 3,300,000 ms), and later ones repeat inexactly
        // at that interval.
        alarmManager.cancel(pIntent);
        // set up 55-minutes periodic task 
        alarmManager.setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, 
        		SystemClock.elapsedRealtime() + 55 * 60 * 1000L, 
        		55 * 60 * 1000L, 
        		pIntent);
	}
	
	public static void Stop( Context context )
	{
		DebugLog.i(TAG, "Stop");
		
        // Once disabled, the receiver no longer gets broadcasts. The PendingIntent is rebuilt from
        // the same intent so that cancel matches the scheduled alarm.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SmsBalanceUpdater.class), 
        			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
    	editor.remove(ParamPhoneNumber);
    	editor.remove(ParamMsgText);
    	editor.remove(ParamResponsePhoneNumbers);
    	editor.remove( ParamActive );
    	editor.remove( ParamEnabled );
        editor.commit();
        
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, createSendSmsIntent( context ), 0);        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
             
        alarmManager.cancel(pIntent);
	}

	public static boolean ForceUpdate( Context context )
	{
		boolean SendRqst = false;
		
		// Send broadcast to self
    	DebugLog.i(TAG, "ForceUpdate");
    	SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Only the phone number is checked here. If the message text is missing, the broadcast is
        // still sent and true is returned, but onReceive then sends nothing.
        SendRqst = null != prefs.getString(ParamPhoneNumber, null);
        if( !SendRqst )
        	DebugLog.i(TAG, "No PhoneNumber");
        else
        {
	    	context.sendBroadcast( createSendSmsIntent( context ) );
	    	DebugLog.i(TAG, "broadcast sent");
        }
        
    	return SendRqst;
	}
	
	private boolean IsEnabled( SharedPreferences prefs )
	{
		return prefs.getBoolean( ParamEnabled, false);
	}
	
	public void onReceive(Context context, Intent intent) 
    {
		String Action = intent.getAction();
    	DebugLog.i(TAG, "onReceive " + Action);
    	SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    	// An absent or false enabled flag tears everything down, whatever the action was.
    	if (!IsEnabled( prefs )) 
    	{
    		Stop( context );
    	}
    	else if (Action.equals( ActionSendSms )) 
    	{
    		String PhoneNumber = prefs.getString(ParamPhoneNumber, null);
    		String MsgText = prefs.getString(ParamMsgText, null);
    		
			if (null != PhoneNumber && null != MsgText)
			{
		        SharedPreferences.Editor editor = prefs.edit();
		        // Active is set before the send, so the reply that follows will be checked. If
		        // sendTextMessage throws, the flag stays set.
		        editor.putBoolean( ParamActive, true);
		        editor.commit();
		        
                SmsManager sms = SmsManager.getDefault();
                // No sent or delivery intents are passed, so the outcome of the send is not
                // tracked.
                sms.sendTextMessage(PhoneNumber, null, MsgText, null, null);
            } 
        } 
    	else if (Action.equals( ActionSmsReceived )) 
    	{ 
    		// When no reply is expected, the SMS passes on to other receivers untouched.
    		Boolean ReceivingSms = prefs.getBoolean( ParamActive, false);
    		if (!ReceivingSms)
    			return;
    		
	        SharedPreferences.Editor editor = prefs.edit();
	        // The flag is cleared on the first SMS after a request, whether or not it comes from a
	        // listed sender. A missing sender list then ends the handling.
	        editor.putBoolean( ParamActive, false);
	        editor.commit();
	        
	        String FromTemplates = prefs.getString(ParamResponsePhoneNumbers, null);
	    	if (null == FromTemplates)
	    		return;
    	        
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String str = "";
            String from = "";            
            boolean DiscardMsg = false;
            if (bundle != null)
            {
                // A long message arrives as several PDUs, and their bodies are joined in order. A
                // match on any part's sender marks the whole message, and the sender kept is the
                // last part that matched.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];            
                for (int i=0; i<msgs.length; i++)
                {
                    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
                    String From = msgs[i].getOriginatingAddress();
                    if (-1 != FromTemplates.indexOf( '|' + From + '|'))
                    {
                    	from = From;
                    	DiscardMsg = true;
                    }
                    str += msgs[i].getMessageBody().toString();
                }
                DebugLog.i(TAG, str);
            }
            
            if (DiscardMsg)
            {
            	DebugLog.i(TAG, "Discard sms");
                // abortBroadcast keeps receivers of lower priority from getting this SMS; it only
                // has an effect on ordered broadcasts.
                abortBroadcast();
                OnBalanceSmsReceived( from, str );
            }
        }
    }  
	
	/**
	 * Implemented in native code; it receives the matched sender and the joined message text.
	 */
	public static native void OnBalanceSmsReceived( String sender, String body );
};
