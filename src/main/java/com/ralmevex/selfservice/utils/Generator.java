/*
 * Builds reference numbers by replacing a known three-digit account prefix with one letter and
 * then appending a bill number or tick count written in base 36 and upper-cased.
 */
package com.ralmevex.selfservice.utils;

import io.sentry.Sentry;

public class Generator {
    private static final String[] ACC_CODE = {"050","051","052","053","054","055","056"};
    private static final String[] ACC_NCODE = {"A","B","C","D","E","F","G"};
    private static final String[]  BILL_CODE = {"0101", "0201", "0301", "0401", "0501", "0601", "0701", "0801", "0901", "1001", "1101", "1201"};
    private static final String[] BILL_NCODE = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l"};

    private static String constructAccNo(String accno) {
        // Substitute the first 3 digits of the account number with a single letter
        for (int i = 0; i < ACC_CODE.length; i++) {
            // substring(0,3) throws when accno is shorter than three characters; for "0521234" the
            // match at index 2 yields "C1234".
            if (ACC_CODE[i].equals(accno.substring(0,3))) {
                return ACC_NCODE[i] + accno.substring(3);
            }
        }
        // With no matching prefix the result is null, which refNo and refNo2 concatenate as the
        // text "null".
        return null;
    }

    public static String constructBillNoOld(String billno) {
        // Substitute the first 4 digits of the bill number with a single letter
        for (int i = 0; i < BILL_CODE.length; i++) {
            if (BILL_CODE[i].equals(billno.substring(0,4))) {
                return BILL_NCODE[i] + billno.substring(4);
            }
        }
        return null;
    }

    private static String constructBillNo(String billno) {
        String no;
        try {
            // Bill "123456" becomes "2n9c" in base 36 and "2N9C" after upper-casing; non-numeric
            // input or input outside the int range falls back to "XXXXXX".
            no = Integer.toString(Integer.parseInt(billno), 36);
        } catch (Exception e) {
            Sentry.captureException(e);
            no = "XXXXXX";
        }
        return no.toUpperCase();
    }

    public static String refNo(String accno, String billno) {
        /* Refno is generated from 2 properties :
         * Account number
         * Billing date
         */
        return constructAccNo(accno) + constructBillNo(billno);
    }

    public static String refNo2(String accno, String tick) {
        /* Refno is generated from 2 properties
         * Account number
         * Current System ticks
         */
        return constructAccNo(accno) + constructTick(tick);
    }

    private static String constructTick(String tick) {
        String no;
        try {
            // Same conversion as constructBillNo but over long, so values beyond the int range
            // fit; failures print to stdout instead of going to Sentry.
            no = Long.toString(Long.parseLong(tick), 36);
        } catch (Exception e) {
            System.out.println("Unable to construct tick.");
            no = "XXXXXX";
        }
        return no.toUpperCase();
    }

    public static String refNo3(String tick) {
        return constructTick(tick);
    }
}
