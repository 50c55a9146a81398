/*
 * Declares an empty final class here, with no fields or methods.
 */
package com.raldetec.herdrconnect;

public final class ImeTrace$$ExternalSyntheticBackport5 {
}
