package se.dradedex.util;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;
import se.dradedex.util.annotations.Bound;

/**
 * <p>
 * A framework for mapping the values of the content of Swing components to entries in a map and back again.
 * The purpose is to enable persistence of Swing components and store preference settings in Swing forms.
 * </p>
 *
 * <p>
 * The keys used are the names of the non-private, non-protected fields of the {@link JComponentHolder}.
 * Fields that are themselves JComponentHolders are processed recursively, except references to
 * enclosing instances of inner classes.
 * </p>
 *
 * <p>
 * Note that this is a limited system for mapping Key-Value pairs where Value is
 * a string. It is NOT a general system for Java object serialization!
 * </p>
 *
 * <p>
 * If the holder implements {@link ManagesImport}, it is given the properties before they are
 * propagated to the components.
 * </p>
 */

public class PropertyBinder {

	/**
	 * Converts a bound object to and from the single string stored under its field name.
	 */
	public static interface ComponentBinder {
		public String getValue(Object comp);
		public void setValue(Object component, String value);
	}

    /**
     * Looked up with comp.getClass(), so only the exact registered class matches, not its
     * subclasses.
     */
    private static Map<Class, ComponentBinder> componentBinders = new HashMap<Class, ComponentBinder>();	
    static {
		registerComponentBinder(JSpinner.class, new ComponentBinder() {
			@Override
			public String getValue(Object comp) {
				return ((JSpinner)comp).getValue().toString();
			}
			@Override
			public void setValue(Object comp, String value) {
				// Tries Integer, then Double, then the raw string, so "5" sets an Integer and
				// "5.5" a Double.
				try {
					((JSpinner)comp).setValue(new Integer(value));
				} catch (NumberFormatException ex2) {
					try {
						((JSpinner)comp).setValue(new Double(value));
					} catch (NumberFormatException ex3) {
						((JSpinner)comp).setValue(value);
					}
				}
			}
		});
		registerComponentBinder(Rectangle.class, new ComponentBinder() {
			@Override
			public String getValue(Object comp) {
				Rectangle r = (Rectangle)comp;
				// For example "x=10 y=20 width=300 height=200", the form setValue parses back.
				return "x="+r.x+" y="+r.y+" width="+r.width+" height="+r.height;
			}
			@Override
			public void setValue(Object comp, String value) {
				try {
					Properties props = AttributeTokenizer.getProperties(value);
					Rectangle r = (Rectangle)comp;			
					// A missing key makes parseInt receive null, which throws
					// NumberFormatException.
					int x = Integer.parseInt(props.getProperty("x"));
					int y = Integer.parseInt(props.getProperty("y"));
					int width = Integer.parseInt(props.getProperty("width"));
					int height = Integer.parseInt(props.getProperty("height"));
					// Updates the existing Rectangle in place, so the field keeps the same object.
					r.setBounds(x, y, width, height);				
				} catch (ElementException ex) {
					throw new RuntimeException(ex);
				}
			}
		});		
	}
    
    public static Properties getProperties(JComponentHolder jComponentHolder) {
    	return getProperties(jComponentHolder, new Properties());
    }
    
	/**
	 * Store the field values of the JComponentHolder and its subfields in the supplied map.
	 */
	public static <T extends Map> T getProperties(JComponentHolder jComponentHolder, T existing) {

		// Entries go into the caller's map, and that same map is returned.
		T props = existing;

 		try {
			// get fields
			Class guiClass = jComponentHolder.getClass();
			Field[] fields =  BeanBinder.getFields(guiClass);

			for (Field field: fields) {
				String name = field.getName();

				field.setAccessible(true);
				int mods = field.getModifiers();

				// don't process if it's protected or private
				if (Modifier.isPrivate(mods) || Modifier.isProtected(mods))
					continue;

				// get field value which object it is
				Object comp = field.get(jComponentHolder);

				// if the field is a JComponentHolder propagate to it
				// and store its properties in my props map,
				// but if it is a reference to an enclosing instance we must not propagate.
				if (comp != null) {
					if (comp instanceof JComponentHolder) {
						// Synthetic references to an enclosing instance are named this$0 and so
						// on; following one would walk back into the outer holder.
						if (!field.getName().startsWith("this$")) {
							// Keys are plain field names, so a nested holder's entry overwrites an
							// earlier entry with the same name.
							Properties subProps = getProperties((JComponentHolder)comp);
							props.putAll(subProps);
						}
					} else if (componentBinders.containsKey(comp.getClass())
						&& ((comp instanceof JComponent) || (field.getAnnotation(Bound.class) != null))) {
						// Registered binders win over the built-in types, but a non-JComponent
						// object uses one only when its field carries Bound.
						ComponentBinder mgr = componentBinders.get(comp.getClass());
						props.put(name, mgr.getValue(comp));

					} else if (comp instanceof JComponent){

						// Test order matters: JCheckBox is a JToggleButton, so the more specific
						// type must come first.
						if (comp instanceof JTextComponent) {
							JTextComponent tc = (JTextComponent)comp;
							props.put(name, tc.getText());
						} else if (comp instanceof JComboBox) {
							JComboBox jc = (JComboBox)comp;
							Object sel = jc.getSelectedItem();
							if (sel != null) {
								// Items store their value and enums their name, so the string
								// matches what syncUI compares against.
								if (sel instanceof Item)
									sel = ((Item)sel).value.toString();
								else if (sel instanceof Enum)
									sel = ((Enum)sel).name();
	
								// With nothing selected no key is written, and any earlier value
								// in the map stays.
								props.put(name, sel.toString());
							}
							
						} else if (comp instanceof PersistentChoice) {
							PersistentChoice pc = (PersistentChoice)comp;
							props.put(name, pc.getChoice());
	
						} else if (comp instanceof JCheckBox) {
	
							JCheckBox cb = (JCheckBox)comp;
							props.put(name, (cb.isSelected()?"true":"false"));
	
						} else if (comp instanceof JToggleButton) {
	
							JToggleButton tb = (JToggleButton)comp;
							props.put(name, (tb.isSelected()?"true":"false"));
	
						} else if (comp instanceof JColorSelector) {
	
							JColorSelector cs = (JColorSelector)comp;
							props.put(name, cs.getHTMLColor());
	
						} else if (comp instanceof JSlider) {
	
							JSlider js = (JSlider)comp;
							props.put(name, ""+js.getValue());
	
						} else if (comp instanceof PersistentList) {

							// tab-delimited list
							StringBuilder buf = new StringBuilder();
							List<String> items = ((PersistentList)comp).getContent();
							// syncUI splits this with StringTokenizer, which skips empty tokens,
							// so empty items come back missing.
							for (String s: items) {
								if (buf.length() > 0)
									buf.append('\t');
								buf.append(s);
							}
	
							// A tab form that syncUI would read as an attribute list is
							// written as an attribute list instead.
							if (buf.toString().startsWith("item") && buf.indexOf("\t") == -1)
								props.put(name, toAttributes(items));
							else
								props.put(name, buf.toString());
						}
                    } else  if (comp instanceof ButtonGroup) {
                        ButtonGroup bg = (ButtonGroup)comp;
                        for (Enumeration buttons = bg.getElements(); buttons.hasMoreElements();) {
                            AbstractButton button = (AbstractButton)buttons.nextElement();
                            // With no selected button the group writes no key.
                            if (button.isSelected())
                                props.put(name, button.getActionCommand());
                        }
					} else if (comp instanceof Attributizer) {
						Attributizer attr = (Attributizer)comp;
						props.put(name, attr.getAttributes());
					}
				}
			}
            return props;
			
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Set the values in the map back to the bound fields of the JComponentHolder and its subfields.
	 */
	public static void syncUI(Map props, JComponentHolder jComponentHolder) {
		// set field values
		try {
			// do some last-minute import from the properties
			if (jComponentHolder instanceof ManagesImport) {
				((ManagesImport)jComponentHolder).importVariables(props);
			}

			// Import runs before any field is read, and gets the same map the fields are filled
			// from.
			Class guiClass = jComponentHolder.getClass();
			Field[] fields =  BeanBinder.getFields(guiClass);
			for (Field field: fields) {
				String name = field.getName();

				field.setAccessible(true);

				int mods = field.getModifiers();

				if (Modifier.isPrivate(mods) || Modifier.isProtected(mods))
					continue;

				// get field value which object it is
				Object comp = field.get(jComponentHolder);

				// if the field is a JComponentHolder propagate to it
				if (comp != null) {
					// Nested holders are always visited with the whole map; other fields are
					// touched only when their name is a key.
					if (props.containsKey(name) || comp instanceof JComponentHolder) {
						if (comp instanceof JComponentHolder) {
							if (!field.getName().startsWith("this$")) {
								syncUI(props, (JComponentHolder)comp);
							}
						} else {
							Object oVal = props.get(name);
							// A key mapped to null leaves the component unchanged.
							if (oVal != null) {
								// if it's an enum convert it to a name
								String value = oVal instanceof Enum ? ((Enum)oVal).name() : oVal.toString();

								if (componentBinders.containsKey(comp.getClass())
										&& ((comp instanceof JComponent) || (field.getAnnotation(Bound.class) != null))) {
									ComponentBinder mgr = componentBinders.get(comp.getClass());
									mgr.setValue(comp, value);
								} else if (comp instanceof JComponent){
	
									if (comp instanceof JTextComponent) {
	
										JTextComponent tc = (JTextComponent)comp;
										tc.setText(value);
	
									} else if (comp instanceof JComboBox) {
	
										JComboBox jc = (JComboBox)comp;
										
										boolean setOk = false;
										
										// Integer items are compared by their string form; any
										// other item must equal the string itself.
										for (int k = 0; k < jc.getItemCount(); k++) {
											Object item = jc.getItemAt(k);
											if (item instanceof Integer)
												item = ((Integer)item).toString();
											else if (item instanceof Enum)
												item = ((Enum)item).name();
											if (item.equals(value)) {
												jc.setSelectedIndex(k);
												setOk = true;
												break;
											}
										}
										
										// Swing leaves an uneditable combo unchanged when the
										// value is not in its list.
										if (!setOk)
											jc.setSelectedItem(value);
	
	
									} else if (comp instanceof JCheckBox) {
	
										JCheckBox cb = (JCheckBox)comp;
										// Only "true", "yes" and "1" select; anything else,
										// including "TRUE", clears it.
										cb.setSelected(value.equals("true")||value.equals("yes")||
												value.equals("1"));
	
									} else if (comp instanceof JToggleButton) {
	
										JToggleButton tb = (JToggleButton)comp;
										tb.setSelected(value.equals("true")||value.equals("yes")||
												value.equals("1"));
	
									} else if (comp instanceof JColorSelector) {
	
										JColorSelector cs = (JColorSelector)comp;
										cs.setColor(value);
	
									} else if (comp instanceof JSlider) {
	
										JSlider js = (JSlider)comp;
										// A non-numeric value throws NumberFormatException out of
										// syncUI.
										js.setValue(Integer.parseInt(value));
	
									} else if (comp instanceof PersistentList) {
	
										ArrayList<String> values = new ArrayList<String>();
	
										// read both attribute lists and lists with tab delimiters
	
										if (value.startsWith("item")
										&&  value.indexOf('\t') == -1) {
											// XML attribute list
											try {
												// The attribute form is used only when the value
												// starts with "item" and has no tab, e.g. item1="a"
												// item2="b"; reading stops at the first missing
												// index.
												Properties p = AttributeTokenizer.getProperties(value);
												for (int j =  1; ; j++) {
													String val = p.getProperty("item"+j);
													if (val == null)
														break;
													values.add(val);
												}
											} catch (ElementException ex) {
												throw new RuntimeException(ex);
											}
										} else {
											// An empty value gives an empty list.
											StringTokenizer tokens = new StringTokenizer(value, "\t");
											while (tokens.hasMoreTokens()) {
												values.add(tokens.nextToken());
											}
										}
										((PersistentList)comp).setContent(values);
									} else if (comp instanceof PersistentChoice) {
										((PersistentChoice)comp).setChoice(value);
									}
								} else if (comp instanceof ButtonGroup) {
									ButtonGroup bg = (ButtonGroup)comp;
									for (Enumeration buttons = bg.getElements(); buttons.hasMoreElements();) {
										AbstractButton button = (AbstractButton)buttons.nextElement();
										String ac = button.getActionCommand();
										// Matched by exact action command; with no match the
										// group's selection is not changed.
										if (ac != null && ac.equals(value)) {
											bg.setSelected(button.getModel(), true);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * For example ["a", "b"] gives item1="a" item2="b".
	 */
	private static String toAttributes(List<String> values) {
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < values.size(); i++) {
			if (!first) buf.append(' ');
			first = false;
			buf.append("item"+(i+1)+"=\""+values.get(i)+"\"");
		}
		return buf.toString();
	}

	/**
	 * A null binder unregisters the class; the previous binder, or null, is returned.
	 */
	public static ComponentBinder registerComponentBinder(Class componentClass, ComponentBinder binder) {
		if (binder != null)
			return componentBinders.put(componentClass, binder);
		else
			return componentBinders.remove(componentClass);
	}
}
