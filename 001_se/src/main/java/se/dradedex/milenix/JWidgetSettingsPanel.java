package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.annotations.Text;

/**
 * The settings window's widgets tab: whether the widget code goes into the album's pages (the
 * engine's widget injection and the skin's support for it) and the code itself, for pages of
 * one's own. Filled anew whenever the tab is shown.
 */
public class JWidgetSettingsPanel extends ControlPanel {
    private final MileNixContext context;

    @Text("ui.widgetInfo")
    JLabel infoLabel = new JLabel();
    JLabel statusLabel = new JLabel();
    @Text("ui.widgetCode")
    JLabel codeLabel = new JLabel();
    JTextArea code = new JTextArea(10, 50);

    public JWidgetSettingsPanel(MileNixContext context) {
        this.context = context;
        Msg.maintainTranslated(this);
        code.setEditable(false);
        code.setLineWrap(true);
        JScrollPane scroller = new JScrollPane(code);
        scroller.setPreferredSize(new Dimension(480, 200));
        add("br hfill", infoLabel);
        add("p", statusLabel);
        add("p", codeLabel);
        add("br hfill vfill", scroller);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                refresh();
            }
        });
    }

    private void refresh() {
        AlbumBean engine = context.getEngine();
        if (engine == null)
            return;
        boolean skinSupport = engine.getSkinProperties().isAutoWidgetInjection();
        statusLabel.setText(!engine.isWidgetInjection() ? Msg.get("ui.widgetsOff")
                : skinSupport ? Msg.get("ui.widgetsOn") : Msg.get("ui.widgetsNotInSkin", engine.getSkin()));
        code.setText(engine.getWidgetInjectionCode("index", "."));
        code.setCaretPosition(0);
    }
}
