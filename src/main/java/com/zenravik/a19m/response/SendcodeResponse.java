package com.zenravik.a19m.response;

/**
 * Reply of the SMS, login and purchase calls: {code, msg, data}. code 1 is success, and data is
 * the user after a login.
 */
public class SendcodeResponse {
    private int code;
    private String msg;
    private UserResponse data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public UserResponse getData() {
        return data;
    }
}
