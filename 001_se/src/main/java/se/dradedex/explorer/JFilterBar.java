/*
 * Filters album objects by rating, flag and a typed keyword expression, and serves as the
 * explorer's AlbumObjectFilter through accept. Clicking a star or flag toggle calls
 * actionPerformed, which asks the explorer context to reapply its filters and refresh its status
 * bar. Edits to the keyword text are debounced: each edit reschedules a parse on a single
 * background thread 200 ms later. The parse replaces keywordExpression and then posts the same
 * refresh to the event dispatch thread. The executor is shut down when the bar leaves the
 * component tree and recreated when it is added again.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFilter;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Multilingual;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Control bar for filtering albumobjects displayed in an explorer panel.
 * 
 */
public class JFilterBar extends JPanel implements AlbumObjectFilter,
		ActionListener {
	/**
	 * Explorer that receives applyFilters/updateStatusBar on every filter change; it also supplies
	 * knownKeywords for autocompletion and the filterBarAction that the close button switches off.
	 */
	private MileNixExplorer context;

	@ToolTipText("close")
	private JButton closeButton = new JPlainButton(
			Icons.small("abort"), Icons.small("abort-1"));
	
	@Text(value = "ui.filters", postfix = ": ")
	private JLabel filterLabel = new JLabel();

	/**
	 * Indexed by rating 0..5, so acceptRating can look up ao.getRating() directly; index 0 stands
	 * for unrated.
	 */
	private JToggleButton[] starButtons = new JToggleButton[6];

	private final Flag[] flags = Flag.values();

	/**
	 * Parallel to flags: the button at index i belongs to flags[i], which is also the flag whose
	 * ordinal is i.
	 */
	private JToggleButton[] flagButtons = new JToggleButton[Flag.values().length];

	@ToolTipText("ui.keywordFilterToolTip")
	JKeywordsField keywordsField = new JKeywordsField(12);

	/**
	 * Parse tree of the lowercased keyword text; null means the keyword filter lets every object
	 * through.
	 */
	private Node keywordExpression;

	private ScheduledExecutorService refilterExecutor = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory("Refilter"));

	/**
	 * Most recently scheduled parse, kept so the next edit can cancel it before scheduling a new
	 * one.
	 */
	private Future refilterFuture;

	/**
	 * Parses on the executor thread, then hands the refresh to the event dispatch thread, because
	 * applyFilters works on Swing state.
	 */
	private Runnable refilterRunnable = new Runnable() {
		private Runnable forAWTThread = new Runnable() {
			public void run() {
				// The null event is harmless because actionPerformed never reads its argument.
				actionPerformed(null); // Indicate that filter is updated
			}
		};

		public void run() {
			keywordExpression = parseKeywordExpression(keywordsField.getText().toLowerCase());
			SwingUtilities.invokeLater(forAWTThread);
		}
	};

	@ToolTipText("ui.resetFilters")
	@Icon("16x16/reset-filter.svg")
	Action resetFilterAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			for (JToggleButton tb : starButtons)
				tb.setSelected(false);
			for (JToggleButton tb : flagButtons)
				tb.setSelected(false);
			if (keywordsField.getText().length() > 0)
				keywordsField.setText("");
			else
				JFilterBar.this.actionPerformed(e);
		}
	};

	private JButton resetFilterButton = new JPlainButton(resetFilterAction);

	public JFilterBar(MileNixExplorer context) {
		super(new BorderLayout());
		this.context = context;
		init();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// A shut-down executor rejects new tasks, so a bar that is removed and added again needs a
		// fresh refilter thread.
		if (refilterExecutor.isShutdown())
			refilterExecutor = Executors.newSingleThreadScheduledExecutor(
					new NamedThreadFactory("Refilter"));
	}

	@Override
	public void removeNotify() {
		refilterExecutor.shutdown();
		super.removeNotify();
	}

	/**
	 * Selected stars are OR-ed, and no selection accepts every rating. Example: with stars 4 and 5
	 * selected, rating 5 passes and rating 3 fails; with none selected, rating 3 passes.
	 */
	private boolean acceptRating(AlbumObject ao) {
		int rating = ao.getRating();
		if (starButtons[rating].isSelected()) {
			return true;
		} else {
			for (JToggleButton tb : starButtons)
				if (tb.isSelected())
					return false;
			return true;
		}
	}

	/**
	 * Same rule as acceptRating, applied to the flag buttons and indexed by the flag's ordinal.
	 */
	private boolean acceptFlag(AlbumObject ao) {
		Flag flag = ao.getFlag();
		if (flagButtons[flag.ordinal()].isSelected()) {
			return true;
		} else {
			for (JToggleButton tb : flagButtons)
				if (tb.isSelected())
					return false;
			return true;
		}
	}

	private boolean acceptKeywords(AlbumObject ao) {
		if (keywordExpression != null) {
			// The object's keyword string is split into a set and lowercased, so it matches the
			// expression, which was parsed from lowercased text.
			return keywordExpression.eval(
					toLowerCase(StringUtil.stringToSet(ao.getKeywords())));
		}
		return true;
	}
	
	private Set<String> toLowerCase(Set<String> set) {
		Set<String> newSet = new TreeSet<String>();
		for (String s : set)
			newSet.add(s.toLowerCase());
		return newSet;					
	}

	public boolean accept(AlbumObject ao) {
		// The three categories are AND-ed, so an object must pass the rating, flag and keyword
		// tests together.
		return acceptRating(ao) && acceptFlag(ao) && acceptKeywords(ao);
	}

	public void actionPerformed(ActionEvent e) {
		context.applyFilters();
		context.updateStatusBar();
	}

	private void init() {
		Msg.maintainTranslated(this);
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
				MileNixColor.border));

		new Autocompleter(keywordsField, context.knownKeywords);

		keywordsField.getDocument().addDocumentListener(
				new DocumentListener() {
					public void insertUpdate(DocumentEvent e) {
						expressionUpdated();
					}

					public void removeUpdate(DocumentEvent e) {
						expressionUpdated();
					}

					public void changedUpdate(DocumentEvent e) {
						expressionUpdated();
					}

					// cancel(false) drops a parse that has not started yet but lets a running
					// parse finish. Typing "ab" quickly therefore yields one parse, 200 ms after
					// the "b".
					private void expressionUpdated() {
						if (refilterFuture != null)
							refilterFuture.cancel(false);
						refilterFuture = refilterExecutor.schedule(
								refilterRunnable, 200, TimeUnit.MILLISECONDS);
					}
				});

		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				context.filterBarAction.putValue(Action.SELECTED_KEY, false);
				context.filterBarAction.actionPerformed(e);
			}
		});

		JPanel content = new JPanel();
		content.add(filterLabel);

		// Six buttons for ratings 0 to 5, whose icon names end in the rating number.
		for (int i = 0; i <= 5; i++) {
			JToggleButton tb = new JPlainToggleButton(Icons.small("star-gray-"
					+ i));
			tb.setSelectedIcon(Icons.small("star-yellow-" + i));
			tb.setToolTipText(Msg.get("ui.ratingToolTip", i));
			tb.addActionListener(this);
			starButtons[i] = tb;
			content.add(tb);
		}
		content.add(new JLabel("+"));
		// Replaces the generic rating tooltip set in the loop for button 0, the unrated choice.
		starButtons[0].setToolTipText(Msg.get("edit.unrated"));

		for (int i = 0; i < flagButtons.length; i++) {
			JToggleButton tb = new JPlainToggleButton(flags[i].getIcon());
			tb.setSelectedIcon(flags[i].getSelectedIcon());
			tb.setToolTipText(flags[i].toString());
			tb.addActionListener(this);
			flagButtons[i] = tb;
			content.add(tb);
		}
		content.add(new JLabel("+ "));

		content.add(keywordsField);

		content.add(resetFilterButton);

		add(content, BorderLayout.BEFORE_LINE_BEGINS);

		JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 3));
		controlPanel.add(closeButton);
		controlPanel.add(Box.createHorizontalStrut(4));

		add(controlPanel, BorderLayout.AFTER_LINE_ENDS);

		validate();
	}

	/**
	 * Comma binds more loosely than plus. Text containing a comma is split on ',' and ';', and
	 * each part is parsed recursively into an OR node. Text with plus signs is split on '+' into
	 * an AND of leaves. Other non-blank text becomes one leaf, and blank text returns null.
	 * Example: "cat+dog, sun" becomes Or(And(cat, dog), Leaf(sun)). A ';' splits only when a comma
	 * is also present.
	 */
	private Node parseKeywordExpression(String expr) {
		Node ret = null;
		if (expr.indexOf(',') != -1) {
			OrNode orNode = new OrNode();
			StringTokenizer st = new StringTokenizer(expr, ",;");
			while (st.hasMoreTokens())
				orNode.addChild(parseKeywordExpression(st.nextToken()));
			ret = orNode;
		} else if (expr.indexOf('+') != -1) {
			AndNode andNode = new AndNode();
			StringTokenizer st = new StringTokenizer(expr, "+");
			while (st.hasMoreTokens())
				andNode.addChild(new Leaf(st.nextToken()));
			ret = andNode;
		} else if (expr.trim().length() > 0)
			ret = new Leaf(expr);
		return ret;
	}

	private static abstract class Node {
		abstract boolean eval(Set<String>  keywords);
	}

	private static class Leaf extends Node {
		private String keyword;

		public Leaf(String keyword) {
			// Trimming lets spaces around ',' or '+' be ignored, so "cat + dog" matches the
			// keywords cat and dog.
			this.keyword = keyword.trim();
		}

		boolean eval(Set<String> keywords) {
			return keywords.contains(keyword);
		}
	}

	private static abstract class LogicNode extends Node {
		protected List<Node> children = new ArrayList<Node>();

		public void addChild(Node child) {
			children.add(child);
		}
	}

	private static class AndNode extends LogicNode {
		boolean eval(Set<String> keywords) {
			for (Node node : children) {
				// Null children, which come from blank comma-separated parts, are skipped; an AND
				// node with no children accepts.
				if (node != null && !node.eval(keywords))
					return false;
			}
			return true;
		}
	}

	private static class OrNode extends LogicNode {
		boolean eval(Set<String> keywords) {
			for (Node node : children) {
				// Null children are skipped here too; the node accepts as soon as any child
				// matches.
				if (node != null && node.eval(keywords))
					return true;
			}
			return false;
		}
	}

	static class JKeywordsField extends JBackgroundTextField implements Multilingual {
		public JKeywordsField(int chars) {
			super(chars);
		}

		/**
		 * Called on a language change to re-translate the placeholder text shown while the field
		 * is empty.
		 */
		public void languageUpdated() {
			setBackgroundText(Msg.get("edit.keywords"));
		}
	}

	/**
	 * A borderless, unfilled toggle button. setBorder is a no-op so outside calls cannot replace
	 * the border, and setRealBorder is the only way to change it.
	 */
	static class JPlainToggleButton extends JToggleButton {
		public JPlainToggleButton(javax.swing.Icon icon) {
			super(icon);
			init();
		}

		public void setBorder(Border border) {
		}

		public void setRealBorder(Border border) {
			super.setBorder(border);
		}

		private void init() {
			super.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			setContentAreaFilled(false);
			setBorderPainted(false);
		}
	}
}
