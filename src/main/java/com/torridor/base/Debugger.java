package com.torridor.base;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A small window that opens when a test stopped on an error or by the user, and leaves the browser
 * or app open to inspect. Its one button finalizes the report.
 */
public class Debugger {
    public boolean boolIsLaunched = false;
    private final BaseClient objClient;

    public Debugger(BaseClient objClient) {
        this.objClient = objClient;
    }

    public void Launch() {
        boolIsLaunched = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame objFrame = new JFrame("Debugger - " + objClient.getClass().getSimpleName());
                objFrame.getContentPane().add(new JLabel("  The test stopped. The browser or app is left open to inspect.  "), BorderLayout.CENTER);
                JButton objButton = new JButton("Finalize report");
                objButton.addActionListener(event -> {
                    try {
                        objClient.Finalize("FINALIZED_BY_DEBUGGER");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    objFrame.dispose();
                });
                objFrame.getContentPane().add(objButton, BorderLayout.SOUTH);
                objFrame.pack();
                objFrame.setAlwaysOnTop(true);
                objFrame.setVisible(true);
            }
        });
    }
}
