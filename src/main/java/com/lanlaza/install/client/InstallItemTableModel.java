package com.lanlaza.install.client;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table over a live list of entries, one row per entry in list order: a check box that stands for
 * the given action, then name and version. Used on the event thread only.
 */
public class InstallItemTableModel<T extends AbstractInstallEntry> extends AbstractTableModel {

    private static final String[] COLUMNS = {"", "Name", "Version"};

    private final List<T> entries;

    /** May be null; then ticking a row selects nothing else. */
    protected final PluginManager pluginManager;

    private final DescriptionViewer viewer;

    private final AbstractInstallEntry.Action checkedAction;

    public InstallItemTableModel(List<T> entries, PluginManager pluginManager,
            DescriptionViewer viewer, AbstractInstallEntry.Action checkedAction) {
        this.entries = entries;
        this.pluginManager = pluginManager;
        this.viewer = viewer;
        this.checkedAction = checkedAction;
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? Boolean.class : String.class;
    }

    /** A click on a row shows the row's details, since the windows have no selection listener. */
    @Override
    public boolean isCellEditable(int row, int column) {
        if (row >= 0 && row < entries.size()) {
            viewer.changeDescription(entries.get(row));
        }
        return column == 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        T entry = entries.get(row);
        switch (column) {
            case 0:
                return entry.getAction() == checkedAction;
            case 1:
                return entry.getName();
            default:
                return entry.getVersion();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column != 0) {
            return;
        }
        T entry = entries.get(row);
        boolean checked = Boolean.TRUE.equals(value);
        entry.setAction(checked ? checkedAction : AbstractInstallEntry.Action.None);
        if (checked) {
            checked(entry);
        }
        viewer.changeDescription(entry);
        viewer.fireDataChanged();
    }

    /** Called after a row was ticked: the prerequisites of the entry are selected too. */
    protected void checked(T entry) {
        if (pluginManager != null) {
            PluginManagerUtil manager = pluginManager.getManager();
            manager.ensureFeaturesInstalled(manager.getPrerequisites(entry));
        }
    }
}
