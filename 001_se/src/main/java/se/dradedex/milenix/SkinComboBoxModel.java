package se.dradedex.milenix;

import javax.swing.DefaultComboBoxModel;

/**
 * The skins of the skin chooser, always followed by one more entry, moreSkins, which leads to the
 * web site's skins page and is never selected itself.
 */
public class SkinComboBoxModel extends DefaultComboBoxModel {

    /** The last entry: shown as a link to more skins. */
    public static final Object moreSkins = new Object() {
        @Override
        public String toString() {
            return Msg.get("ui.downloadSkins");
        }
    };

    @Override
    public int getSize() {
        return super.getSize() + 1;
    }

    @Override
    public Object getElementAt(int index) {
        return index == super.getSize() ? moreSkins : super.getElementAt(index);
    }

    @Override
    public int getIndexOf(Object anObject) {
        return anObject == moreSkins ? super.getSize() : super.getIndexOf(anObject);
    }
}
