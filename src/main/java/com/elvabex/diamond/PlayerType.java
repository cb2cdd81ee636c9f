package com.elvabex.diamond;

// How podcast episodes are played.
public enum PlayerType {
    STREAM
}
