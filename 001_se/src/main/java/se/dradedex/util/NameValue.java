package se.dradedex.util;

/**
 * A named value for lists and combo boxes; it shows, compares and hashes as its name.
 */
public class NameValue<T> {

    public String name;
    public T value;

    public NameValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NameValue) {
            return name.equals(((NameValue<?>) o).name);
        }
        return name.equals(o);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
