/*
 * Modal login dialog that asks for a user name and password for a realm. The constructor builds
 * the form, places the dialog centred horizontally over the owner window 50 pixels below its top,
 * and shows it. Because it is modal, show blocks until actionPerformed calls dispose. After that,
 * the caller reads getUserName and getPassword, which are both null if Cancel was pressed.
 */
package ice.iblite;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 鉴权对话框
 * 
 */
class AuthDialog extends Dialog implements ActionListener {
    private String userName, password;

    private Button cancelButton, okButton;

    private TextField nameField, passwordField;

    AuthDialog(Frame window, String realm) {
        // modal dialog
        super(window, "Login Required", true);

        // Dialog's default BorderLayout puts the realm label at the top and the form in the
        // centre.
        add("North", new Label("Logon to " + realm, Label.CENTER));

        Panel formPanel = new Panel();
        formPanel.setLayout(new GridLayout(3, 2));

        formPanel.add(new Label("Name     : ", Label.RIGHT));
        nameField = new TextField(10);
        nameField.addActionListener(this);
        formPanel.add(nameField);

        formPanel.add(new Label("Password : ", Label.RIGHT));
        passwordField = new TextField(10);
        passwordField.setEchoChar('*');
        passwordField.addActionListener(this);
        formPanel.add(passwordField);

        okButton = new Button("OK");
        okButton.addActionListener(this);
        formPanel.add(okButton);
        cancelButton = new Button("Cancel");
        cancelButton.addActionListener(this);
        formPanel.add(cancelButton);

        add("Center", formPanel);

        // pack must run first, so getSize below returns the dialog's real width for centring.
        pack();
        // set location
        Point windowLocation = window.getLocation();
        Dimension windowSize = window.getSize();
        setLocation(windowLocation.x + (windowSize.width - getSize().width) / 2,
                windowLocation.y + 50);

        // show the dialog
        show();
    }

    public void actionPerformed(ActionEvent e) {

        // Enter in the password field submits like OK, while Enter in the name field only moves
        // focus on.
        if ((e.getSource() == okButton) || (e.getSource() == passwordField)) {
            userName = nameField.getText();
            password = passwordField.getText();
            dispose();

        } else if (e.getSource() == cancelButton) {
            // Cancel clears both values, so the caller can tell a cancelled login from one with
            // empty fields.
            password = null;
            userName = null;
            dispose();

        } else if (e.getSource() == nameField) {
            nameField.transferFocus();
        }
    }

    String getUserName() {
        return userName;
    }

    String getPassword() {
        return password;
    }

}
