package listeners;

/** The screen behind AccountMenuDialog: its "Add authentication" option opens the add-account screen */
public interface AccountMenuListener {
    void onAddAccount();
}
