package com.torridor.base;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs test scripts, each on a thread of its own that becomes the test thread of its client.
 * Arguments come in pairs: "<test class> <properties>". While the tests run, "stop <n>" typed on
 * standard input stops test n; the runner ends when every test has ended.
 */
public class BatchRunner {
    // Key "THREAD_ID<id>_INTERRUPTED_STATUS": any value makes BaseClient's monitor stop that test
    public static Map<String, String> mapThreadsMonitor = new ConcurrentHashMap<String, String>();

    public static void main(String[] args) throws Exception {
        List<Thread> listThreads = new ArrayList<Thread>();
        for (int nIndex = 0; nIndex + 1 < args.length; nIndex += 2) {
            String strTestClass = args[nIndex];
            String strProperties = args[nIndex + 1];
            Thread objThread = new Thread(() -> {
                try {
                    Class.forName(strTestClass).getMethod("main", String[].class).invoke(null, (Object) new String[]{strProperties});
                } catch (InvocationTargetException e) {
                    // handed on to the uncaught exception handler of the test's client
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException("BatchRunner - unable to run " + strTestClass, e);
                }
            }, "BatchRunner-" + (listThreads.size() + 1));
            listThreads.add(objThread);
            System.out.println("Test " + listThreads.size() + ": " + strTestClass + " " + strProperties);
            objThread.start();
        }

        Thread objCommandReader = new Thread(() -> {
            try {
                BufferedReader objReader = new BufferedReader(new InputStreamReader(System.in));
                for (String strCommand; (strCommand = objReader.readLine()) != null; ) {
                    String[] arrWords = strCommand.trim().split("\\s+");
                    if (arrWords.length == 2 && arrWords[0].equalsIgnoreCase("stop") && arrWords[1].matches("\\d+")
                            && Integer.parseInt(arrWords[1]) >= 1 && Integer.parseInt(arrWords[1]) <= listThreads.size()) {
                        mapThreadsMonitor.put("THREAD_ID" + listThreads.get(Integer.parseInt(arrWords[1]) - 1).getId() + "_INTERRUPTED_STATUS", "STOP");
                        System.out.println("Stopping test " + arrWords[1]);
                    } else
                        System.out.println("Commands: stop <n>, n from 1 to " + listThreads.size());
                }
            } catch (Exception e) {
                System.out.println("BatchRunner - standard input closed: " + e.getMessage());
            }
        });
        objCommandReader.setDaemon(true);
        objCommandReader.start();

        for (int nIndex = 0; nIndex < listThreads.size(); nIndex++) {
            listThreads.get(nIndex).join();
            System.out.println("Test " + (nIndex + 1) + " ended");
        }
    }
}
