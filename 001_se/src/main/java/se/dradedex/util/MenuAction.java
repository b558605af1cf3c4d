package se.dradedex.util;

import javax.swing.Action;

/**
 * An action as a menu item shows it: the target's name, accelerator and state, without its
 * toolbar icon and tool tip.
 */
public class MenuAction extends AliasAction {

    public MenuAction(Action target) {
        super(target);
    }

    @Override
    public Object getValue(String key) {
        if (SMALL_ICON.equals(key) || LARGE_ICON_KEY.equals(key) || SHORT_DESCRIPTION.equals(key)) {
            return null;
        }
        return super.getValue(key);
    }
}
