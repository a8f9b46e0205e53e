/*
 * Declares an abstract class with no members, so it holds no state and runs nothing.
 */
package com.unity3d.player.pixelcopy;

public abstract class B$$ExternalSyntheticApiModelOutline0 {
}
