package se.dradedex.milenix;

/**
 * Which IPTC field provides an image's title when it has none of its own.
 */
public enum TitleSource {
    IPTCObjectName,
    IPTCHeadline;

    @Override
    public String toString() {
        return Msg.get("ui." + name());
    }
}
