/*
 * Describes an on-screen button with `int` text and image values and a `Command`. Only the
 * disabled state can change after construction. It starts false, and `setDisabled` returns the
 * button, so calls can be chained, as in `new VirtualButton(t, i,
 * Command.Debug).setDisabled(true)`.
 */
package com.norvivel.android.mdm.safeclient.ui;

public class VirtualButton {
    private final int text;
    private final int image;
    private final Command command;
    private boolean disabled;

    public VirtualButton(int text, int image, Command command) {
        this.text = text;
        this.image = image;
        this.command = command;
    }

    public int getText() {
        return text;
    }

    public int getImage() {
        return image;
    }

    public Command getCommand() {
        return command;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public VirtualButton setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public enum Command {
        AppStorage,SSP,Notifications,Debug,Settings,ConnectDisabled,Connect
    }
}
