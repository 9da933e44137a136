/*
 * Width, height and a byte array holding the image data.
 */
package com.peltatro.training;

public class GreyScaleImage {
    int width;
    int height;
    byte[] data;
}
