package emailapp.protocol;

/** Takes the progress of a request: a text, a status code and the data it runs with. */
public interface StatusSource {

    /**
     * The interface fixes no range for code. Implementations give it a meaning.
     */
    public void updateStatus(String text, int code, StatusSource source, Object data);
}
