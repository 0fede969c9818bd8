/*
 * Priority levels whose declaration order sets sort order, HIGH first.
 */
package com.milavio.data.tasks;

public enum SimplerTaskPriority {

    HIGH, MEDIUM, LOW, LAST
}
