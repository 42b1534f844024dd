package emailapp.service;

/** Takes the events that a session reports. */
public interface EventHandler {

    /**
     * event is typed Object, so each handler checks what it gets.
     */
    public void handleEvent(Object event);
}
