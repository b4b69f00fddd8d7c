package com.ralmevex.selfservice.constant;

/**
 * General constants. The Volley values are boxed: some callers call intValue() on them.
 * With a 5000 ms timeout and 2 retries the attempts wait 5000, 10000 and then 20000 ms.
 */
public class CsGeneral {
    public static final Integer VOLLEY_TIME_OUT = 5000;
    public static final Integer VOLLEY_RETRY = 2;
}
