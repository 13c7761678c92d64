package com.norvivel.android.mdm.safeclient.base.messaging.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;

import java.util.LinkedList;

public class SMSManager {

    private static final Uri
            SMS_CONTENT_URI =   Uri.parse("content://sms"),
            FOLDER_INBOX =      Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
                
    public static final String
            CURSOR_COLUMN_ID =          "_id",
            CURSOR_COLUMN_ADDRESS =     "address",
            CURSOR_COLUMN_DATE =        "date",
            CURSOR_COLUMN_BODY =        "body";

    private final Context _context;
    
    public SMSManager(Context context) {
        this._context = context;
    }
    
    private Cursor getAllMessages(Uri folder) {
        return this._context.getContentResolver().query(folder, null, null, null, CURSOR_COLUMN_ID);
    }
    
    public void send(String msisdn, String message) {        
        SmsManager sms = SmsManager.getDefault();
        MDMLogger.writeInfo("MDMClient", "Sending SMS message: {\"body\":\""+message+"\",\"to\":\""+ msisdn+"\"}");
        sms.sendTextMessage(msisdn, null, message, null, null);
    }
    
    private void debug(String text) {
        MDMLogger.writeInfo(MDMLogger.LOG_TAG_MDM_DAEMON, getClass().getName() + " : " + text);
    }
    
    public SMSMessage[] find() {           
        LinkedList<SMSMessage> entrys = new LinkedList<SMSMessage>();        
        try {
            try (Cursor cursor = this.getAllMessages(SMSManager.FOLDER_INBOX) ) {
                this.debug(cursor.getCount() + " SMS messages in inbox.");

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        entrys.add(new SMSMessage(cursor));

                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {

        }
        SMSMessage[] msgs = new SMSMessage[entrys.size()];
        int i = 0; 
        for (SMSMessage e : entrys) { msgs[i++] = e; }
        return msgs;
    }
        
}
