/*
 * Runs the inherited ScreenTest cases against Audioplayer_1581292023_bfb7602cdf with its
 * arguments.
 */
package com.elvabex.diamond;

public class Audioplayer2023Test extends ScreenTest<Audioplayer_1581292023_bfb7602cdf> {
    public Audioplayer2023Test() {
        super(Audioplayer_1581292023_bfb7602cdf.class, "2023", "Audio 2", 1);
    }
}
