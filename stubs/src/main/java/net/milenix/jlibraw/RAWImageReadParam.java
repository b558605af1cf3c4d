/*
 * Stand-in for the native LibRaw binding (net.milenix.jlibraw): an ImageIO reader for camera RAW
 * files that hands decoding to Debian's LibRaw tools (package libraw-bin: dcraw_emu, raw-identify).
 */
package net.milenix.jlibraw;

import javax.imageio.ImageReadParam;

/** How a RAW file is developed: white balance, brightness and highlight handling. */
public class RAWImageReadParam extends ImageReadParam {

    private boolean cameraWhiteBalance = true;
    private float brightness = 1.0f;
    private int highlightMode = 0;

    public boolean isCameraWhiteBalance() {
        return cameraWhiteBalance;
    }

    /** Use the white balance the camera recorded (true) or average the whole image (false). */
    public void setCameraWhiteBalance(boolean cameraWhiteBalance) {
        this.cameraWhiteBalance = cameraWhiteBalance;
    }

    public float getBrightness() {
        return brightness;
    }

    /** Brightness factor, 1 is normal. */
    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public int getHighlightMode() {
        return highlightMode;
    }

    /** 0 clips highlights, 1 leaves them unclipped, 2 blends, 3 to 9 rebuild them. */
    public void setHighlightMode(int highlightMode) {
        if (highlightMode < 0 || highlightMode > 9) {
            throw new IllegalArgumentException("Highlight mode must be 0 to 9");
        }
        this.highlightMode = highlightMode;
    }
}
