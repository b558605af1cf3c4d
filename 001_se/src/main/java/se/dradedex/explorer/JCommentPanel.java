package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.JHtmlEditor;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

/**
 * The comment (caption) field below the image in edit mode. The text is written to the album
 * object when the field loses focus, when another object is shown, and on save().
 */
public class JCommentPanel extends JPanel {

	private final JEditPanel editPanel;
	private AlbumObject ao;
	private JLabel label = new JLabel(Msg.get("ui.caption") + ":");
	private JTextArea textArea = new JTextArea(3, 40);

	private Action htmlEditAction = new AbstractAction(Msg.get("ui.htmlEditor")) {
		public void actionPerformed(ActionEvent e) {
			String edited = JHtmlEditor.showEditor(JCommentPanel.this, textArea.getText());
			if (edited != null) {
				textArea.setText(edited.trim());
				save();
			}
		}
	};

	public JCommentPanel(JEditPanel editPanel) {
		super(new BorderLayout(4, 4));
		this.editPanel = editPanel;
		setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		setBackground(MileNixColor.text);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				save();
			}
		});
		JScrollPane scroller = new JScrollPane(textArea);
		scroller.setMinimumSize(new Dimension(50, 40));
		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(label, BorderLayout.WEST);
		north.add(new JButton(htmlEditAction), BorderLayout.EAST);
		add(north, BorderLayout.NORTH);
		add(scroller, BorderLayout.CENTER);
		setAlbumObject(null);
	}

	/**
	 * Show the comment of another object. The pending text of the previous one is saved first.
	 */
	public void setAlbumObject(AlbumObject ao) {
		save();
		this.ao = ao;
		String comment = ao != null ? ao.getComment() : null;
		textArea.setText(comment != null ? comment : "");
		textArea.setCaretPosition(0);
		textArea.setEnabled(ao != null);
		htmlEditAction.setEnabled(ao != null);
	}

	/**
	 * Write the edited text to the album object if it has changed.
	 */
	public void save() {
		if (ao == null)
			return;
		String text = textArea.getText();
		String old = ao.getComment();
		if (text.equals(old != null ? old : ""))
			return;
		try {
			ao.setComment(text);
			Tracer.getInstance().trace("caption edited", "location:editMode");
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(editPanel, ex);
		}
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		textArea.setFocusable(focusable);
	}
}
