/*
 * Holds one partner's name and code, taken from NAMA and RAKAN.
 */
package com.peltatro.training;

public class Partner {

    String name = null;
    String code = null;
}
