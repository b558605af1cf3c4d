/*
 * Loads each sharing service's icon once, as static constants. Each service has a small form from
 * Icons.small and a big form from Icons.big under the same resource name, and there is one extra
 * big embed icon.
 */
package se.dradedex.component;

import javax.swing.Icon;

import se.dradedex.milenix.Icons;

/**
 * Icons of the sharing services: small ones for menus and toolbars, big (_big) ones for the share
 * panel.
 */
public class ShareIcons {

  public static final Icon milenix = Icons.small("share-milenix");
  public static final Icon facebook = Icons.small("share-facebook");
  public static final Icon twitter = Icons.small("share-twitter");
  public static final Icon googleplus = Icons.small("share-googleplus");
  public static final Icon tumblr = Icons.small("share-tumblr");
  public static final Icon reddit = Icons.small("share-reddit");
  public static final Icon pinterest = Icons.small("share-pinterest");
  public static final Icon email = Icons.small("share-email");

  /**
   * The big constants mostly repeat the small names with _big. The exceptions are google_big and
   * mail_big, which load share-googleplus and share-email.
   */
  public static final Icon milenix_big = Icons.big("share-milenix");
  public static final Icon facebook_big = Icons.big("share-facebook");
  public static final Icon twitter_big = Icons.big("share-twitter");
  public static final Icon google_big = Icons.big("share-googleplus");
  public static final Icon tumblr_big = Icons.big("share-tumblr");
  public static final Icon reddit_big = Icons.big("share-reddit");
  public static final Icon pinterest_big = Icons.big("share-pinterest");
  public static final Icon mail_big = Icons.big("share-email");

  public static final Icon embed = Icons.big("embed");

  /**
   * Private constructor, so the class is only a holder of constants and cannot be instantiated
   * from outside.
   */
  private ShareIcons() {
  }

}
