/*
 * Declares an empty final class with no fields or methods.
 */
package com.talnezo.battery;

public final class UnusedHolder {
}
