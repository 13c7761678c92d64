/*
 * Orders SMS messages by ascending timestamp, and messages with equal timestamps by ascending id,
 * returning 0 only when both are equal.
 */
package com.norvivel.android.mdm.safeclient.main;

import com.norvivel.android.mdm.safeclient.base.messaging.sms.SMSMessage;

import java.util.Comparator;

class SMSMessageKernel implements Comparator<SMSMessage> {
    SMSMessageKernel() {
    }

    @Override
    public int compare(SMSMessage o1, SMSMessage o2) {
        // Comparing with < and > rather than by subtraction cannot overflow.
        if (o1.getTimestamp() == o2.getTimestamp()) {
            if (o1.getId() < o2.getId()) {
                return -1;
            }else if (o1.getId() > o2.getId()) {
                return 1;
            }
            return 0;
        }


        if (o1.getTimestamp() < o2.getTimestamp()) {
            return -1;
        } else {
            return 1;
        }
    }
}
