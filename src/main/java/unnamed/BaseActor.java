package unnamed;

/**
 * Starts in state 0 and is never solid unless a subclass overrides isSolid.
 */
class BaseActor extends Actor2 {

    public BaseActor() {
        setState(BaseActor.STATE_INACTIVE);
    }

    private static final byte STATE_INACTIVE = 0;

    public boolean isSolid() {
        return false;
    }
}
