package io.pelveria.linki.service;

import io.pelveria.linki.model.Task;

import java.util.ArrayList;

/**
 * Process-wide queue of the tasks that notifications bring in, until a screen handles them.
 */
public final class TaskQueueService {

    private static final ArrayList<Task> tasks = new ArrayList<>();

    public static synchronized void addTask(Task task) {
        tasks.add(task);
    }

    /**
     * Returns a copy, so callers may remove the tasks while going through it.
     */
    public static synchronized ArrayList<Task> getTasksByName(String name) {
        ArrayList<Task> found = new ArrayList<>();
        for (Task task : tasks) {
            if (task.name.equals(name)) {
                found.add(task);
            }
        }
        return found;
    }

    public static synchronized void removeTask(Task task) {
        tasks.remove(task);
    }
}
