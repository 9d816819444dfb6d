package com.mivorio.dev844351.app976472;

/**
 * Navigation between screens, shared by the whole process; reset after every launch from a
 * dashboard.
 */
final class NavigationState {

    static boolean pending;
    static int count;

    private NavigationState() {
    }
}
