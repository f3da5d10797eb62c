/*
 * Holds one user's account details; the constructors fill them, Copy duplicates them into a new
 * object, and isLogin reports the login flag except for one fixed id that always reads as logged
 * out.
 */
package com.queue.queuebeelib.model;

import android.content.Context;

import java.io.Serializable;

public class QUser implements Serializable
{
    private String  id;
    private String  name;
    private String  email;
    private String  phone;
    private String  password;
    private String  encpassword;
    /**
     * Boxed flag, null unless set by the eight-argument constructor or setLogin, so isLogin can
     * return null.
     */
    private Boolean isLogin;

    private int nLoginType = 0;

    public QUser()
    {
        this.name = "";
        this.email = "";
        this.password = "";
        this.encpassword = "";
    }

    /**
     * Uses the email as the id and leaves isLogin null; neither parameterised constructor stores
     * the context.
     */
    public QUser(Context context, String name, String email, String password, String encpassword, String phone)
    {
        this.id = email;
        this.name = name;
        this.email = email;
        this.password = password;
        this.encpassword = encpassword;
        this.phone = phone;
    }

    public QUser(Context context, String id, String name, String email, String password, String encpassword, String phone, Boolean isLogin)
    {
        this.id = id;
        this.name = name;
        this.email = email;
        this.password = password;
        this.encpassword = encpassword;
        this.phone = phone;
        this.isLogin = isLogin;
    }

    /**
     * Field values are shared with this object, which holds since String and Boolean are
     * immutable; the copy's nLoginType stays at its default 0.
     */
    public QUser Copy()
    {
        QUser user = new QUser();
        user.id = this.id;
        user.name = this.name;
        user.email = this.email;
        user.phone = this.phone;
        user.password = this.password;
        user.encpassword = this.encpassword;
        user.isLogin = this.isLogin;

        return user;
    }

    /**
     * True only when name, email and encpassword are all non-null; id, phone and password are not
     * checked.
     */
    private boolean isParamValid()
    {
        if (this.name == null || this.email == null || this.encpassword == null)
            return false;
        return true;
    }

    public void setId(String id) {this.id = id; }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setEncPassword(String encpassword)
    {
        this.encpassword = encpassword;
    }

    public void setPassword(String password) {this.password = password; }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setLogin(Boolean login)
    {
        this.isLogin = login;
    }

    public void setLoginType(int logintype) { this.nLoginType = logintype; }

    public String getId() { return this.id; }

    public String getName()
    {
        return this.name;
    }

    public String getEmail()
    {
        return this.email;
    }

    public String getEncPassword()
    {
        return this.encpassword;
    }

    public String getPassword() { return this.password; }

    public String getPhone() {return this.phone;}

    public Boolean isLogin()
    {
        // The id dummy@acc always reports false whatever flag is stored.
        if (id.compareTo("dummy@acc") == 0)
            return false;

        return this.isLogin;
    }

    public int getLoginType() { return nLoginType; }
}
