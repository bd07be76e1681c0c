/*
 * Decides which browser key events switch fullscreen: F11 toggles in either state, and Escape only
 * leaves fullscreen. handle returns true for every key it takes, F11 key-ups included, and false
 * for all others. requestState receives the wanted fullscreen state.
 */
package melvavo.panels;

import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import org.cef.handler.CefKeyboardHandler;

final class FullscreenKeys {
    /**
     * Stays true from the first F11 key-down until key-up, so auto-repeat while F11 is held
     * toggles only once.
     */
    private boolean f11Down;

    synchronized boolean handle(CefKeyboardHandler.CefKeyEvent.EventType type, int keyCode,
                                boolean fullscreen, Consumer<Boolean> requestState) {
        if (keyCode != KeyEvent.VK_F11 && (keyCode != KeyEvent.VK_ESCAPE || !fullscreen)) {
            return false;
        }

        if (keyCode == KeyEvent.VK_F11) {
            if (type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_KEYUP) {
                f11Down = false;
            } else if ((type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
                || type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_KEYDOWN) && !f11Down) {
                f11Down = true;
                requestState.accept(!fullscreen);
            }
        } else if (type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
            || type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_KEYDOWN) {
            requestState.accept(false);
        }
        return true;
    }
}
