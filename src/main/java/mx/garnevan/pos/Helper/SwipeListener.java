package mx.garnevan.pos.Helper;

/**
 * Callback receiving the direction of a recognized swipe.
 */
public interface SwipeListener {

    void onClick(SwipeDirection direction);

    /**
     * Values that represent supported swipe directions.
     */
    public enum SwipeDirection{
        TOP,BOTTOM,LEFT,RIGHT
    }
}
