package se.dradedex.util;

/**
 * A combo box entry: a stored value shown as a text. It equals its value as well as any Item with
 * an equal value, so a bound combo box can select the entry for a stored setting.
 */
public class Item {

    public Object value;
    public Object item;

    public Item(Object value, Object item) {
        this.value = value;
        this.item = item;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Item) {
            return value.equals(((Item) o).value);
        }
        return value.equals(o);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(item);
    }
}
