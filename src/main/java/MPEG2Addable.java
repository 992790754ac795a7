/**
 * Sink that takes parsed items of any type through a single add call.
 */
public interface MPEG2Addable {
    public abstract void add(Object object);
}
