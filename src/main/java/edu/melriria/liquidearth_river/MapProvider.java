/*
 * Names the map backends; the map classes branch only on GOOGLE.
 */
package edu.melriria.liquidearth_river;

enum MapProvider {
    GOOGLE, ARCGIS, BING;

}
