/*
 * Returns a five-digit number from SecureRandom: nextInt(90000) gives 0 to 89999, which is shifted
 * to 10000 to 99999.
 */
package com.ralmevex.selfservice.utils;

import java.security.SecureRandom;
import java.util.Random;

public class RandomNumber {
    public static  Integer generateRandomNumber(){
        int start = 10000;
        int end = 99999;
        Random r = new SecureRandom();
        return r.nextInt(end - start + 1) + start;
    }
}
