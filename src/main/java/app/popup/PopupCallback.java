package app.popup;

/** Told when a menu popup closes. */
public interface PopupCallback {
    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);
}
