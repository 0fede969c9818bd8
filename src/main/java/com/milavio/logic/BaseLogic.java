package com.milavio.logic;

import com.milavio.data.UiHandler;

import java.util.ArrayList;

/**
 * Superclass of the logic singletons: keeps the registered UI handlers and hands results to them.
 */
public abstract class BaseLogic {

    private final ArrayList<UiHandler> uiHandlers = new ArrayList<>();

    public synchronized void registerUiHandler(UiHandler handler) {
        if (!uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    public synchronized void unRegisterUiHandler(UiHandler handler) {
        uiHandlers.remove(handler);
    }

    // Each handler posts the result to its own thread.
    protected synchronized void notifyDataDoneAllUiHandlers(Object data, int requestCode) {
        for (UiHandler handler : uiHandlers) {
            handler.onGetDataDone(data, requestCode);
        }
    }

    public abstract void killLogic();

    protected String getSimplerName() {
        return getClass().getSimpleName();
    }
}
