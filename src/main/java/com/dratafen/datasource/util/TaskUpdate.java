package com.dratafen.datasource.util;

/**
 * Receives the progress of a long task and tells the task whether it
 * should go on.
 */
public interface TaskUpdate {

    /**
     * @param max the number of steps that make the whole task
     */
    void setMax(int max);

    /**
     * One more step of the task is done.
     */
    void update();

    /**
     * @return true if the task should stop as soon as it can
     */
    boolean cancelled();

    /**
     * @return the number of steps still expected before the task is done
     */
    int getExpectedUpdates();

    /**
     * @param updates the number of steps still expected before the task
     *        is done
     */
    void setExpectedUpdates(int updates);

    /**
     * The task is done: the steps still expected will not come.
     */
    void finishExpectedUpdates();
}
