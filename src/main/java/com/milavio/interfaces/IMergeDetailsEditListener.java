package com.milavio.interfaces;

public interface IMergeDetailsEditListener {
    void onEditMergedContactClick();
}
