/*
 * Holds auto-login settings and credentials in private fields without accessors; autologin
 * defaults to true.
 */
package com.queue.queuebeelib.model;

import java.io.Serializable;

public class QUserProfile implements Serializable
{
    private boolean autologin = true;
    private String username = "";
    private String password = "";
    private String encryptedpassword = "";
}
