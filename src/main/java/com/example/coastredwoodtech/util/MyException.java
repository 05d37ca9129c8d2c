/*
 * Declares a checked exception with no extra state.
 */
package com.example.coastredwoodtech.util;

public class MyException extends Exception {
    public MyException(){}

    /**
     * Package-private, so only classes in this package can create it with a message.
     */
    MyException(String content){
        super(content);
    }
}
