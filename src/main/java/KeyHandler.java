/**
 * Receives the key codes that a canvas gets.
 */
public interface KeyHandler {
    void handleKey(int keyCode);
}
