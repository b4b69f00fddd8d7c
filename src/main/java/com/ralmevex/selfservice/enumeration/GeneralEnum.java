/*
 * Groups the three ToastType levels, INFO, WARNING and ERROR, inside one holder class.
 */
package com.ralmevex.selfservice.enumeration;

public class GeneralEnum {
    public enum ToastType {
        INFO,
        WARNING,
        ERROR
    }

}
