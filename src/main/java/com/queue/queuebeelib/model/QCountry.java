package com.queue.queuebeelib.model;

import java.io.Serializable;

/**
 * A country the queue system serves, as listed by the server: its code (e.g. "MY") and name.
 */
public class QCountry implements Serializable {
    private String name = "";
    private String code = "";

    public String getName() { return name; }
    public String getCode() { return code; }

    public void setName(String name) { this.name = name; }
    public void setCode(String code) { this.code = code; }
}
