/*
 * Copies values between a bean's public getters and setters and either Swing components held in
 * the fields of a container object or a map of strings. getProperties(bean, container) calls each
 * matching getter and pushes the result into the component stored in the field of the same name,
 * and setProperties(bean, container) goes the other way, choosing a conversion from both the
 * setter's parameter type and the component type. The Properties versions turn values into strings
 * (lists joined by commas, colors as hex, enums by name, @Bean sub-beans under a "name." prefix)
 * and parse them back by setter type. An instance keeps a list of UIs and listeners: readModel
 * fills every UI and then fires modelRead, while writeModel fires writeModel before copying every
 * UI into the bean. A thread-local flag is raised only while components are being filled from a
 * bean.
 */
package se.dradedex.util;

import java.awt.Color;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.Unbound;

/**
 *
 * Use getProperties and setProperties to bind a simple class
 * having getters and setters to swing GUI components.
 *
 * Usage:
 *
 * To set the GUI components from the properties of the bean:
 *
 * BeanBinder.getProperties(bean, jComponentHolder);
 *
 * To set the properties of the bean from the GUI components:
 *
 * BeanBinder.setProperties(bean, jComponentHolder);
 *
 * Components are matched by the names of the non-private, non-protected
 * fields of jComponentHolder. Supported components:
 * JTextComponent, JSlider, JSpinner, JComboBox, JCheckBox, JColorSelector,
 * ButtonGroup, PersistentList, PersistentChoice.
 */
public class BeanBinder {
  /**
   * Created on first add. Adding skips listeners already present by equals, while removal matches
   * by identity only.
   */
  private List<BinderListener> listeners;
  /**
   * Each registered UI is filled by readModel and read back by writeModel, in registration order.
   */
  private List<Container> uis = new ArrayList<Container>();

  public void addBinderListener(BinderListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<BinderListener>();
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /**
   * Removal works on a copy that then replaces the field, so a fire loop already iterating the old
   * list finishes undisturbed.
   */
  public void removeBinderListener(BinderListener listener) {
    if (listeners != null) {
      List<BinderListener> clone =
        new ArrayList<BinderListener>(listeners);
      Iterator<BinderListener> it = clone.iterator();
      while (it.hasNext()) {
        if (it.next() == listener) {
          it.remove();
          listeners = clone;
          return;
        }
      }
    }
  }

  /**
   * Adds each UI not already present, by equals; duplicates inside the same call are also
   * collapsed by the contains check.
   */
  public void addUI(Container... newUIs) {
    if (uis == null) {
      uis = new ArrayList<Container>();
    }
    for (Container ui : newUIs) {
      if (!uis.contains(ui)) {
        uis.add(ui);
      }
    }
  }

  public void addUI(Container ui) {
    if (uis == null) {
      uis = new ArrayList<Container>();
    }
    if (!uis.contains(ui)) {
      uis.add(ui);
    }
  }

  /**
   * Matches by identity and uses the same copy-and-replace as removeBinderListener.
   */
  public void removeUI(Object ui) {
    if (uis != null) {
      List clone = new ArrayList(uis);
      Iterator it = clone.iterator();
      while (it.hasNext()) {
        if (it.next()  == ui) {
          it.remove();
          uis = clone;
          return;
        }
      }
    }
  }

  /**
   * Runs before writeModel reads the components, so listeners can still change component contents
   * that are about to be copied into the bean.
   */
  protected void fireWriteModel() {
    if (listeners != null) {
      for (BinderListener listener : listeners) {
        listener.writeModel();
      }
    }
  }

  /**
   * Runs only after every UI has been filled from the bean by readModel.
   */
  protected void fireModelRead() {
    if (listeners != null) {
      for (BinderListener listener : listeners) {
        listener.modelRead();
      }
    }
  }

  /**
   * Print information about bean and jComponentHolder
   */
  @SuppressWarnings("unchecked")
  public static void debug(
    Object bean, Object jComponentHolder) throws Exception {
    // Prints getter-derived names with the prefix stripped and the initial case kept, so getClass
    // appears as "Class"; then prints each package, public or default-access field of the holder
    // that holds a JComponent.
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    System.out.println("Properties of bean:");
    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      if (name.startsWith("get") || name.startsWith("is")) {
        String property;
        if (name.startsWith("get")) {
          property = name.substring(3);
        } else {
          property = name.substring(2);
        }
        System.out.println(property);
      }
    }
    System.out.println("GUI componnents:");
    Class guiClass = jComponentHolder.getClass();
    Field[] fields = getFields(guiClass);
    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].getName();
      fields[i].setAccessible(true);
      int mods = fields[i].getModifiers();
      if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
        continue;
      }
      Object comp = fields[i].get(jComponentHolder);
      if (comp instanceof JComponent) {
        System.out.println(name + " " + comp.getClass().getName());
      }
    }
  }



  /**
   * Populates the jComponets in each of the holders with properties
   * from bean.
   */
  public static void getProperties(Object bean, List<Container> holders) throws Exception {
    // Holders are filled in list order, so a later holder sees the same bean values as an earlier
    // one.
    for (Container holder : holders) {
      getProperties(bean, holder);
    }
  }

  public void readModel(Object bean) throws Exception {
    getProperties(bean, uis);
    fireModelRead();
  }

  public void writeModel(Object bean) {
    fireWriteModel();
    setProperties(bean, uis);
  }

  /**
   * Set at the start of getProperties(bean, container) and removed in its finally block, so
   * isSynchingUI is true only on that thread while components are being filled; component
   * listeners fired by setText or setValue can check it to avoid writing back into the bean.
   */
  private static final ThreadLocal<Boolean> synchingUI = new ThreadLocal<Boolean>();

  /**
   * For each non-private, non-protected JComponent or ButtonGroup field, scans all public bean
   * methods for get<field> or is<field> compared case-insensitively; e.g. field "width" matches
   * getWidth or isWidth. Any checked exception from reflection becomes a BeanBinderException.
   */
  @SuppressWarnings("unchecked")
  public static void getProperties(
    Object bean, Container jComponentHolder) {
    try {
      synchingUI.set(Boolean.TRUE);
      Class beanClass = bean.getClass();
      Method[] methods = beanClass.getMethods();
      Class guiClass = jComponentHolder.getClass();
      Field[] fields = getFields(guiClass);
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        String getName = "get" + name;
        String isName = "is" + name;
        fields[i].setAccessible(true);
        int mods = fields[i].getModifiers();
        if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
          continue;
        }
        Object comp = fields[i].get(jComponentHolder);
        if (!(comp instanceof JComponent)
          && !(comp instanceof ButtonGroup)) {
          continue;
        } for (int j = 0; j < methods.length; j++) {
          String metName = methods[j].getName();
          if (metName.equalsIgnoreCase(getName) ||
            metName.equalsIgnoreCase(isName)) {
            Object ret = methods[j].invoke(bean);
            // A null getter result becomes "", so the toString calls below have something to work
            // on and a text field is cleared.
            if (ret == null) {
              ret = "";
            }
            if (comp instanceof JTextComponent) {
              if (ret instanceof Set) {
                ret = StringUtil.setToString((Set)ret);
              }
              ((JTextComponent)comp).setText(ret.toString());
            } else if (comp instanceof JComboBox) {
              // Looks for an item equal to the value first and selects it only when the index
              // differs, avoiding a repeated selection; if no item matches, the raw value is
              // handed to setSelectedItem.
              final JComboBox jc = (JComboBox)comp;
              boolean setOk = false;
              for (int k = 0; k < jc.getItemCount(); k++) {
                Object item = jc.getItemAt(k);
                if (item.equals(ret)) {
                  if (jc.getSelectedIndex() != k) {
                    jc.setSelectedIndex(k);
                  }
                  setOk = true;
                  break;
                }
              }
              if (!setOk) {
                jc.setSelectedItem(ret);
              }
            } else if (comp instanceof JSlider) {
              JSlider js = (JSlider)comp;
              // Non-Integer values, including the "" used for null, leave the slider unchanged.
              if (ret instanceof Integer) {
                js.setValue(((Integer)ret).intValue());
              }
            } else if (comp instanceof JSpinner) {
              ((JSpinner)comp).setValue(ret);
            } else if (comp instanceof JCheckBox) {
              ((JCheckBox)comp).setSelected(
                "true".equals(ret.toString()));
            } else if (comp instanceof JColorSelector) {
              JColorSelector cs = (JColorSelector)comp;
              if (ret instanceof Color) {
                cs.setColor((Color)ret);
              } else {
                cs.setColor(ret.toString());
              }
            } else if (comp instanceof ButtonGroup) {
              ButtonGroup bg = (ButtonGroup)comp;
              Enumeration buttons = bg.getElements();
              while (buttons.hasMoreElements()) {
                AbstractButton button = (AbstractButton)buttons.nextElement();
                // Selects the first button whose action command equals the value's string form;
                // with no match the group's selection is left as it was.
                String ac = button.getActionCommand();
                if (ac != null && ac.equals(ret.toString())) {
                  bg.setSelected(button.getModel(), true);
                  break;
                }
              }
            } else if (comp instanceof PersistentList) {
              ((PersistentList)comp).setContent(ret instanceof java.util.List ? (java.util.List)ret : new ArrayList());
            } else if (comp instanceof PersistentChoice) {
              ((PersistentChoice)comp).setChoice((String)ret);
            }
          }
        }
        // Self-binding components load their own state after any standard handling above.
        if (comp instanceof Bindeable) {
          ((Bindeable)comp).loadStateFromBean(bean);
        }
      }
    } catch (IllegalAccessException ex) {
      throw new BeanBinderException(ex);
    } catch (InvocationTargetException ex) {
      throw new BeanBinderException(ex);
    } finally {
      synchingUI.remove();
    }
  }

  public static boolean isSynchingUI() {
    // Compares with Boolean.TRUE so an unset thread-local, which yields null, reads as false.
    return Boolean.TRUE.equals(synchingUI.get());
  }

  /**
   * Copies the properties of fromBean to toBean
   */
  public static Object cloneProperties(Object fromBean, Object toBean) throws BeanBinderException {
    // Copies through string Properties, so only properties that survive the string round trip
    // arrive in toBean; a BeanBinderException is rethrown as is instead of being wrapped again.
    try {
      setProperties(toBean, getProperties(fromBean));
      return toBean;
    } catch (BeanBinderException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new BeanBinderException(ex);
    }
  }

  /**
   * Adds bean props to properties
   */
  public static Properties getProperties(Object bean) throws Exception {
    // Null-valued getters are left out, because nullProperties is false.
    return getProperties(bean, false, new Properties());
  }

  /**
   * Adds bean props to properties
   */
  public static Properties getProperties(Object bean, Properties existing) throws Exception {
    return getProperties(bean, false, existing);
  }

  /**
   * Adds bean props to properties
   */
  public static Properties getProperties(Object bean, boolean nullProperties) throws Exception {
    // With nullProperties true, null getter results are written as "" instead of being left out.
    return getProperties(bean, nullProperties, new Properties());
  }

  @SuppressWarnings("unchecked")
  private static Properties getProperties(
    Object bean, boolean nullProperties, Properties existing) throws Exception {
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    Properties props = existing;
    for (Method method : methods) {
      String metName = method.getName();
      if ((metName.startsWith("get") || metName.startsWith("is"))
        && method.getParameterTypes().length == 0) {
        if (method.isAnnotationPresent(Unbound.class)) {
          continue;
        }
        Object ret = method.invoke(bean);
        if (ret == null && nullProperties) {
          ret = "";
        }
        // For a @Bean getter, the sub-bean's properties are compared with those of a freshly
        // constructed instance of its class and only differing ones are stored, prefixed; e.g.
        // getBorder returning a bean whose width differs from default gives key "border.width".
        // The sub-bean's class needs a public no-argument constructor.
        Bean ba = method.getAnnotation(Bean.class);
        if (ba != null) {
          Properties prefixed = getProperties(ret, nullProperties, new Properties());
          Properties defaults = getProperties(ret.getClass().newInstance(), nullProperties, new Properties());
          for (Map.Entry<Object, Object> e : prefixed.entrySet()) {
            if (!e.getValue().equals(defaults.get(e.getKey()))) {
              props.put(propertyName(metName) + '.'  + e.getKey(), e.getValue());
            }
          }
        } else if (ret == null || !ret.getClass().getMethod("toString").getDeclaringClass().equals(Object.class)) {
          // Joins element strings with commas and no escaping, so an element containing a comma
          // splits into two on the way back through setProperties.
          if (ret instanceof List) {
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (Object o : ((List)ret)) {
              if (!first) {
                buf.append(',');
              }
              buf.append(o.toString());
              first = false;
            }
            ret = buf;
          } else if (ret instanceof Color) {
            Color color = (Color)ret;
            // With opaque alpha the "ff" prefix is dropped, e.g. red 255,0,0 has getRGB
            // 0xffff0000, hex "ffff0000", stored as "#ff0000"; black gives "#000000" because the
            // alpha digits keep the string at eight characters.
            if (color.getAlpha() != 255) {
              ret = "#" + Integer.toHexString(color.getRGB());
            } else {
              ret = "#" + Integer.toHexString(color.getRGB()).substring(2);
            }
          } else if (ret instanceof Enum) {
            ret = ((Enum)ret).name();
          } else if (ret instanceof Map) {
            ret = StringUtil.mapToString((Map)ret);
          } else if (ret instanceof Set) {
            ret = StringUtil.setToString((Set)ret);
          }
          if (ret != null) {
            props.setProperty(propertyName(metName), ret.toString());
          }
        }
      }
    }
    return props;
  }

  /**
   * Turns "getFooBar" into "fooBar" and "isVisible" into "visible"; callers pass only names
   * starting with one of these prefixes.
   */
  private static String propertyName(String metName) {
    return metName.startsWith("get") ?
      lowerInitial(metName.substring(3)) : lowerInitial(metName.substring(2));
  }

  /**
   * An empty string throws StringIndexOutOfBoundsException from charAt(0), e.g. for a method named
   * just "get".
   */
  private static String lowerInitial(String s) {
    return "" + Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  private static String upperInitial(String s) {
    return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Extract subset of existingProperties where property is prefixed by 'prefix'.
   * The prefix is removed in the result.
   *
   * @return the subset of existingProperties
   */
  private static Properties getPrefixedVariables(
    Map<String, Object> existingProperties, String prefix) {
    // E.g. prefix "border." maps key "border.width" to "width"; values are stored as their
    // toString.
    Properties theMap = new Properties();
    for (Map.Entry<String, Object> item : existingProperties.entrySet()) {
      String name = item.getKey();
      if (name.startsWith(prefix)) {
        String variable = name.substring(prefix.length());
        theMap.put(variable, item.getValue().toString());
      }
    }
    return theMap;
  }

  @SuppressWarnings("unchecked")
  public static void setProperties(Object bean, Map props)
    throws BeanBinderException {
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    for (Method method : methods) {
      String metName = method.getName();
      if (metName.startsWith("set") && !method.isAnnotationPresent(Unbound.class)) {
        String property = lowerInitial(metName.substring(3));
        // Starts as "" so the error message for a failing @Bean property shows an empty value.
        String sval = "";
        try {
          if (method.isAnnotationPresent(Bean.class)) {
            // A @Bean property is touched only when some "property."-prefixed keys exist; the
            // sub-bean is fetched through get<Property>, filled recursively, then passed back to
            // the setter.
            Properties prefixed = getPrefixedVariables(props, property + '.');
            if (!prefixed.isEmpty()) {
              Method getter = beanClass.getMethod("get" + upperInitial(property));
              Object b = getter.invoke(bean);
              setProperties(b, prefixed);
              method.invoke(bean, b);
            }
          } else {
            Object val = props.get(property);
            sval = val != null ? val.toString() : null;
            if (sval == null) {
              val = props.get(metName.substring(3));
              sval = val != null ? val.toString() : null;
            }
            if (sval != null) {
              final Class[] types = method.getParameterTypes();
              if (types.length == 1) {
                Class type = types[0];
                val = null;
                if (type.equals(String.class)) {
                  val = sval;
                } else if (type.equals(boolean.class)) {
                  // Anything other than exactly "false" is true, so the "" that parseArgsOptions
                  // stores for a bare flag such as "-verbose" sets a boolean to true.
                  val = Boolean.valueOf(!sval.equals("false"));
                } else if (type.equals(int.class)) {
                  // Only primitive int, float, double and boolean are converted here; a bad number
                  // throws NumberFormatException, which the catch below wraps.
                  val = Integer.valueOf(sval);
                } else if (type.equals(float.class)) {
                  val = Float.valueOf(sval);
                } else if (type.equals(double.class)) {
                  val = Double.valueOf(sval);
                } else if (type.equals(List.class)) {
                  List<String> list = new LinkedList<String>();
                  // StringTokenizer drops empty tokens, so "a,,b" gives [a, b] and "" gives an
                  // empty list.
                  StringTokenizer tokens = new StringTokenizer(sval, ",");
                  while (tokens.hasMoreElements()) {
                    list.add(tokens.nextToken());
                  }
                  val = list;
                } else if (type.equals(Color.class)) {
                  val = Colors.getHTMLColor(sval);
                } else if (type.isEnum()) {
                  val = Enum.valueOf(type, sval);
                } else if (Map.class.isAssignableFrom(type)) {
                  val = StringUtil.stringToMap(sval);
                } else if (Set.class.isAssignableFrom(type)) {
                  val = StringUtil.stringToSet(sval);
                }
                if (val != null) {
                  method.invoke(bean, val);
                }
              }
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace(System.out);
          throw new BeanBinderException("Invalid value for property " + property + ": " + sval, ex);
        }
      }
    }
  }


  /**
   * UIs are read in list order, so a later UI's component overwrites a bean property already set
   * from an earlier one with the same name.
   */
  public static void setProperties(Object bean, List<Container> uis) {
    for (Container ui : uis) {
      setProperties(bean, ui);
    }
  }

  /**
   * Populates the properties of bean with the values of the jComponents
   * in jComponentHolder having the same names.
   */
  @SuppressWarnings("unchecked")
  public static void setProperties(
    Object bean, Container jComponentHolder) throws BeanBinderException {
    // Two passes: the first collects non-private, non-protected JComponent and ButtonGroup fields
    // by name and lets Bindeable fields save their own state; the second calls each matching
    // setter, so values set there run after the Bindeable saves.
    try {
      HashMap components = new HashMap();
      Class beanClass = bean.getClass();
      Method[] methods = beanClass.getMethods();
      Class guiClass = jComponentHolder.getClass();
      Field[] fields = getFields(guiClass);
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        fields[i].setAccessible(true);
        int mods = fields[i].getModifiers();
        if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
          continue;
        }
        Object comp = fields[i].get(jComponentHolder);
        if (comp instanceof JComponent
          || comp instanceof ButtonGroup) {
          components.put(name, comp);
        }
        if (comp instanceof Bindeable) {
          ((Bindeable)comp).saveStateToBean(bean);
        }
      } for (int j = 0; j < methods.length; j++) {
        String metName = methods[j].getName();
        if (metName.startsWith("set") && !methods[j].isAnnotationPresent(Unbound.class)) {
          // The setter name minus "set" with a lowered initial gives the field name looked up,
          // e.g. setFontSize reads field fontSize.
          char[] chars = metName.substring(3).toCharArray();
          if (chars.length > 0) {
            chars[0] = Character.toLowerCase(chars[0]);
          }
          String name = new String(chars);
          Object comp = components.get(name);
          if (comp != null) {
            final Class[] types = methods[j].getParameterTypes();
            if (types.length == 1) {
              Class type = types[0];
              Object val = null;
              try {
                if (type.equals(String.class)) {
                  if (comp instanceof JTextComponent) {
                    val = ((JTextComponent)comp).getText();
                  } else if (comp instanceof JComboBox) {
                    Object sel = ((JComboBox)comp).getSelectedItem();
                    // For an Item the stored value is used instead of its display form; otherwise
                    // the selection's toString.
                    if (sel != null && sel instanceof Item) {
                      val = ((Item)sel).value.toString();
                    } else {
                      val = sel != null ? sel.toString() : null;
                    }
                  } else if (comp instanceof ButtonGroup && ((ButtonGroup)comp).getSelection() != null) {
                    val = ((ButtonGroup)comp).getSelection().getActionCommand();
                  }
                } else if (type.equals(boolean.class) && comp instanceof JCheckBox) {
                  val = Boolean.valueOf(((JCheckBox)comp).isSelected());
                } else if (type.equals(Color.class) && comp instanceof JColorSelector) {
                  val = ((JColorSelector)comp).getColor();
                } else if (type.equals(boolean.class) && comp instanceof ButtonGroup
                  && ((ButtonGroup)comp).getSelection() != null) {
                  val = Boolean.valueOf("true".equals(
                    ((ButtonGroup)comp).getSelection().getActionCommand()));
                } else if (type.equals(int.class) && comp instanceof JTextField) {
                  // Empty or non-numeric text throws NumberFormatException, reported below
                  // together with the component.
                  val = Integer.valueOf(((JTextField)comp).getText());
                } else if (type.equals(float.class) && comp instanceof JTextField) {
                  val = Float.valueOf(((JTextField)comp).getText());
                } else if (type.equals(double.class) && comp instanceof JTextField) {
                  val = Double.valueOf(((JTextField)comp).getText());
                } else if (type.equals(int.class) && comp instanceof JSlider) {
                  val = Integer.valueOf(((JSlider)comp).getValue());
                } else if (comp instanceof JSpinner) {
                    val = ((JSpinner)comp).getValue();
                } else if (type.equals(int.class) && comp instanceof JComboBox) {
                  Object sel = ((JComboBox)comp).getSelectedItem();
                  if (sel != null && sel instanceof Item) {
                    val = Integer.valueOf(((Item)sel).value.toString());
                  } else {
                    val = sel != null ? Integer.valueOf(sel.toString()) : null;
                  }
                } else if (type.isEnum() && comp instanceof JComboBox) {
                  // The selected item is passed as is, so the combo's items must be the enum
                  // constants themselves.
                  val = ((JComboBox)comp).getSelectedItem();
                } else if (comp instanceof PersistentList) {
                  val = ((PersistentList)comp).getContent();
                } else if (comp instanceof PersistentChoice) {
                  val = ((PersistentChoice)comp).getChoice();
                } else if (Set.class.isAssignableFrom(types[0])
                  && comp instanceof JTextComponent) {
                  val = StringUtil.stringToSet(((JTextComponent)comp).getText());
                }
                // A null result, e.g. no selected button in a group or a component type not
                // handled for this setter type, leaves the bean property untouched.
                if (val != null) {
                  methods[j].invoke(bean, val);
                }
              } catch (java.lang.reflect.InvocationTargetException ex) {
                // Wraps the exception thrown by the setter itself and attaches the component when
                // it is a JComponent, so callers can point at the offending field.
                throw new BeanBinderException(
                  "Setting " + name + " caused:"
                    + ex.getTargetException(),
                  ex.getTargetException(),
                  comp instanceof JComponent ? (JComponent)comp : null);
              } catch (NumberFormatException e) {
                throw new BeanBinderException(
                  "Invalid value for " + name + ": " + e.getMessage(),
                  e,
                  comp instanceof JComponent ? (JComponent)comp : null);
              }
            }
          }
        }
      }
    } catch (IllegalAccessException ex) {
      // Only the message survives; the original exception is not attached as cause.
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Pairs "-name value" arguments; a name followed by another dash argument or by nothing gets "".
   * E.g. {"-v", "-out", "f.txt", "x"} gives v="" and out="f.txt", and the stray "x" is skipped. An
   * empty argument string throws from charAt(0).
   */
  public static Properties parseArgsOptions(String[] args) {
    Properties props = new Properties();
    String name = null;
    int i = 0;
    while (i < args.length) {
      if (name == null) {
        if (args[i].charAt(0) == '-') {
          name = args[i].substring(1);
        }
        i++;
        continue;
      }
      // The dash argument is not consumed here, so the next pass reads it as a new name.
      if (args[i].charAt(0) == '-') {
        props.put(name, "");
      } else {
        props.put(name, args[i]);
        i++;
      }
      name = null;
    }
    if (name != null) {
      props.put(name, "");
    }
    return props;
  }

  /**
   * Returns declared fields, including those of superclasses implementing JComponentHolder
   */
  static final Field[] getFields(Class guiClass) {
    // A class that is not a JComponentHolder, or whose superclass is Object, contributes only its
    // own declared fields. Otherwise the walk climbs superclasses while they remain
    // JComponentHolders, keeping the first field found for each name, so subclass fields shadow
    // same-named superclass fields; the result's order follows the HashMap and is unspecified.
    Class parent = guiClass.getSuperclass();
    if (parent == null
      || parent.equals(Object.class)
      || !JComponentHolder.class.isAssignableFrom(guiClass)) {
      return guiClass.getDeclaredFields();
    } else {
      Map fields = new HashMap();
      while (guiClass != null
        && JComponentHolder.class.isAssignableFrom(guiClass)) {
        Field[] f = guiClass.getDeclaredFields();
        for (int i = 0; i < f.length; i++) {
          if (!fields.containsKey(f[i].getName())) {
            fields.put(f[i].getName(), f[i]);
          }
        }
        guiClass = guiClass.getSuperclass();
      }
      return (Field[])fields.values().toArray(new Field[0]);
    }
  }

  /**
   * Lets a component bind itself: loadStateFromBean runs at the end of getProperties for
   * JComponent or ButtonGroup fields, and saveStateToBean runs in setProperties before any setter
   * is called.
   */
  public interface Bindeable {
    void saveStateToBean(Object bean);
    void loadStateFromBean(Object bean);
  }

}
