package unnamed;

/** Link of the class chain between the text resources and the text editor. */
public abstract class TextBase extends TextResource {
}
