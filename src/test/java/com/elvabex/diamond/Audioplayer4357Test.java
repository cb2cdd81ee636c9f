/*
 * Runs the inherited ScreenTest cases against Audioplayer_1581294357_a7d0996db9 with its
 * arguments.
 */
package com.elvabex.diamond;

public class Audioplayer4357Test extends ScreenTest<Audioplayer_1581294357_a7d0996db9> {
    public Audioplayer4357Test() {
        super(Audioplayer_1581294357_a7d0996db9.class, "4357", "Audio 3", 2);
    }
}
