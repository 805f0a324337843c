// Stand-in for the cloud storage SDK's AVException: a failure with the server's code.
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(int code, String message) {
        super(code + ": " + message);
    }
}
