/*
 * Runs every shared screen job on screen 5613, launcher row "Audio 6".
 */
package com.elvabex.diamond;

public class Audioplayer5613Test extends ScreenTest<Audioplayer_1581295613_126ad810a9> {
    public Audioplayer5613Test() {
        super(Audioplayer_1581295613_126ad810a9.class, "5613", "Audio 6", 5);
    }
}
