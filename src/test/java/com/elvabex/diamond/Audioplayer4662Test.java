/*
 * Runs the inherited ScreenTest cases against Audioplayer_1581294662_2486ae79d6 with its
 * arguments.
 */
package com.elvabex.diamond;

public class Audioplayer4662Test extends ScreenTest<Audioplayer_1581294662_2486ae79d6> {
    public Audioplayer4662Test() {
        super(Audioplayer_1581294662_2486ae79d6.class, "4662", "Audio 4", 3);
    }
}
