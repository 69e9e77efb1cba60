/*
 * Holds a public array of EntityList objects and has no behaviour of its own.
 */
package unnamed;

public final class SpriteHolder {
    public EntityList[] sprites;
}
