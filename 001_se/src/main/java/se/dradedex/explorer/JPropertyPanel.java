/*
 * Shows and edits one album object's name, title, file date and time, rating, flag and user
 * variables, in collapsible sections stacked vertically; other code can add or remove further
 * sections through addTab and removeTab. setAlbumObject first saves pending edits to the previous
 * object, then moves the property listener and fills the fields. The text fields commit through
 * save when they lose focus with changed text, and the user-variables table writes its map when it
 * loses focus. Rating and flag changes are written through their listeners. propertyChange copies
 * rating and flag back into the controls when the object changes elsewhere.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JRatingSlider;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.FileNameDocument;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.JFlagSelector;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;

/**
 * Property editor panel.
 * 
 */
public class JPropertyPanel extends JPanel implements PropertyChangeListener {

	/**
	 * Registered only for the "properties" event of the current object, and moved in
	 * setAlbumObject.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Property changed by either actions here or some other part of the app
		rating.setValue(ao.getRating());
		flag.setSelectedFlag(ao.getFlag());
	}
	
	/**
	 * Bold label, also made two points smaller on Mac.
	 */
	public static class JSmallLabel extends JLabel {
	    public JSmallLabel() {
	        init();
	    }
	
	    public JSmallLabel(String text) {
	        super(text);
	        init();
	    }
	
	    private void init() {
	        if (Platform.isMac()) {
	            setFont(getFont().deriveFont(Font.BOLD, getFont().getSize2D() - 2));
	        }
	        makeBold();
	        setOpaque(false);
	    }
	
	    private void makeBold() {
	        setFont(getFont().deriveFont(Font.BOLD));
	    }
	}
	
	/**
	 * Text field that looks like plain text until it is focused: it shows its real border only
	 * while it has focus and an empty border otherwise.
	 */
	public static class JSmallTextField extends JSmartTextField {
	    public JSmallTextField() {
	        init();
	    }
	
	    public JSmallTextField(int length) {
	        super(length);
	        init();
	    }
	
	    private Border originalBorder, emptyBorder;
	
	    private void init() {
	        if (Platform.isMac()) {
	            setFont(getFont().deriveFont(getFont().getSize2D() - 2));
	        }
	        setOpaque(false);
	        originalBorder = getBorder();
	        // The empty border copies the real border's insets, so swapping the two on focus does
	        // not shift the text or resize the row.
	        Insets in = originalBorder.getBorderInsets(this);
	        emptyBorder = BorderFactory.createEmptyBorder(in.top, in.left,
	                in.bottom, in.right);
	        setBorder(emptyBorder);
	        registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), WHEN_FOCUSED);
	        registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), WHEN_FOCUSED);
	        
	        // Enter moves focus to the next component, which triggers focusLost and so the save of
	        // a changed value.
	        addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	getFocusCycleRootAncestor().transferFocus();
	            }
	        });
	
	        addFocusListener(new FocusListener() {
	            public void focusGained(FocusEvent e) {
	                setBorder(originalBorder);
	            }
	
	            public void focusLost(FocusEvent e) {
	                setBorder(emptyBorder);
	            }
	        });
	    }
	}
	
	/**
	 * Uses RiverLayout constraints: "br" starts a new row, "tab" aligns to the next column and
	 * "hfill" stretches the field across the remaining width.
	 */
	private JPanel general = new JPanel(new RiverLayout(4, 0));
	
	JMapTable userVariablesTable = new JMapTable();

    private static final int LEN = 14;

    private JSmallTextField fileName = new JSmallTextField(LEN);

    private JSmallTextField title = new JSmallTextField(LEN);

    private JSmallTextField date = new JSmallTextField(LEN);

    private JSmallTextField time = new JSmallTextField(LEN);

    JRatingSlider rating = new JRatingSlider(5);

    @Text("edit.flag")
    private JLabel flagLabel = new JSmallLabel();

    JFlagSelector flag = new JFlagSelector();
    
    /**
     * Object being edited; null makes save and the user-variables focus handler do nothing.
     */
    private AlbumObject ao;

	JEditPanel editPanel;
	
	/**
	 * Forward to the edit panel's own previous and next image actions.
	 */
	Action previousImage = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			editPanel.previousImageAction.actionPerformed(e);
		}
	};

	Action nextImage = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			editPanel.nextImageAction.actionPerformed(e);
		}
	};
	
	public JPropertyPanel(JEditPanel editPanel) {
		this.editPanel = editPanel;
		init();
	}

	/**
	 * Guards tabMap together with the panel's child list across the addTab and removeTab calls.
	 */
	private final Object monitor = new Object();
	
	private Map<JComponent, JCollapsiblePanel> tabMap = new HashMap<JComponent, JCollapsiblePanel>();
	
	/**
	 * Runs later on the event dispatch thread. The client property "expanded" opens the section,
	 * and "priority" equal to "high" inserts it at index 0, above the panel's other children.
	 */
	public void addTab(final String title, final JComponent component) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized(monitor) {
					JCollapsiblePanel cp = new JCollapsiblePanel(title, component);
					tabMap.put(component, cp);
		    		Boolean expanded = (Boolean) component.getClientProperty("expanded");
		    		String priority = (String) component.getClientProperty("priority");
		    		// Identity comparison: only the shared Boolean.TRUE instance, such as the one
		    		// from Boolean.valueOf(true), counts as expanded.
		    		if (Boolean.TRUE == expanded)
		    			cp.setExpanded(true);
		    		if ("high".equals(priority))
		    			add(cp, 0);
		    		else
		    			add(cp);
		    		getParent().validate();
				}
			}
		});
	}
	
	/**
	 * Runs on the caller's thread. The tab is mapped to itself, so removeTab(tab) finds it.
	 */
	public void addTab(JCollapsiblePanel tab) {
		synchronized(monitor) {
    		tabMap.put(tab, tab);
    		String priority = (String) tab.getClientProperty("priority");
    		if ("high".equals(priority))
    			add(tab, 0);
    		else
    			add(tab);
    		getParent().validate();
		}
	}
		
	/**
	 * Looks up the wrapper by the component originally passed in; an unknown component just causes
	 * a revalidate.
	 */
	public void removeTab(final Component component) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized(monitor) {
		    		JCollapsiblePanel cp = tabMap.get(component);
		    		if (cp != null) {
		    			remove(cp);
		    			tabMap.remove(component);
		    		}
		    		getParent().validate();
				}
			}
		});
	}
	
	@Override
	public void setFocusable(boolean focusable) {
		fileName.setFocusable(focusable);
		title.setFocusable(focusable);
		date.setFocusable(focusable);
		time.setFocusable(focusable);
	}

	public void setAlbumObject(AlbumObject ao) {
		// Commits pending edits to the outgoing object (title, plus user variables if the table
		// has focus) before the fields are overwritten.
		save();
		if (this.ao != null)
			this.ao.removePropertyChangeListener(this);
		this.ao = ao;
		
		// With null, listening stops and later saves do nothing, but the fields keep their current
		// text.
		if (ao == null)
			return;

		ao.addPropertyChangeListener("properties", this);
		fileName.setText(ao.getName());
		if (ao instanceof AlbumObjectImpl) {
			File file = ((AlbumObjectImpl) ao).getFile();
			// Shows the file's last-modified time in the default locale's SHORT formats, the same
			// formats save parses back.
			Date fileDate = new Date(file.lastModified());
			DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormat timePart = DateFormat.getTimeInstance(DateFormat.SHORT);
			date.setText(datePart.format(fileDate));
			time.setText(timePart.format(fileDate));
		}
		rating.setValue(ao.getRating());
		flag.setSelectedFlag(ao.getFlag());
		title.setText(ao.getTitle());
		// Any open cell edit is ended before the table is cleared and refilled from the new
		// object's "userVariables" map.
		if (userVariablesTable.isEditing()) {
			TableCellEditor cellEditor = userVariablesTable.getCellEditor();
			if (cellEditor != null)
				cellEditor.stopCellEditing();
		}
		userVariablesTable.clear();
		AlbumObjectProperties aoprop = ao.getProperties();
		Map userVariables = (Map)aoprop.get("userVariables");
		if (userVariables != null) {
			userVariablesTable.putAll(userVariables);
		}
	}
	
    public void componentShown() {
    	requestFocusInWindow();
    }
    
    private void init() {
    	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// A 260-pixel horizontal strut gives the vertical box a minimum width.
		add(Box.createHorizontalStrut(260));

    	Msg.maintainTranslated(this);
    	
        userVariablesTable.setHeaderNames(
                Msg.get("ui.userVariablesNameColumn"),
                Msg.get("ui.userVariablesValueColumn"));

    	fileName.setDocument(new FileNameDocument());

        // Flag choices are written to the object immediately; an IOException is shown as an error
        // dialog.
        flag.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Flag newFlag = flag.getSelectedFlag();
                try {
                    ao.setFlag(newFlag);
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(JPropertyPanel.this, ex);
                }
            }
        });

        general.setOpaque(true);
		general.setBackground(MileNixColor.text);
		general.setLayout(new RiverLayout(4, 0));
		general.add("br", emptyArea(1));
		general.add("br", new JSmallLabel(Msg.get("edit.name")));
		general.add("tab hfill", fileName);
		
		general.add("br", new JSmallLabel(Msg.get("edit.titleLabel")));
		general.add("tab hfill", title);
		
		general.add("br", new JSmallLabel(Msg.get("edit.date")));
		general.add("tab hfill", date);
		
		general.add("br", new JSmallLabel(Msg.get("edit.time")));
		general.add("tab hfill", time);
		
		general.add("br", new JSmallLabel(Msg.get("edit.rating")));
		general
				.add("tab hfill", rating);
		
		general.add("br", flagLabel);
		general.add("tab", flag);

		JCollapsiblePanel generalTab = new JCollapsiblePanel(Msg.get("ui.mainPanel"), general);
		generalTab.setExpanded(true);
		add(generalTab);
		
		JPanel varsPanel = new JPanel(new BorderLayout());
		varsPanel.add(userVariablesTable.getTableHeader(), BorderLayout.NORTH);
		varsPanel.add(userVariablesTable, BorderLayout.CENTER);
		add(new JCollapsiblePanel(Msg.get("ui.variables"), varsPanel));
		
		// Every rating change is written to the object at once, with IOException shown as a
		// dialog.
		rating.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                try {
                    ao.setRating(rating.getValue());
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(JPropertyPanel.this, ex);
                }
            }
        });
        
        // One listener shared by the four text fields. It remembers a field's text when focus
        // arrives and saves only that field when the text differs on focus loss. Example: leaving
        // the title "Beach" unchanged triggers no save.
        FocusListener fl = new FocusListener() {
            private String lastText;

            public void focusGained(FocusEvent e) {
                if (e.getComponent() instanceof JTextComponent)
                	lastText = ((JTextComponent) e.getComponent()).getText();
            }

            public void focusLost(FocusEvent e) {
                if (e.getComponent() instanceof JTextComponent 
                		&& !lastText.equals(((JTextComponent) e.getComponent()).getText()))
                	save(e.getComponent());
            }
        };
        fileName.addFocusListener(fl);
		title.addFocusListener(fl);
		date.addFocusListener(fl);
		time.addFocusListener(fl);

        // Commits the table's map when focus leaves, unless a cell is still being edited. An empty
        // map removes the "userVariables" key instead of storing an empty one.
        userVariablesTable.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
                if (ao == null)
                    return;
                if (userVariablesTable.isEditing())
                	return;
                Map vars = userVariablesTable.getMap();
                AlbumObjectProperties props = ao.getProperties();
                if (vars.size() == 0) {
                    props.remove("userVariables");
                } else {
                    props.put("userVariables", vars);
                }
				try {
					props.store(false);
				} catch (FileNotFoundException ex) {
					Debug.showFriendlyErrorDialog(
							JPropertyPanel.this, ex);
				}
			}
		});
}
    
    void save() {
    	// With no component given, the name and the date/time are left alone; the title and, if
    	// the table has focus, the user variables are still written.
    	save(null);
    }
    
    /**
     * Name is written only for the name field, date/time only for the date or time field; the
     * title is written on every call for AlbumObjectImpl objects, and user variables only while
     * the table owns focus.
     */
    private void save(Component comp) {
        if (ao == null)
            return;
        if (comp == fileName)
        	ao.setName(fileName.getText());
        if (ao instanceof AlbumObjectImpl) {
            try {
            	AlbumObjectProperties props = ao.getProperties();
            	ao.setTitle(title.getText());
				if (comp == date || comp == time) {
					// Date and time are parsed together with the default locale's SHORT formats.
					// Text that does not parse leaves the file's modification time unchanged.
					// The fields' own two formats joined by a space (the locale's combined SHORT
					// pattern may differ, e.g. "M/d/yy, h:mm a").
					DateFormat dateTimeFormat = new java.text.SimpleDateFormat(((java.text.SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern()
							+ " " + ((java.text.SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT)).toPattern());
					try {
						// Example in a US English locale: "3/14/21" and "2:05 PM" join to "3/14/21
						// 2:05 PM", parsed with "M/d/yy h:mm a", and the result becomes the file's
						// modification time.
						Date newDate = dateTimeFormat.parse(date.getText() + " " + time.getText());
						ao.getFile().setLastModified(newDate.getTime());
					} catch (ParseException e1) {
						// Date/time does not parse. Ignore.
					}
				}
            	// Saves the variables here only while the table holds focus; otherwise its own
            	// focus listener handles them.
            	if (userVariablesTable.isFocusOwner()) {
	                // Update user variables.
	                Map vars = userVariablesTable.getMap();
	                if (vars.size() == 0) {
	                    props.remove("userVariables");
	                } else {
	                    props.put("userVariables", vars);
	                }
	                props.store();
            	}
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        }
    }
    
	/**
	 * Square invisible spacer, used as a one-pixel gap at the top of the general section.
	 */
	private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}

}
