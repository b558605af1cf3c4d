package se.dradedex.milenix;

import javax.swing.Icon;

/**
 * Colour flags (labels) that can be set on album objects. The names are written as they are to
 * the XMP label property, the same colour labels that other photo programs use.
 */
public enum Flag {
    NoFlag,
    Red,
    Yellow,
    Green,
    Blue,
    Purple;

    /**
     * Icon of the flag when it is not selected (e.g. on filter buttons).
     */
    public Icon getIcon() {
        return Icons.small("flag-" + name().toLowerCase() + "-gray");
    }

    /**
     * Icon of the flag when it is selected or set on an object.
     */
    public Icon getSelectedIcon() {
        return Icons.small("flag-" + name().toLowerCase());
    }

    @Override
    public String toString() {
        return Msg.get("flag." + name());
    }
}
