// Stand-in for com.github.aakira's expandable layout (not on Maven Central): callbacks before a
// layout opens or closes; override the ones needed.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter {
    public void onPreOpen() {}
    public void onPreClose() {}
}
