package com.norvivel.android.mdm.safeclient.base.receivers;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;

import org.json.JSONException;

/**
 * One received text message, with the bodies of all its PDUs joined (a long SMS arrives as
 * several PDUs from the same sender). toJSONCursor() gives the row kept in the "messages"
 * collection, with the keys the daemon uses for its own rows: body, sender, received_at, index.
 */
public class LongSMS {

    private final int index;
    private final StringBuilder body;
    private final String sender;
    private final long receivedAt;

    public LongSMS(int index, String body, String sender, long receivedAt) {
        this.index = index;
        this.body = new StringBuilder(body == null ? "" : body);
        this.sender = sender;
        this.receivedAt = receivedAt;
    }

    /**
     * Adds the text of the next PDU of the same message.
     */
    public void append(String part) {
        if (part != null) {
            body.append(part);
        }
    }

    public int getIndex() {
        return index;
    }

    public String getBody() {
        return body.toString();
    }

    public String getSender() {
        return sender;
    }

    /**
     * Epoch milliseconds.
     */
    public long getReceivedAt() {
        return receivedAt;
    }

    public JSONCursor toJSONCursor() throws JSONException {
        JSONCursor row = new JSONCursor();
        row.put("body", getBody());
        row.put("sender", sender);
        row.put("received_at", receivedAt);
        row.put("index", index);
        return row;
    }
}
