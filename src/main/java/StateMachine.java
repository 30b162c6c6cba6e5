/*
 * Tracks which TransitionMap is current and moves to the next one when a cue is handled, looking
 * the target up in the current map. On each change the Listener is told to remove the old state
 * and add the new one. One pending cue can be scheduled with a delay, and update fires it through
 * handleEvent once the elapsed time exceeds that delay. pushState and popState keep a stack of
 * earlier states for temporary detours.
 */
import java.util.Vector;

public class StateMachine {
    private TransitionMap currentState;
    private long time, limit;
    private Object token;
    private Listener listener;
    private Vector stack;
    
    public StateMachine(Listener l) {
        listener = l;
        currentState = null;
        limit = 0;
        time = 0; 
        token = null;
        stack = new Vector();
    }
    
    public void setState(TransitionMap state) {
        if (currentState != null && listener != null) {
            listener.removeListener(currentState);
        }
        // Clearing the token drops any scheduled cue, so an old timer cannot fire in the new
        // state.
        limit = 0;
        time = 0;
        token = null;
        
        currentState = state;
        
        if (listener != null) {
            listener.addListener(currentState);
        }
    }
    
    
    public void update(long delta) {
        synchronized (GameScreen.paintLock) {
            //when there still might be a timer
            if (token != null) {
                // With limit 500 and deltas of 200, time goes 200, 400, 600, so the cue fires on
                // the third update because the test is strict.
                time+=delta;    //increment time with delay
                if (time > limit) {
                    // The token is cleared before firing, so the handler may schedule a new cue
                    // without it being wiped.
                    Object temp = token;
                    token = null;
                    
                    //the scheduled event is fired now
                    handleEvent(temp);
                }
            }
        }
    }
    
    public void schedule(long delay, Object nextcue) {
        this.time = 0;
        this.limit = delay;
        this.token = nextcue;
    }
    
    //must be fired by an event
    public void handleEvent(Object cue) {
        // If the current map sends the cue back to the current state, switchState changes nothing
        // and the listener is not called.
        switchState(currentState, currentState.getTarget(cue));
    }
    
    public void switchState(TransitionMap from, TransitionMap to) {
        if (from != to) {
            currentState = to;
            if (listener != null) {
                listener.removeListener(from);
                listener.addListener(to);
            }
        }
    }
    
    public void pushState(Object cue) {
        // The previous state is not removed from the listener, so both stay registered until
        // popState.
        stack.addElement(currentState);
        TransitionMap from = currentState;
        TransitionMap to = currentState.getTarget(cue);
        if (from != to) {
            currentState = to;
            if (listener != null) {
                listener.addListener(to);
            }
        }
    }
        
    public void popState() {
        // Vector.lastElement throws NoSuchElementException on an empty stack, so each popState
        // needs an earlier pushState.
        TransitionMap to = (TransitionMap)stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        TransitionMap from = currentState;
        if (from != to) {
            currentState = to;
            if (listener != null) {
                // The restored state was never removed by pushState, so only the state being left
                // is removed.
                listener.removeListener(from);
            }
        }
    }
    
    public TransitionMap getState() {
        return currentState;
    }
}
