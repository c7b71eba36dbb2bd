package app.collection;

/** A growable array of objects: values[0..size) are in use. */
public final class ObjectArray {
    public Object[] values = new Object[16];
    public int size;
}
