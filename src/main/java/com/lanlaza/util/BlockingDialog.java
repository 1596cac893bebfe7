package com.lanlaza.util;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A dialog that shows a few lines of text while {@link #run()} works on another thread. Subclasses
 * put the work in run(), set {@link #success} and {@link #data}, and end run() with
 * {@code setVisible(false)}. {@link #start()} is called on the event thread and returns after
 * run() has ended and the dialog is hidden.
 */
public abstract class BlockingDialog extends JDialog implements Runnable {

    protected boolean success = false;

    protected Object data = null;

    private final JLabel textLabel = new JLabel(" ");

    private final JPanel textPanel = new JPanel(new GridLayout(0, 1, 0, 4));

    private Thread worker;

    public BlockingDialog(Window owner, boolean modal) {
        super(owner, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        textPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));
        textPanel.add(textLabel);
        getContentPane().add(textPanel, BorderLayout.NORTH);

        // The worker starts only once the dialog shows, so a run() that ends at once cannot hide
        // the dialog before it appears.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                worker = new Thread(BlockingDialog.this, getTitle());
                worker.start();
            }
        });
    }

    @Override
    public abstract void run();

    /** Sets the main line of text. */
    public void setText(String text) {
        textLabel.setText(text);
    }

    /** Adds a line of text below the main line. */
    public void addText(String text) {
        textPanel.add(new JLabel(text));
    }

    /** Shows the dialog, runs run() on a new thread and returns when both are done. */
    public void start() {
        pack();
        setSize(Math.max(getWidth(), 350), getHeight());
        setLocationRelativeTo(getOwner());
        setVisible(true);
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        dispose();
    }

    /** Hiding from the worker thread is passed to the event thread. */
    @Override
    public void setVisible(boolean visible) {
        if (!visible && !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> super.setVisible(false));
        } else {
            super.setVisible(visible);
        }
    }

    public boolean succeeded() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
