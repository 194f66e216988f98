package net.mivorio.dev734430.app824050;

/** How the screens hand tracks to the player; they only ever stream through AudioService. */
public enum PlayerType {
    STREAM
}
