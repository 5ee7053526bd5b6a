/**
 * Interface for an object that handles widgets.
 */
public interface Handler
{
    /** Processes a widget. */
    public void process(Widget w);
}
