package tasks;

import auth.accounts.TokenException;

/** Base of the engine's tasks: MenuCallback.run executes them. */
public abstract class Preconditions {
    public abstract Object execute() throws TokenException;
}
