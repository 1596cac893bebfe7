/*
 * Swing row for one install step: a label whose icon follows the step's state, plus a progress bar
 * whose value backs getProgress. Each InstallProgress call wraps its Swing work in a Runnable
 * passed to Updater.swingInvokeLater or Updater.swingInvokeAndWait. Label changes go to an
 * external label when one is set, otherwise to the row's own label. The view starts hidden, and
 * progressReady(String, int) shows it.
 */
package com.lanlaza.install.common;

import com.lanlaza.install.client.Updater;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class InstallStepView extends JPanel implements  InstallProgress {
    private static final ImageIcon BLANK_ICON   = new ImageIcon(InstallStepView.class.getResource("/com/lanlaza/install/client/images/blank.gif"));
    private static final ImageIcon READY_ICON   = new ImageIcon(InstallStepView.class.getResource("/com/lanlaza/install/client/images/stopped16.png"));
    private static final ImageIcon UPDATE_ICON  = new ImageIcon(InstallStepView.class.getResource("/com/lanlaza/install/client/images/played16.png"));
    private static final ImageIcon DONE_ICON    = new ImageIcon(InstallStepView.class.getResource("/com/lanlaza/install/client/images/complete16.png"));
    private static final ImageIcon DONE_ALT_ICON= new ImageIcon(InstallStepView.class.getResource("/com/lanlaza/install/client/images/complete_inset16.png"));
    private static final ImageIcon FAIL_ICON    = new ImageIcon(InstallStepView.class.getResource("/com/lanlaza/install/client/images/error16.png"));

    /**
     * Replaced by setProgressBar; every later call, including getProgress, uses whichever bar is
     * current.
     */
    private JProgressBar stepBar = new JProgressBar();
    /**
     * Selects the inset done icon instead of the plain one in setDoneIcon.
     */
    private boolean      indented = false;

    private JLabel externalActionLabel;

    public static InstallStepView create(final String stepText) {
        // A one-element array lets the anonymous Runnable hand back the instance it builds;
        // step[0] is read only after swingInvokeAndWait returns.
        final InstallStepView[] step = new InstallStepView[1];
        Updater.swingInvokeAndWait(new Runnable() {
            public void run() {
                step[0] = new InstallStepView(stepText);
            }
        });
        return step[0];
    }

    private InstallStepView(String stepText) {
        initComponents();
        stepLabel.setText(stepText);
        stepLabel.setIcon(BLANK_ICON);
        this.setVisible(false);
    }

    public void setExternalActionLabel(final JLabel label) {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                // The field is assigned inside the Runnable, so later queued updates see the new
                // label. The label first copies the own label's text and icon so it starts in the
                // same state.
                externalActionLabel = label;
                if (externalActionLabel != null) {
                    externalActionLabel.setText(stepLabel.getText());
                    externalActionLabel.setIcon(stepLabel.getIcon());
                }
            }
        });
    }

    private JLabel targetLabel() {
        // Chooses where every text and icon update lands: the external label if one has been set,
        // otherwise the own label.
        return externalActionLabel != null ? externalActionLabel : stepLabel;
    }

    public void setProgressBar(final JProgressBar bar) {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                stepBar = bar;
                // A newly attached bar is reset to the range 0 to 100 at value 0.
                stepBar.setMinimum(0);
                stepBar.setMaximum(100);
                stepBar.setValue(0);
            }
        });
    }


    /** No progress, message only */
    public void messageOnly() {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                setDoneIcon();
            }
        });
    }

    /**
     * Indicate if this step view should be indented in the list due
     * to dependence on a previous step.
     */
    public void setIndented(boolean indented) {
        this.indented = indented;
    }

    /**
     * Queues its own Runnable, so when called from inside another Runnable the icon is set after
     * that one finishes.
     */
    private void setDoneIcon() {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                if (indented) {
                    targetLabel().setIcon(DONE_ALT_ICON);
                } else {
                    targetLabel().setIcon(DONE_ICON);
                }
            }
        });
    }

    private void initComponents() {
        stepLabel = new javax.swing.JLabel();

        setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 4));
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        stepLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lanlaza/install/client/images/played16.png")));
        stepLabel.setText("Step Label");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        add(stepLabel, gridBagConstraints);
    }

    private javax.swing.JLabel stepLabel;

    public void progressReady(final String text, final int size) {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                targetLabel().setText(text);
                targetLabel().setIcon(READY_ICON);
                stepBar.setMinimum(0);
                // The maximum is never below 10: with size 3 the maximum is 10, so
                // progressUpdate(3) fills 30 percent of the bar.
                stepBar.setMaximum(Math.max(10, size));
                // Only this overload makes the row visible; the others update icon and range on a
                // possibly hidden row.
                setVisible(true);
            }
        });
    }

    public void progressReady(final int size) {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                targetLabel().setIcon(READY_ICON);
                stepBar.setMinimum(0);
                stepBar.setMaximum(Math.max(10, size));
            }
        });
    }

    public void progressReady() {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                targetLabel().setIcon(READY_ICON);
            }
        });
    }

    public void progressUpdate(final int size) {
        Updater.swingInvokeLater(new Runnable() {
            public void run() {
                targetLabel().setIcon(UPDATE_ICON);
                stepBar.setValue(size);
            }
        });
    }

    /**
     * Same update as progressUpdate(int), but passed to swingInvokeAndWait.
     */
    public void progressUpdate(final int size, int ms) {
        Updater.swingInvokeAndWait(new Runnable() {
            public void run() {
                targetLabel().setIcon(UPDATE_ICON);
                stepBar.setValue(size);
            }
        });
    }

    public void progressDone() {
        Updater.swingInvokeAndWait(new Runnable() {
            public void run() {
                // Fills the bar to its maximum before marking the step done.
                stepBar.setValue(stepBar.getMaximum());
                setDoneIcon();
            }
        });
        // Queues the done icon once more after the Runnable above has run.
        messageOnly();
    }

    public void progressFailed() {
        Updater.swingInvokeAndWait(new Runnable() {
            public void run() {
                targetLabel().setIcon(FAIL_ICON);
            }
        });
        try {
            // After the fail icon is set, a caller off the event thread pauses 100 ms; on the
            // event thread there is no pause. Interruption only ends the pause early.
            if (!SwingUtilities.isEventDispatchThread()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException ex) {
            // don't care
        }
    }

    public int getProgress() {
        // Reads the bar directly on the calling thread rather than through Updater.
        return stepBar.getValue();
    }
}
