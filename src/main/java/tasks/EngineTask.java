package tasks;

import auth.accounts.TokenException;

/** Base of the engine's tasks: TokenEngine.run executes them. */
public abstract class EngineTask {
    public abstract Object execute() throws TokenException;
}
