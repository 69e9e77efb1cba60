/*
 * Holds a fixed-point start point and per-step deltas that cover the distance to a target in 32
 * steps.
 */
package unnamed;

final class Track
{
    int    startX;
    int startY;
    Scene  source;
    int    stepX;
    int    stepY;

    public Track(final Scene scene, final Scene source, int x, int y, int nx, int ny) {
        this.source = source;
        this.startX = FixedMath.fromInt(x);
        this.startY = FixedMath.fromInt(y);
        this.stepX = (FixedMath.fromInt(nx) - this.startX) / 32;
        // The y step is start minus target.
        this.stepY = (-FixedMath.fromInt(ny) + this.startY) / 32;
    }
}
