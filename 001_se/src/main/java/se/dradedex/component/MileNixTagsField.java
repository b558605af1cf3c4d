package se.dradedex.component;

/**
 * A field for comma-separated tags that suggests tags as they are typed.
 */
public class MileNixTagsField extends JSmartTextField {

  public MileNixTagsField(int columns) {
    super(columns);
    new TagAutoCompleter(this);
  }

}
