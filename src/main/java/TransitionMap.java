import java.util.Hashtable;

/**
 * A state in a transition graph, where each command object maps to a target state.
 */
public class TransitionMap {

    /** The list of target states for this state. */
    private Hashtable targets;

    /** Class constructor. */
    public TransitionMap() {
        targets = new Hashtable();
    }

    /**
     * Adds a target state for this state.
     *
     * @param command
     *   the command for the new target
     * @param target
     *   the target state
     */
    public void putTarget(Object command, TransitionMap target) {
        targets.put(command, target);
    }

    /**
     * Gets the target state for the specified command.
     *
     * @param command
     *   the command to use for the target
     *
     * @return the target state
     */
    public TransitionMap getTarget(Object command) {
        final TransitionMap target = (TransitionMap)targets.get(command);
        // An unknown command leaves the state unchanged, because this state is returned instead of
        // null.
        return (target == null) ? this : target;
    }
}
