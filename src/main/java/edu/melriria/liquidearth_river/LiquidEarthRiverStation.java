package edu.melriria.liquidearth_river;

/**
 * A river station; LiquidEarthActivity keeps an (unused) list of them.
 */
public class LiquidEarthRiverStation {
}
