/*
 * Declares an empty final class with no fields or methods.
 */
package com.torbefen.crab.prawn.fatigue;

public final class PlaceholderHolder
{
}
