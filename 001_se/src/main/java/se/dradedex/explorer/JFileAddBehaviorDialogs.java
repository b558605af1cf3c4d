package se.dradedex.explorer;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.BoxLayout;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;

/**
 * Dialogs asking how files are added to a project when the add method is "ask".
 */
public class JFileAddBehaviorDialogs {

	private JFileAddBehaviorDialogs() {
	}

	/**
	 * Ask whether the files are copied into the project folder or linked where they lie. The
	 * answer can be kept as the add method from now on.
	 *
	 * @return DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK, or -1 when cancelled
	 */
	public static int showDialog(Component parent, List<File> files) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		String what = files.size() == 1 ? files.get(0).getName() : Msg.get("ui.nFiles", files.size());
		panel.add(new JLabel("<html>" + Msg.get("ui.fileAddQuestion", what) + "</html>"));
		JCheckBox remember = new JCheckBox(Msg.get("ui.dontAskAgain"));
		panel.add(remember);
		Object[] options = { Config.FileAddMethod.COPY.toString(), Config.FileAddMethod.LINK.toString(), Msg.get("cancel") };
		int answer = JOptionPane.showOptionDialog(parent, panel, Msg.get("add"), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		Config.FileAddMethod method;
		if (answer == 0)
			method = Config.FileAddMethod.COPY;
		else if (answer == 1)
			method = Config.FileAddMethod.LINK;
		else
			return -1;
		if (remember.isSelected())
			Config.getConfig().setFileAddMethod(method);
		return method.getAction();
	}
}
