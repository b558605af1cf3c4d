package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import se.dradedex.util.Multilingual;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The user texts of the program, read from the program directory's texts/texts*.properties in the
 * current default locale. Objects handed to maintainTranslated get their annotated fields
 * (@Text, @ToolTipText, @Title, @TabTitle, @Icon) labelled now and again after every language
 * change; a "~" in a key stands for the field's name.
 */
public class Msg {

    private static volatile SmartResourceBundle bundle;
    /** Weakly held, so a closed window that was translated can still be collected. */
    private static final List<WeakReference<Object>> maintained = new ArrayList<WeakReference<Object>>();

    private Msg() {
    }

    private static volatile File bundleDir;

    /** The texts, read again when the program directory has been changed (-programDirectory). */
    private static SmartResourceBundle getBundle() {
        SmartResourceBundle b = bundle;
        if (b == null || !Config.getConfig().progDir.equals(bundleDir)) {
            reloadBundle();
            b = bundle;
        }
        return b;
    }

    /**
     * Re-reads the texts for the current default locale, which Config.setLanguage has just set.
     */
    public static void reloadBundle() {
        File dir = Config.getConfig().progDir;
        bundle = SmartResourceBundle.getBundle(dir, "texts/texts");
        bundleDir = dir;
    }

    /**
     * The text of a key, formatted with MessageFormat when arguments are given. A missing key is
     * logged and given back as "!key!", so a window still opens with one text short.
     */
    public static String get(String key, Object... args) {
        String text;
        try {
            text = getBundle().getString(key);
        } catch (MissingResourceException ex) {
            MileNix.logger.warning("Missing text: " + key);
            return '!' + key + '!';
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static String getString(String key) {
        return get(key);
    }

    /**
     * A text of a plug-in or other outside code: looked up first in the bundle "texts/texts" of
     * the owner's package on the owner's class loader (e.g. welderio/texts/texts_sv.properties in
     * the plug-in's jar), then among the program's texts.
     */
    public static String getString(Object owner, String key) {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        String pkg = c.getPackage() != null ? c.getPackage().getName() + "." : "";
        try {
            return ResourceBundle.getBundle(pkg + "texts.texts", Locale.getDefault(), c.getClassLoader()).getString(key);
        } catch (MissingResourceException ex) {
            return get(key);
        }
    }

    /** The names of the character sets this Java runtime supports, in name order. */
    public static String[] getCharsetNames() {
        return Charset.availableCharsets().keySet().toArray(new String[0]);
    }

    /**
     * Labels the object's annotated fields now and after every language change (see setTexts()).
     */
    public static void maintainTranslated(Object obj) {
        setTexts(obj);
        synchronized (maintained) {
            maintained.add(new WeakReference<Object>(obj));
        }
    }

    /**
     * Labels all objects handed to maintainTranslated again, in the language now loaded.
     */
    public static void setTexts() {
        List<Object> objects = new ArrayList<Object>();
        synchronized (maintained) {
            for (int i = maintained.size() - 1; i >= 0; i--) {
                Object o = maintained.get(i).get();
                if (o == null) {
                    maintained.remove(i);
                } else {
                    objects.add(0, o);
                }
            }
        }
        for (Object o : objects) {
            setTexts(o);
        }
    }

    /**
     * Sets the texts, tool tips, titles, tab titles and icons of the object's annotated fields,
     * including those declared in its superclasses, and tells the fields (and the object) that are
     * Multilingual that the language was updated.
     */
    public static void setTexts(Object obj) {
        for (Class c = obj.getClass(); c != null && c != Object.class && !c.getName().startsWith("javax.swing.")
                && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isSynthetic() || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(obj);
                } catch (Exception ex) {
                    continue;
                }
                if (value == null) {
                    continue;
                }
                String name = field.getName();
                Text text = field.getAnnotation(Text.class);
                if (text != null) {
                    String s = get(key(text.value(), name)) + text.postfix();
                    if (value instanceof Action) {
                        ((Action) value).putValue(Action.NAME, s);
                    } else {
                        invoke(value, "setText", s);
                    }
                }
                ToolTipText toolTip = field.getAnnotation(ToolTipText.class);
                if (toolTip != null) {
                    String s = get(key(toolTip.value(), name));
                    if (value instanceof Action) {
                        ((Action) value).putValue(Action.SHORT_DESCRIPTION, s);
                    } else if (value instanceof JComponent) {
                        ((JComponent) value).setToolTipText(s);
                    }
                }
                Title title = field.getAnnotation(Title.class);
                if (title != null) {
                    invoke(value, "setTitle", get(key(title.value(), name)));
                }
                TabTitle tabTitle = field.getAnnotation(TabTitle.class);
                if (tabTitle != null && value instanceof Component) {
                    String s = get(key(tabTitle.value(), name));
                    Component comp = (Component) value;
                    // JTabbedPane.add(Component) titles a tab by the component's name, so a panel
                    // added later gets this title too.
                    comp.setName(s);
                    Container parent = comp.getParent();
                    if (parent instanceof JTabbedPane) {
                        int index = ((JTabbedPane) parent).indexOfComponent(comp);
                        if (index >= 0) {
                            ((JTabbedPane) parent).setTitleAt(index, s);
                        }
                    }
                }
                Icon icon = field.getAnnotation(Icon.class);
                if (icon != null) {
                    javax.swing.Icon ic = Icons.get(icon.value());
                    if (value instanceof Action) {
                        ((Action) value).putValue(Action.SMALL_ICON, ic);
                    } else {
                        try {
                            Method m = value.getClass().getMethod("setIcon", javax.swing.Icon.class);
                            m.setAccessible(true);
                            m.invoke(value, ic);
                        } catch (Exception ex) {
                            MileNix.logger.warning("Can't set icon of " + name + ": " + ex);
                        }
                    }
                }
                if (value instanceof Multilingual && value != obj && !name.startsWith("this$")) {
                    ((Multilingual) value).languageUpdated();
                }
            }
        }
        if (obj instanceof Multilingual) {
            ((Multilingual) obj).languageUpdated();
        }
    }

    private static String key(String key, String fieldName) {
        return key.replace("~", fieldName);
    }

    private static void invoke(Object target, String methodName, String arg) {
        try {
            Method m = target.getClass().getMethod(methodName, String.class);
            m.setAccessible(true);
            m.invoke(target, arg);
        } catch (Exception ex) {
            MileNix.logger.warning("Can't " + methodName + " on " + target.getClass().getName() + ": " + ex);
        }
    }
}
