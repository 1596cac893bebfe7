package com.lanlaza.install.client;

import java.io.IOException;

import com.lanlaza.install.common.InstallConnection;
import com.lanlaza.install.pib.Notification;

/** A notification with its text, fetched from the install source when it is built. */
public class UserLicense {

    private final Notification note;

    private final String text;

    public UserLicense(Notification note, InstallConnection source) throws IOException {
        this.note = note;
        // The server refuses file id 0, so a note without a stored file has no text.
        this.text = note.getFileDesc().getFileID() <= 0 ? ""
                : source.retrieveTextFile(note.getFileDesc());
    }

    public String getTitle() {
        return note.getTitle();
    }

    public boolean getRequiresAccept() {
        return note.getRequiresAccept();
    }

    public String getText() {
        return text;
    }
}
