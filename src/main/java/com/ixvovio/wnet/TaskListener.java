package com.ixvovio.wnet;

/**
 * Specifies an object that receives task events.
 */
public interface TaskListener
{
    /**
     * A notification that the specified task has change state.
     */
    void onStateChanged( HttpTask task );

    /**
     * A notification that the specified task has change its internal
     * state without changing the external state.
     *
     * @param task the task whose state changed
     * @param state the new state
     */
    void onStateChanged(HttpTask task, int state);

    /**
     * An event is passed to the listener through the event queue.
     *
     * @param id the id that identifies the event
     * @param context the context associated with the event
     */
    void onEvent(int id, Object context);
}
