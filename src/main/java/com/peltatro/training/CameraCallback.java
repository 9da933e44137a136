/*
 * Groups mutable state for a camera step: a counter, a time value, two bitmaps, a list of byte
 * arrays, a continue flag and a CameraTemplateVerify.
 */
package com.peltatro.training;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class CameraCallback {
    int test = 5;
    long milli = 0;
    Bitmap initial = null;
    Bitmap second = null;
    ArrayList<byte[]> byteList = new ArrayList<>();
    boolean cont = true;
    CameraTemplateVerify cp = null;
}
