/*
 * Modal Swing dialog that collects a user ID, a password and an optional proxy host and port,
 * keeping them in static fields so every instance and the static proxy accessors see the last
 * confirmed values. The constructor builds the components once through init(true). showModal and
 * the setters re-run init(false), which reloads the widgets from the stored user ID (preferring
 * the saved "UserId" preference), the stored password and the proxy settings. OK, Enter, Cancel,
 * Escape and closing the window all end in closeDialog, which on confirm copies the field values
 * back into the static state and stops the close while a checked proxy has a bad port. Callers
 * tell confirm from cancel by showModal's return value or getUserCancel.
 */
package com.lanlaza.util;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * <p>  This class presents a Logon popup dialog</p>
 *
 */

public class LogonDialog extends JDialog
{
	// ****************
	// Class variables

	private boolean      			canceled          		= false;	// Cancel switch

	/**
	 * Stays null if the preferences lookup fails; every use of it sits in a try block, so a null
	 * node just falls back to the in-memory user ID.
	 */
	private Preferences  			prefs             		= null;	// User preferences

	/**
	 * These are static, so a value confirmed in one dialog is what the next dialog shows when init
	 * copies it back into the fields.
	 */
	protected static String 		userID;									// User ID
	private static String 			password;								// User password
	/**
	 * Set only when the user confirms, in closeDialog; getPasswordString returns null until then.
	 */
	protected static String 		encryptedPassword;						// Encrypted user password

	/**
	 * Static proxy state, read and written through the static accessors below, so other code can
	 * query it without a dialog instance.
	 */
	private static boolean			proxyUsed               = false;	// Proxy used flag
	private static String 			proxyHost               = null;		// Proxy host
	private static String 			proxyPort               = null;		// Proxy port

	/**
	 * Name of a file in the user's home directory that init deletes whenever it exists.
	 */
	public  final static String 	PROXY_FILE     		= ".proxydef";	// old method of saving proxy information

	// VARIABLES - GUI Definitions
	private JButton cancelButton;
	private JButton confirmButton;
	private JLabel forgotPasswordLink;
	private JPanel jPanel2;
	private JLabel portLabel;
	private JTextField proxyPortField;
	private JTextField proxyServerField;
	private JPasswordField pwField;
	private JLabel serverLabel;
	private JCheckBox useProxyCheck;
	private JTextField userField;
	// End of variables declaration


	/**
	 * <p>  Constructor</p>
	 * @param  parent Dialog's parent window.
	 * @param  title Dialog's title.
	 */
	public LogonDialog(Frame parent, String title)
	{
		// The true argument makes the dialog modal, so setVisible(true) in showModal blocks until
		// closeDialog hides it.
		super(parent, title, true);

		// Open the Java preferences
		//
		try
		{
			// Preferences are stored per user under a node for this class's package, so the saved
			// "UserId" is shared by anything in that package.
			prefs = Preferences.userNodeForPackage(getClass());
		}
		catch (Exception e) {}


		// Initialize the dialog
		//
		init(true);
	}


	/**
	 * <p>  Initializer</p>
	 */
	private void init(boolean initComponents)
	{
		// Only the constructor passes true; later calls reuse the existing widgets, so components
		// and their listeners are created once.
		if (initComponents)
		{
			initComponents();
		}
		try
		{
			// prefs.get returns the saved "UserId", or userID when none is saved; if prefs is null
			// the exception is caught and userID is shown directly.
			userField.setText(prefs.get("UserId", userID));
		}
		catch (Exception e)
		{
			userField.setText(userID);
		}
		pwField.setText(password);

		setLocationRelativeTo(getParent());

		// Re-running this on every init just replaces the same "Enter" and "Escape" entries, so
		// the bindings never pile up.
		addKeyMap((JComponent) getContentPane());
		addKeyMap(userField);
		addKeyMap(pwField);
		addKeyMap(confirmButton);
		addKeyMap(cancelButton);

		// Default to Java proxy settings
		//
		if (getProxyHost() == null)
		{
			// This runs only while no proxy host is stored, so once a host is set the system
			// properties no longer override it; a missing http.proxySet counts as "false", and a
			// missing host or port stays null.
			setProxyUsed(Boolean.valueOf(System.getProperty("http.proxySet", "false")));
			setProxyHost(System.getProperty("http.proxyHost"));
			setProxyPort(System.getProperty("http.proxyPort"));
		}

		// The legacy file is deleted on every init, not read, so the proxy values come only from
		// the static fields or the system properties.
		File legacyProxyFile = new File(System.getProperty("user.home"), PROXY_FILE);
		if (legacyProxyFile.exists())
			legacyProxyFile.delete();

		if (getProxyHost() != null)
			setProxyHost(getProxyHost().trim());

		if (getProxyPort() != null)
		{
			setProxyPort(getProxyPort().trim());

			// The port field is overwritten only when a port is known; otherwise it keeps its
			// current text, which starts as "80".
			proxyPortField.setText(getProxyPort());
		}

		// setSelected fires the item listener only when the state actually changes, and that
		// listener enables or disables the two proxy fields.
		useProxyCheck.setSelected(isProxyUsed());
		proxyServerField.setText(getProxyHost());

		getRootPane().setDefaultButton(confirmButton);
	}

	/**
	 * <p>  Binds Enter and Escape to the OK and Cancel buttons</p>
	 */
	private void addKeyMap(JComponent component)
	{
		KeyStroke enter  = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER , 0);
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys fire while focus is anywhere inside
		// the component, so the binding on the content pane covers the whole dialog.
		InputMap      input  = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap     action = component.getActionMap();

		input.put(enter, "Enter");
		action.put("Enter", new AbstractAction("Enter")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// doClick runs the button's action listeners, so a key press follows exactly the
				// same path as a mouse click.
				confirmButton.doClick();
			}
		});

		input.put(escape, "Escape");
		action.put("Escape", new AbstractAction("Escape")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancelButton.doClick();
			}
		});
	}

	/**
	 * <p>  setUserIDString method</p>
	 * @param  uid - user identifier
	 */
	public void setUserIDString(String uid)
	{
		userID = uid;
		// A null ID is not written to the preferences, so the previously saved "UserId" stays and
		// init will still show it in the field.
		if (userID != null)
		{
			try
			{
				prefs.put("UserId", userID);
			}
			catch (Exception e) {}
		}
		// Refreshes the visible field from the new value without rebuilding the components.
		init(false);
	}

	/**
	 * <p>  getUserIDString method</p>
	 */
	public String getUserIDString()
	{
		return userID;
	}

	/**
	 * <p>  setPasswordString method</p>
	 * @param  pw - password
	 */
	public void setPasswordString(String pw)
	{
		password = pw;
		init(false);
	}

	/**
	 * <p>  getPasswordString method</p>
	 */
	public String getPasswordString()
	{
		// Returns the encrypted form computed in closeDialog, not the text typed by the user.
		return encryptedPassword;
	}

	/**
	 * <p>  getPlainPasswordString method</p>
	 */
	public String getPlainPasswordString()
	{
		return password;
	}

	/**
	 * <p>  getUserCancel method</p>
	 */
	public boolean getUserCancel()
	{
		return canceled;
	}

	/**
	 * <p>  isProxyUsed method</p>
	 */
	public static boolean isProxyUsed()
	{
		return proxyUsed;
	}

	/**
	 * <p>  setProxyUsed method</p>
	 */
	public static void setProxyUsed(boolean aProxyUsed)
	{
		proxyUsed = aProxyUsed;
	}

	/**
	 * <p>  getProxyHost method</p>
	 */
	public static String getProxyHost()
	{
		return proxyHost;
	}

	/**
	 * <p>  setProxyHost method</p>
	 */
	public static void setProxyHost(String aProxyHost)
	{
		proxyHost = aProxyHost;
	}

	/**
	 * <p>  getProxyPort method</p>
	 */
	public static String getProxyPort()
	{
		return proxyPort;
	}

	/**
	 * <p>  setProxyPort method</p>
	 */
	public static void setProxyPort(String aProxyPort)
	{
		proxyPort = aProxyPort;
	}

	/**
	 * <p>  showModal method</p>
	 */
	public boolean showModal()
	{
		// init(false) resets every field to the stored values, discarding edits made during an
		// earlier cancelled showing; setVisible then blocks until the dialog closes.
		confirmButton.setEnabled(true);
		init(false);
		userField.requestFocusInWindow();
		setVisible(true);

		// canceled is true after Cancel, Escape or the window close button, and false after a
		// confirm that passed the port check.
		return !canceled;
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		JLabel usageLabel = new JLabel();
		JLabel userLabel = new JLabel();
		userField = new JTextField();
		JLabel pwLabel = new JLabel();
		pwField = new JPasswordField();
		jPanel2 = new JPanel();
		useProxyCheck = new JCheckBox();
		serverLabel = new JLabel();
		portLabel = new JLabel();
		proxyServerField = new JTextField();
		proxyPortField = new JTextField();
		JPanel buttonPanel = new JPanel();
		JPanel buttonSubPanel = new JPanel();
		confirmButton = new JButton();
		cancelButton = new JButton();
		forgotPasswordLink = new JLabel();

		// The window listener below routes the close button through closeDialog(true), so closing
		// the window counts as a cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(270, 200));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});
		getContentPane().setLayout(new GridBagLayout());

		// Bold, one point larger than the label's default font.
		usageLabel.setFont(usageLabel.getFont().deriveFont(usageLabel.getFont().getStyle() | Font.BOLD, usageLabel.getFont().getSize()+1));
		usageLabel.setText("Please enter your Login Information");
		usageLabel.setFocusable(false);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 15, 10);
		getContentPane().add(usageLabel, gridBagConstraints);

		userLabel.setText("Email");
		userLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 15, 5, 5);
		getContentPane().add(userLabel, gridBagConstraints);

		userField.setColumns(30);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 10);
		getContentPane().add(userField, gridBagConstraints);

		pwLabel.setText("Password");
		pwLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 15, 15, 5);
		getContentPane().add(pwLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 15, 10);
		getContentPane().add(pwField, gridBagConstraints);

		jPanel2.setLayout(new GridBagLayout());

		useProxyCheck.setToolTipText("Select this checkbox to specify a proxy server.");
		useProxyCheck.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt)
			{
				useProxyCheckItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanel2.add(useProxyCheck, gridBagConstraints);

		serverLabel.setText("Proxy Server");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jPanel2.add(serverLabel, gridBagConstraints);

		portLabel.setText("Port No.");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanel2.add(portLabel, gridBagConstraints);

		proxyServerField.setToolTipText("The proxy server address.");
		proxyServerField.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel2.add(proxyServerField, gridBagConstraints);

		// Both proxy fields start disabled and are enabled only by the checkbox listener; "80"
		// shows until a stored port replaces it.
		proxyPortField.setText("80");
		proxyPortField.setToolTipText("The proxy server's port number.");
		proxyPortField.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel2.add(proxyPortField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(jPanel2, gridBagConstraints);

		buttonPanel.setFocusable(false);
		buttonPanel.setLayout(new GridBagLayout());

		buttonSubPanel.setLayout(new GridLayout(1, 0, 5, 0));

		confirmButton.setText("OK");
		// The buttons take no focus, so focus stays in the text fields and the Enter and Escape
		// key maps handle the keyboard.
		confirmButton.setFocusable(false);
		confirmButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				confirmButtonActionPerformed(evt);
			}
		});

		buttonSubPanel.add(confirmButton);

		cancelButton.setText("Cancel");
		cancelButton.setFocusable(false);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});

		buttonSubPanel.add(cancelButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 20;
		gridBagConstraints.weightx = 1.0;
		buttonPanel.add(buttonSubPanel, gridBagConstraints);

		// The HTML only styles the text as a link; the click itself is handled by the mouse
		// listener below.
		forgotPasswordLink.setText("<html><a href=''>Forgot password?</a></html>");
		forgotPasswordLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		forgotPasswordLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				forgotPasswordLinkMouseClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		buttonPanel.add(forgotPasswordLink, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(buttonPanel, gridBagConstraints);

		pack();
	}//GEN-END:initComponents


	private void cancelButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
	{//GEN-HEADEREND:event_cancelButtonActionPerformed
		closeDialog(true);
	}//GEN-LAST:event_cancelButtonActionPerformed

	private void confirmButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_confirmButtonActionPerformed
	{//GEN-HEADEREND:event_confirmButtonActionPerformed
		closeDialog(false);
	}//GEN-LAST:event_confirmButtonActionPerformed

	private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
	{//GEN-HEADEREND:event_formWindowClosing
		closeDialog(true);
	}//GEN-LAST:event_formWindowClosing

	private void useProxyCheckItemStateChanged(ItemEvent evt)//GEN-FIRST:event_useProxyCheckItemStateChanged
	{//GEN-HEADEREND:event_useProxyCheckItemStateChanged
		// Deselecting the box disables the fields but keeps their text.
		boolean selected = evt.getStateChange() == ItemEvent.SELECTED;

		proxyServerField.setEnabled(selected);
		proxyPortField.setEnabled(selected);
	}//GEN-LAST:event_useProxyCheckItemStateChanged

	private void forgotPasswordLinkMouseClicked(MouseEvent evt)//GEN-FIRST:event_forgotPasswordLinkMouseClicked
	{//GEN-HEADEREND:event_forgotPasswordLinkMouseClicked
		try
		{
			// Desktop.getDesktop or browse can throw when the platform has no desktop browser
			// support; any such exception is shown in the error dialog below.
			Desktop.getDesktop().browse(new URI("https://portal.example/ClientPortal/login.jsp"));
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(forgotPasswordLink,
					"Unable to open password reset page:\n" + ex.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_forgotPasswordLinkMouseClicked

	/**
	 * Close the dialog
	 */
	private void closeDialog(boolean canceled)
	{
		// The flag is set before the port check, so an invalid port leaves canceled false while
		// the dialog stays open for correction.
		this.canceled = canceled;
		if (!canceled)
		{
			// The typed ID is trimmed, but the password is taken exactly as typed, spaces
			// included.
			userID = userField.getText().trim();
			password = new String(pwField.getPassword());
			// The encrypted value is rebuilt on every confirm and is what getPasswordString later
			// hands out.
			encryptedPassword = Password.crypt(password, "kj");

			if (useProxyCheck.isSelected())
			{
				try
				{
					// The port must parse to a positive int: "8080" passes, while "0", "-5", "abc"
					// and an empty field all end in the catch block.
					int value = Integer.parseInt(proxyPortField.getText().trim());
					if (value <= 0)
					{
						throw new NumberFormatException("port <= 0");
					}

					// The proxy settings are stored only after the port passes the check, so a
					// rejected entry leaves the earlier values in place.
					setProxyUsed(useProxyCheck.isSelected());
					setProxyHost(proxyServerField.getText().trim());
					setProxyPort(proxyPortField.getText().trim());
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(this,
							"Invalid port value: " + proxyPortField.getText(),
							"Invalid Port",
							JOptionPane.ERROR_MESSAGE);
					// Returning here skips setVisible(false), so showModal stays blocked and the
					// user can fix the port.
					return;
				}
			}
			else
			{
				// Only the flag is cleared; the host and port remain stored, so the next init
				// still fills them into the fields.
				setProxyUsed(false);
			}
		}
		// Hiding the dialog releases the blocked setVisible(true) call in showModal, which then
		// reads canceled.
		setVisible(false);
		dispose();
	}
}
