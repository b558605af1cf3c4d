package se.dradedex.milenix;

/**
 * The largest size videos are converted to (the video keeps its proportions), or the video's
 * own size.
 */
public enum VideoResolution {
    original(0, 0),
    qvga(320, 240),
    vga(640, 480),
    hd720(1280, 720),
    hd1080(1920, 1080);

    private final int width;
    private final int height;

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return this == original ? Msg.get("ui.originalVideoResolution") : width + " x " + height;
    }
}
