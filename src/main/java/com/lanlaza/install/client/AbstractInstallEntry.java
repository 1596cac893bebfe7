package com.lanlaza.install.client;

import java.io.File;
import java.util.Objects;

/**
 * An application version or a plugin feature set offered, installed or downloaded, with the
 * status it has and the action chosen for it. Equality and hash code use the class, name and
 * version only, so entries stay usable as map keys while status and action change.
 */
public abstract class AbstractInstallEntry implements Comparable<AbstractInstallEntry> {

    public enum Status { NotInstalled, Installed, Downloaded }

    public enum Action { None, Install, Remove, Download }

    private Status status = Status.NotInstalled;

    private Action action = Action.None;

    /** The local package file; null for entries from the server. */
    private File file;

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getDescription();

    /** Never null; empty when the entry has no group. */
    public abstract String getGroup();

    public abstract int getPriority();

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getVersionNumber() {
        return calcVerno(getVersion());
    }

    public boolean isBetterVersion(AbstractInstallEntry other) {
        return isBetterVersion(other, true);
    }

    /**
     * True when this entry should replace {@code other}: an entry of the same class and name with
     * a higher version number, or, with {@code useGroup}, an entry of the same non-empty group with
     * another name and a higher priority.
     */
    public boolean isBetterVersion(AbstractInstallEntry other, boolean useGroup) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (getName().equals(other.getName())) {
            return getVersionNumber() > other.getVersionNumber();
        }
        return useGroup && !getGroup().isEmpty() && getGroup().equals(other.getGroup())
                && getPriority() > other.getPriority();
    }

    /**
     * Application entries come before feature entries, then entries are ordered by name, then by
     * version number from highest to lowest.
     */
    @Override
    public int compareTo(AbstractInstallEntry other) {
        boolean thisApp = this instanceof AppInstallEntry;
        boolean otherApp = other instanceof AppInstallEntry;
        if (thisApp != otherApp) {
            return thisApp ? -1 : 1;
        }
        int c = getName().compareTo(other.getName());
        if (c != 0) {
            return c;
        }
        return Long.compare(other.getVersionNumber(), getVersionNumber());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AbstractInstallEntry other = (AbstractInstallEntry) obj;
        return Objects.equals(getName(), other.getName())
                && Objects.equals(getVersion(), other.getVersion());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), getName(), getVersion());
    }

    @Override
    public String toString() {
        return getName() + " v" + getVersion();
    }

    public static long calcVerno(int major, int minor, int bugfix) {
        return calcVerno(major + "." + minor + "." + bugfix);
    }

    /**
     * Packs a version of one to four dot-separated numbers of up to four digits each into one long,
     * or returns -1 for null, blank or unmatched input. Each earlier token takes four decimal
     * digits, and the last token is scaled by 100 so a trailing letter's base-36 value (A=10 to
     * Z=35) fits below it. For example, "1.2" gives 1000200 and "1.2a" gives 1000210. The largest
     * value, about 10^18, stays below Long.MAX_VALUE.
     */
    public static long calcVerno(String ver) {
        if (ver == null) return -1;
        ver = ver.trim();
        if (ver.length()==0) return -1;
        // A trailing letter is accepted only after at least one dot, so a single bare token such
        // as "3a" is rejected.
        if (!ver.matches("([0-9]{1,4})(([.][0-9]{1,4}){1,3}([a-zA-Z]?))?")) {
            System.err.println("Invalid version number '"+ver+"'");
            return -1;
        }
        long val = 0;
        String[] tokens = ver.split("[.]");
        for (int i = 0; i < tokens.length; i++) {
            val *= 10000;
            if (i==tokens.length-1) {
                val *= 100;
                if (tokens[i].matches("[0-9]+[a-zA-Z]")) {
                    val += Long.parseLong(tokens[i].replaceAll("([0-9]+)([a-zA-Z])", "$1")) * 100;
                    val += Long.parseLong(tokens[i].replaceAll("([0-9]+)([a-zA-Z])", "$2").toUpperCase(), 36);
                } else {
                    val += Long.parseLong(tokens[i]) * 100;
                }
            } else {
                val += Long.parseLong(tokens[i]);
            }
        }
        return val;
    }
}
