/*
 * Shows a small borderless red dialog with one yellow STOP button, kept above other windows in the
 * bottom-right corner of the screen; main only builds it.
 */
package com.torridor.zorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class MonitorController extends JDialog {
	
	public static void main(String[] args) {		
		new MonitorController();
	}
	
	public MonitorController() {		
		JPanel buttonPane = new JPanel();		
		buttonPane.setBackground(Color.RED);
		getContentPane().add(buttonPane);
		JButton okButton = new JButton("STOP");
		okButton.setActionCommand("STOP");
		okButton.setBackground(Color.YELLOW);		
		buttonPane.add(okButton);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		// A 1920 by 1080 screen with a 40-pixel bottom inset puts the 80 by 35 box at (1840,
		// 1005).
		this.setBounds(screenSize.width-80, screenSize.height-35-insets.bottom, 80, 35);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		setUndecorated(true);		
		setVisible(true);
	}
}
