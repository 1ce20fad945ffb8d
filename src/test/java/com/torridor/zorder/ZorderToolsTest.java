/*
 * Checks two tools on a real desktop. MonitorController.main must open an always-on-top window
 * against the bottom right of the screen. OutputConsoleHack must capture only the first 100
 * characters written to System.err and then restore the stream.
 */
package com.torridor.zorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintStream;

import org.junit.Test;

public class ZorderToolsTest {

    @Test
    public void MonitorControllerShowsItsStopWindowOnTopAtTheBottomRight() throws Exception {
        MonitorController.main(new String[0]);
        MonitorController objWindow = null;
        // main hands back no window, so the test searches every window the JVM knows and keeps the
        // last visible MonitorController.
        for (Window objCandidate : Window.getWindows())
            if (objCandidate instanceof MonitorController && objCandidate.isVisible())
                objWindow = (MonitorController) objCandidate;
        assertTrue(objWindow != null && objWindow.isAlwaysOnTop());
        Dimension objScreen = Toolkit.getDefaultToolkit().getScreenSize();
        Insets objInsets = Toolkit.getDefaultToolkit().getScreenInsets(objWindow.getGraphicsConfiguration());
        // With a 1920x1080 screen and a 40-pixel bottom inset, the window must sit at x 1840, y
        // 1005.
        assertEquals(objScreen.width - 80, objWindow.getX());
        assertEquals(objScreen.height - 35 - objInsets.bottom, objWindow.getY());
        objWindow.dispose();
    }

    @Test
    public void OutputConsoleHackKeepsTheFirst100CharactersOfSystemErr() {
        PrintStream objOriginal = System.err;
        OutputConsoleHack objHack = new OutputConsoleHack();
        objHack.StartSniffing();
        StringBuilder objLong = new StringBuilder();
        for (int n = 0; n < 15; n++)
            objLong.append("0123456789");
        // 150 characters are printed, 50 more than the capture keeps.
        System.err.print(objLong);
        objHack.StopSniffing();
        assertEquals(objLong.substring(0, 100), objHack.GetConsoleLogSystemErr());
        // StopSniffing must put back the very stream object saved before sniffing began.
        assertSame(objOriginal, System.err);
    }
}
