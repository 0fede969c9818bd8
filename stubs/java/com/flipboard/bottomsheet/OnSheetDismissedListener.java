// Stand-in for Flipboard's bottomsheet library, which no registry serves: only the members the app calls.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
