package com.lanlaza.win32;

import java.io.File;
import java.io.IOException;

/**
 * The current user's Windows Start Menu.
 * <p>
 * The uninstaller's jar copies this class file alone: it must not have nested, inner or
 * anonymous classes.
 */
public class StartMenu {
    private StartMenu() {
    }

    /**
     * Deletes the program group folder {@code %APPDATA%\Microsoft\Windows\Start Menu\Programs\<group>}
     * and everything in it. A group that does not exist is left alone.
     *
     * @throws WindowsException when the group name is blank or names no folder inside Programs,
     *                          APPDATA is not set, or something in the folder cannot be deleted
     */
    public static void removeProgramGroup(String programGroup) throws WindowsException {
        if (programGroup == null || programGroup.trim().isEmpty()) {
            throw new WindowsException("No program group given.");
        }
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isEmpty()) {
            throw new WindowsException("APPDATA is not set: cannot locate the Start Menu.");
        }
        File programs = new File(appData, "Microsoft\\Windows\\Start Menu\\Programs");
        File group = new File(programs, programGroup.trim());
        try {
            // Never delete the Programs folder itself or anything outside it.
            if (!group.getCanonicalFile().toPath().startsWith(programs.getCanonicalFile().toPath())
                    || group.getCanonicalFile().equals(programs.getCanonicalFile())) {
                throw new WindowsException("Not a program group: " + programGroup);
            }
        } catch (IOException e) {
            throw new WindowsException("Cannot resolve the program group " + programGroup + ": " + e.getMessage());
        }
        if (group.exists()) {
            delete(group);
        }
    }

    private static void delete(File file) throws WindowsException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new WindowsException("Failed to delete " + file);
        }
    }
}
