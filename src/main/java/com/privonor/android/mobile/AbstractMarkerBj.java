/*
 * Declares an empty abstract class with no members; subclasses inherit only the type.
 */
package com.privonor.android.mobile;

public abstract class AbstractMarkerBj {
}
