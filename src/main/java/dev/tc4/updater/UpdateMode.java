package dev.tc4.updater;

/** Policy for one update channel: skip, ask the window, or apply. */
public enum UpdateMode {
    NO, ASK, YES
}
