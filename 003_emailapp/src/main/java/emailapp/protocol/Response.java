package emailapp.protocol;

/** A server reply as the request handlers receive it; XmlDocument is the one kind. */
public interface Response {
}
