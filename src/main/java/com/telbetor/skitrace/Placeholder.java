/*
 * Declares an empty final class with no fields or methods.
 */
package com.telbetor.skitrace;

public final class Placeholder {
}
