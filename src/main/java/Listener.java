/**
 * Implemented by event sources. Listeners register as TransitionMap states.
 */
public interface Listener {

    /**
     * Adds a listener for this event.
     *
     * @param listener
     *   the state transition for the listener
     */
    public void addListener(TransitionMap listener);

    /**
     * Removes a listener for this event.
     *
     * @param listener
     *   the state transition for the listener
     */
    public void removeListener(TransitionMap listener);
}
