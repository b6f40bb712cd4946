/*
 * Declares an empty final class with no members.
 */
package com.quaranor.bridge;

public final class BsPlatform$$ExternalSyntheticBackport0 {
}
