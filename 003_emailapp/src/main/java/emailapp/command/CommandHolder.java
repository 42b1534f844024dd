package emailapp.command;

import emailapp.protocol.StatusSource;

/** A request that can be sent again: its commands, who follows its progress and its data. */
public final class CommandHolder {

    public Object target;
    public StatusSource command;
    public Object data;

    public CommandHolder(Object target, StatusSource command, Object data) {
        this.target = target;
        this.command = command;
        this.data = data;
    }

    /**
     * Shallow copy: both holders share target, command and the same data object.
     */
    public CommandHolder(CommandHolder other) {
        this(other.target, other.command, other.data);
    }
}
