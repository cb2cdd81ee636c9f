package com.elvabex.diamond;

// Common type of the two track-info results handed to an InfoCallback: ItemResult (stream) or FileDescription (tags).
public abstract class ItemInfo {
}
