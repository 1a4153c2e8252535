/*
 * Declares an empty abstract class with no members of its own.
 */
package com.pelrozo.android;

public abstract class UnusedBaseFoxtrot {
}
