package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window shown while the program starts: the picture icons/splash.png beside this class, or
 * the program's name when there is none.
 */
public class SplashScreen extends JWindow {

    public SplashScreen() {
        URL url = SplashScreen.class.getResource("icons/splash.png");
        JLabel content;
        if (url != null) {
            content = new JLabel(new ImageIcon(url));
        } else {
            content = new JLabel("mileNix", SwingConstants.CENTER);
            content.setFont(new Font("SansSerif", Font.BOLD, 40));
            content.setForeground(Color.white);
            content.setBackground(new Color(0x16, 0x5F, 0xB1));
            content.setOpaque(true);
            content.setPreferredSize(new Dimension(420, 260));
        }
        content.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        getContentPane().add(content, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Tells the user that the start failed, in place of the splash: the error report window
     * (JErrorFrame), whose closing ends the program. Returns once it is gone.
     */
    public void onError(Throwable t) {
        setVisible(false);
        dispose();
        JErrorFrame report = new JErrorFrame(t);
        while (report.isDisplayable()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
