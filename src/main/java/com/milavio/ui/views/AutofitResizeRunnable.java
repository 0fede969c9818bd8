package com.milavio.ui.views;

/**
 * The next fitting pass of AutofitTextView: measuring again shrinks the font by one more pixel if
 * the text still does not fit.
 */
class AutofitResizeRunnable implements Runnable {

    private final AutofitTextView textView;

    AutofitResizeRunnable(AutofitTextView textView) {
        this.textView = textView;
    }

    @Override
    public void run() {
        textView.requestLayout();
    }
}
