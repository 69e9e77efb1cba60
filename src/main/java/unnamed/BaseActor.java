package unnamed;

/**
 * Starts in state 0 and is never skippable unless a subclass overrides isSkippable.
 */
class BaseActor extends Actor {

    public int timer;

    public BaseActor() {
        setState(BaseActor.STATE_INACTIVE);
    }

    private static final byte STATE_INACTIVE = 0;

    public boolean isSkippable() {
        return false;
    }
}
