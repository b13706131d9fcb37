/*
 * Carries request credentials (token, login, password, mail) as strings fixed at construction;
 * subclasses add fields and extend isValid.
 */
package com.allenix.routelist.dto;

public class BaseDto {

    protected String token;
    protected String mail;
    protected String password;
    protected String login;

    public BaseDto(String token, String login, String password, String mail) {
        this.token = token;
        this.mail = mail;
        this.password = password;
        this.login = login;
    }

    public String getToken() {
        return token;
    }

    public String getMail() {
        return mail;
    }

    public String getPassword() {
        return password;
    }

    public String getLogin() {
        return login;
    }

    /**
     * False only when token, password and login are all null or empty; one non-empty value
     * suffices and mail is never checked, so an empty token with login "u" passes.
     */
    public boolean isValid() {
        if (token == null || "".equals(token)) {
            if(password == null || "".equals(password)){
                if(login==null || "".equals(login)){
                    return false;
                }
            }
        }
        return true;
    }
}
