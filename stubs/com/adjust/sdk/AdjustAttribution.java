// Stand-in for the Adjust SDK: only the members this project calls.
package com.adjust.sdk;

/**
 * An install's attribution. AttributionFetcher reads its String fields by reflection; the project names
 * none of them, so this stand-in has none.
 */
public class AdjustAttribution {
}
