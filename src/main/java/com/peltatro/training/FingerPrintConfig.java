/*
 * An IC number plus caller-set flags; each defaults to null or false.
 */
package com.peltatro.training;

public class FingerPrintConfig {
    String icno = null;
    boolean showsearch = false, doublecheck = false, istrainer = false;
    boolean isregister = false;
    boolean canregister = false;
    boolean readonly = false;
}
