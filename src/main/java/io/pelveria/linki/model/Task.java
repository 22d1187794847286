/*
 * Pairs a task name with a Bundle of parameters, both public and mutable; toString returns the
 * name alone.
 */
package io.pelveria.linki.model;

import android.os.Bundle;

public final class Task {

    public Task(String name, Bundle parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String toString() {
        return this.name;
    }

    public String name;
    public Bundle parameters;

}
