/*
 * Lists an item's life stages; taps only hit items that are ALIVE.
 */
package garnerel.redroselwp;

public enum State {
	ALIVE, DYING, DEAD;
}
