package unnamed;

/** Link of the class chain between the game loop and the text resources. */
public abstract class BaseTable extends GameLoop {
}
