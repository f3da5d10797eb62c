/*
 * Carries one comment's sender details (name, email, phone) and its title and text as private
 * string fields, read and written only through paired getters and setters.
 */
package com.queue.queuebeelib.model;

/**
 * A comment to the app's team, as the comment form fills it.
 */
public class QComment {
    /**
     * Each field starts as the empty string, so a getter called before its setter returns ""
     * rather than null.
     */
    private String name = "";
    private String email = "";
    private String phone = "";
    private String title = "";
    private String content = "";

    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getTitle() { return title; }
    public String getContent() { return content; }

    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
}
