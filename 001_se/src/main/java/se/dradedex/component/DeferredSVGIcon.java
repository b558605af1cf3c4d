/*
 * Loads an SVG icon from a class resource the first time it is painted or measured, and registers
 * it with the shared SVGCache universe. A null SVG URI marks the icon as not yet loaded.
 * ensureLoaded fills the URI in, and cloneMe clears it on the copy, so the clone loads again on
 * first use. Under a dark look and feel with adaptColors set, the text passes through a
 * ReplacingReader with color pairs before parsing.
 */
package se.dradedex.component;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.MissingResourceException;

import se.dradedex.io.ReplacingReader;
import se.dradedex.util.Platform;

/**
 * SVG icon that is loaded from a class resource on first use, optionally
 * adapting its colors to a dark look and feel.
 */
public class DeferredSVGIcon extends SVGIcon implements Cloneable {

  private Class resourceLoader;
  private String name;
  private boolean adaptColors = true;

  public int getIconWidth() {
    int width = super.getIconWidth();
    // A width of zero is taken as not loaded; since ensureLoaded checks the URI, an icon that is
    // already loaded but measures zero is not read again.
    if (width == 0) {
      ensureLoaded();
    }
    return super.getIconWidth();
  }

  public int getIconHeight() {
    int height = super.getIconHeight();
    if (height == 0) {
      ensureLoaded();
    }
    return super.getIconHeight();
  }

  public boolean isAdaptColors() {
    return adaptColors;
  }

  public void setAdaptColors(boolean adaptColors) {
    this.adaptColors = adaptColors;
  }

  public DeferredSVGIcon(Class resourceLoader, String name) {
    this.resourceLoader = resourceLoader;
    this.name = name;
  }

  public DeferredSVGIcon cloneMe() {
    try {
      DeferredSVGIcon clone = (DeferredSVGIcon) super.clone();
      clone.setSvgURI(null);
      return clone;
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void paintIcon(Component comp, Graphics graphics, int x, int y) {
    ensureLoaded();
    super.paintIcon(comp, graphics, x, y);
  }

  private void ensureLoaded() {
    if (getSvgURI() == null) {
      try {
        SVGUniverse universe = SVGCache.getSVGUniverse();
        InputStream is = resourceLoader.getResourceAsStream(name);
        if (is == null) {
          // A missing resource and an IOException both surface as the unchecked
          // MissingResourceException, so painting code does not have to catch them.
          throw new MissingResourceException("Can't locate icon \"" + name + "\"", resourceLoader.getName(), name);
        }
        Reader reader = new InputStreamReader(is, "UTF-8");
        if (Platform.isDarkLookAndFeel() && adaptColors) {
          reader = new ReplacingReader(reader)
                  .replace("#333333", "#DDDDDD")
                  .replace("#DDDDDD", "#333333")
                  .replace("#000000", "#FFFFFF")
                  .replace("#FFFFFF", "#000000")
                  .replace("#165FB1", "#589df6");
        }
        // The key in the universe is the resource name, with -adapted added when adaptColors is
        // set.
        URI uri = universe.loadSVG(reader, name + (adaptColors ? "-adapted" : ""));
        reader.close();
        setSvgURI(uri);
        
      } catch (IOException ex) {
        throw new MissingResourceException("Missing icon: " + name, resourceLoader.getName(), name);
      }
    }
  }

  @Override
  public String toString() {
    return "DeferredSVGIcon: " + name;
  }
}
