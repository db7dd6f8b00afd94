package app.tasks;

/**
 * Subclasses supply start(); TaskCompleter's constructor calls it and ignores the returned
 * Starter.
 */
public abstract class Starter {
    public abstract Starter start();
}
