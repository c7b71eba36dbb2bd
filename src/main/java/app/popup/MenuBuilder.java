package app.popup;

import java.util.ArrayList;

/** A menu: an optional title and the titles of its items, in order. */
public final class MenuBuilder {
    public CharSequence title;
    public final ArrayList<CharSequence> items = new ArrayList<>();

    public MenuBuilder add(CharSequence item) {
        items.add(item);
        return this;
    }
}
