/*
 * Ad orientations; opposite returns PORT for LAND and LAND for anything else, including BOTH.
 */
package com.purplebrain.adbuddiz.sdk.model;

public enum Orientation {
    PORT, LAND, BOTH;
    public static Orientation opposite(Orientation o) { return LAND.equals(o) ? PORT : LAND; }
}
