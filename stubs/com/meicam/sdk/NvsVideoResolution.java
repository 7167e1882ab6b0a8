/* Video SDK stand-in (not served by any registry): a timeline's picture size. */
package com.meicam.sdk;

public class NvsVideoResolution {
    public int imageWidth;
    public int imageHeight;
    public NvsRational imagePAR;
}
