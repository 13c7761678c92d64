package com.norvivel.android.mdm.safeclient.base.messaging.sms;

import android.database.Cursor;
import android.telephony.SmsMessage;

public class SMSMessage {
    private final long _id;
    private final long _timestamp;
    private final String _address;
    private final String _messageBody;
    
    public SMSMessage(Cursor cursor) {
        this(
            cursor.getLong(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_ID)),
            cursor.getString(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_ADDRESS)),
            cursor.getLong(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_DATE)),
            cursor.getString(cursor.getColumnIndexOrThrow(SMSManager.CURSOR_COLUMN_BODY))
            );
    }       
    
    private SMSMessage(long id, String address, long timestamp, String messageBody) {     
        this._id = id;
	this._address = address;
	this._timestamp = timestamp;
        this._messageBody = messageBody;        
    }
    
    public SMSMessage(SmsMessage smsMessage) {
        this._id = smsMessage.getIndexOnIcc();
        this._messageBody = smsMessage.getMessageBody();
        this._timestamp = smsMessage.getTimestampMillis();
        this._address = smsMessage.getOriginatingAddress();        
    }
	
    public long getId() {
        return this._id;
    }
    
    public String getBody() {
        return this._messageBody;
    }
    
    public long getTimestamp() {
	return this._timestamp;
    }
    
    public String getSenderAddress() {
        return this._address;
    }
}
