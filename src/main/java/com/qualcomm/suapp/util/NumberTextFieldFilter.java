package com.qualcomm.suapp.util;

import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

/**
 * Filter entry to enter only numbers in text fields.
 *
 */
public class NumberTextFieldFilter implements EventHandler<KeyEvent> {

    /**
     * Null means no length limit.
     */
    private Integer maxLength;

    public NumberTextFieldFilter() {
        super();
    }

    public NumberTextFieldFilter(Integer maxLength) {
        super();
        this.maxLength = maxLength;
    }

    /**
     * A null character is rejected. The empty string matches [0-9]* and is let through.
     */
    private boolean matches(String text) {
        if (text == null) {
            return false;
        }
        return text.matches("[0-9]*");
    }

    /**
     * The cast means the handler must be registered on a TextField. Consuming the event keeps the
     * typed character out of the field.
     */
    @Override
    public void handle(KeyEvent event) {
        if (event != null) {
            TextField txtField = (TextField) event.getSource();
            String character = event.getCharacter();

            // Check if the param is matched with regular expression or not.
            if (txtField == null || !matches(character) || (maxLength != null && txtField.getText().length() >= maxLength)) {
                // If not matched, then consume the event
                event.consume();
            }
        }
    }
}
