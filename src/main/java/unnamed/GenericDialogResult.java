package unnamed;

/**
 * How a GenericRXDialogFragment was closed: the DialogInterface.BUTTON_* pressed, or
 * BUTTON_NEGATIVE when it was cancelled.
 */
public final class GenericDialogResult {
    private final int button;

    public GenericDialogResult(int button) {
        this.button = button;
    }

    public int getButton() {
        return button;
    }

    @Override
    public String toString() {
        return "GenericDialogResult{button=" + button + "}";
    }
}
