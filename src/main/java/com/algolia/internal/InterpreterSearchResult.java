package com.algolia.internal;

/** A page of hits as the native interpreter fills it in. */
public class InterpreterSearchResult {
    public InterpreterHit[] hits;
}
