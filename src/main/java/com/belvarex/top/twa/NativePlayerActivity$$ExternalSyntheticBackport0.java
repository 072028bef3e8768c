/*
 * An empty final class with no fields, methods or constructors declared.
 */
package com.belvarex.top.twa;

public final class NativePlayerActivity$$ExternalSyntheticBackport0 {}
