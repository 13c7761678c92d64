package com.norvivel.android.shared;

import java.io.Serializable;

/**
 * A JSON document carried as text inside a Bundle between the client and the vendor's own apps,
 * so that both sides only need this class and no shared JSON type.
 */
public class RemoteJSON implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String json;

    public RemoteJSON(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }
}
