package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import javax.swing.ImageIcon;

import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;

public class GenericRotationSupport extends RotationSupport {

  /**
   * Rotates an ImageIcon if the corresponding movie file contains an 'orientation'
   * information. Not fast, only for one-off rotations.
   *
   * @param ii Original ImageIcon 
   * @param ao The corresponding movie file in the album
   * @return A rotated ImageIcon
   */
  public static ImageIcon adjustOrientation(ImageIcon ii, AlbumObject ao) {
    // The icon is copied into a BufferedImage before it is rotated.
    BufferedImage bi = createBufferedImage(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
    bi = adjustOrientation(bi, getOrientation(ao));
    return new ImageIcon(bi);
  }

  /**
   * Rotates a BufferedImage if the corresponding movie file contains an 'orientation'
   * information. Not fast, only for one-off rotations.
   *
   * @param bi Original BufferedImage
   * @param ao The corresponding movie file in the album
   * @return A rotated BufferedImage
   */
  public static BufferedImage adjustOrientation(BufferedImage bi, AlbumObject ao) {
    return adjustOrientation(bi, getOrientation(ao));
  }

  /**
   * Prefers the orientation tag in the file. Otherwise it reads album properties; for videos it
   * first requests the representing image, then reads the property again. Never returns null, and
   * a property of another type yields normal.
   */
  public static Orientation getOrientation(AlbumObject ao) {
    try {
      Orientation o = Orientation.fromValue(getOrientation(ao.getFile()));
      if (o == null) {
        throw new IOException("Orientation tag not found");
      }
      return o;
    } catch (IOException ex) {
      AlbumObjectProperties p = ao.getProperties();
      try {
        Orientation o = (Orientation)p.get("orientation");
        if (o == null && ao.getCategory() == Category.video) {
          ao.getRepresentingImageFile();
          o = (Orientation)p.get("orientation");
        }
        return o != null ? o : Orientation.normal;
      } catch (ClassCastException ex2) {
        return Orientation.normal;
      }
    }
  }

  public static String getOrientationAsString(AlbumObject ao) {
    return getOrientation(ao).toString();
  }

  /**
   * Writes the tag into the file when possible. On failure it stores the orientation in album
   * properties and sets the file's modification time to now.
   */
  public static void setOrientation(Orientation orientation, AlbumObject ao) throws FileNotFoundException {
    try {
      setOrientation(orientation.getValue(), ao.getFile());
    } catch (IOException ex) {
      AlbumObjectProperties p = ao.getProperties();
      p.put("orientation", orientation);
      p.store(false);
      ao.getFile().setLastModified(new Date().getTime());
    }
  }
}
