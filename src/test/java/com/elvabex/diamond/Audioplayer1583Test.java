/*
 * Runs the inherited ScreenTest cases against Audioplayer_1592215583_4bb2ec1d55 with its
 * arguments.
 */
package com.elvabex.diamond;

public class Audioplayer1583Test extends ScreenTest<Audioplayer_1592215583_4bb2ec1d55> {
    public Audioplayer1583Test() {
        super(Audioplayer_1592215583_4bb2ec1d55.class, "1583", "Audio 7", 6);
    }
}
