/*
 * Stationary Actor2 at the given position, showing row 0 of monster sprite set 6 with the reverse
 * flag set.
 */
package unnamed;

final class Marker extends Actor2 {

    public Marker(int x, int y, byte type) {
        posX = x;
        posY = y;
        state = 0;
        sprite = new AiState(GameState.loadMonsterData(6));
        sprite.setRow(state);
        sprite.setReverse(true);
    }
}
