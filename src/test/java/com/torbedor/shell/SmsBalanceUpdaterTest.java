/*
 * Checks the SMS balance updater end to end under Robolectric: Start stores the number, enables
 * the receiver component and schedules a repeating alarm, and firing the alarm or ForceUpdate
 * sends the request SMS. Replies come back as ordered SMS_RECEIVED broadcasts built from hand-made
 * PDUs. The engine's side is read from EngineRecorder, cleared before each test so only that
 * test's calls count.
 */
package com.torbedor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class SmsBalanceUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * The updater's preferences file is named after the package, and the tests read its stored
     * phone number there.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Before
    public void clearEngine() {
        EngineRecorder.clear();
    }

    @Test
    public void startSchedulesTheRequestWhoseAlarmSendsItAndTheListedReplyReachesTheEngine() throws Exception {
        SmsBalanceUpdater.Start(app, "000100", "balance", "|000100|000101|");
        assertEquals("000100", prefs.getString("SmsBalanceUpdater.PhoneNumber", null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SmsBalanceUpdater.class)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 55 minutes in milliseconds, the repeat interval the updater must schedule.
        assertEquals(55 * 60 * 1000L, alarm.interval);

        // Firing the alarm's PendingIntent by hand and then idling delivers it, so the request SMS
        // has gone out.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("000100 balance", lastSms());
        // A sender missing from the list must not reach the engine.
        receive("000999", "Advert");
        assertTrue(SmsBalanceUpdater.ForceUpdate(app));
        ShadowLooper.idleMainLooper();
        // Of the two replies from a listed sender only the first is passed on, as the single
        // recorded call shows.
        receive("000101", "Balance: 5");
        receive("000101", "again");
        assertEquals(List.of("OnBalanceSmsReceived(000101, Balance: 5)"), EngineRecorder.calls());

        // Stop must undo each effect of Start, after which ForceUpdate returns false.
        SmsBalanceUpdater.Stop(app);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SmsBalanceUpdater.class)));
        assertNull(prefs.getString("SmsBalanceUpdater.PhoneNumber", null));
        assertFalse(SmsBalanceUpdater.ForceUpdate(app));
    }

    @Test
    public void onlyAWholeListedSenderIsTakenAndKeptFromOtherReceivers() {
        // Counts the SMS broadcasts that reach a second receiver, to see which ones the updater
        // lets through.
        final List<String> passedOn = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                passedOn.add("sms");
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        SmsBalanceUpdater.Start(app, "000100", "balance", "|000100|000101|");

        // "00010" is a prefix of the listed "000100" but not a whole entry between bars, so only
        // "000101" may be taken.
        String[] senders = { "00010", "000101" };
        for (String sender : senders) {
            SmsBalanceUpdater.ForceUpdate(app);
            ShadowLooper.idleMainLooper();
            receive(sender, "from " + sender);
        }
        assertEquals(List.of("OnBalanceSmsReceived(000101, from 000101)"), EngineRecorder.calls());
        // The taken SMS is kept from the other receiver while the unlisted one reaches it, so
        // exactly one gets through.
        assertEquals(1, passedOn.size());
    }

    private String lastSms() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms.getDestinationAddress() + " " + sms.getText();
    }

    private void receive(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { deliverPdu(from, body) });
        intent.putExtra("format", "3gpp");
        // Sent ordered, as the platform sends SMS_RECEIVED, so a receiver can abort it before
        // lower receivers see it; idling delivers it at once.
        app.sendOrderedBroadcast(intent, null);
        ShadowLooper.idleMainLooper();
    }

    /** An SMS-DELIVER PDU in UCS-2 from a national number of digits. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte, the first in the low nibble, and an odd count fills the
        // last high nibble with 0xF: "000101" gives 0x00 0x10 0x10, and "00010" gives 0x00 0x10
        // 0xF0.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] { 0x42, 0x10, 0x10, 0, 0, 0, 0 }); // 2024-01-01 00:00:00
        // UTF-16BE gives two bytes per character and the length byte counts them, so "Balance: 5"
        // writes 20; ByteArrayOutputStream.write keeps only the low eight bits, so a body past 127
        // characters would wrap the length.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }
}
