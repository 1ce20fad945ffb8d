/*
 * Records the screen of a device reached through adb as a series of time-limited clips and pulls
 * them to the local disk. CaptureTestExecutionVideo resets a folder under /sdcard, then starts a
 * thread that records one clip after another into it and adds each clip name to
 * aVideoCapturedName. CopyVideoCaputerToLocalDrive interrupts that thread, pulls every listed clip
 * and removes the folder. The two methods must run in that order, and both of them and the thread
 * share the videoTestProcess and videoTestProcessBuilder fields.
 */
package com.torridor.zorder;

import com.torridor.common.Utility;

import java.io.IOException;
import java.util.ArrayList;

public class VideoTestReport {
	Process videoTestProcess = null;
	ProcessBuilder videoTestProcessBuilder = null;
	public ArrayList<String> aVideoCapturedName = new ArrayList<String>();
	private String strReportDetails;
	String sVideoStoredFolderName = "tempFolderVideoTestReport";
	Thread parallelThreadForVideoRecord;
	/**
	 * Seconds per clip, passed to screenrecord as its time limit.
	 */
	private int iTimeForVideoLength = 60;
	
	public VideoTestReport() {	
		// The identifier names the clips and the local folder they are pulled into.
		this.strReportDetails = Utility.GetUniqueTestNameIdentifier();
	}	
	
	public void CaptureTestExecutionVideo() throws IOException, InterruptedException {
		System.out.println("Video Recording has been started...");
		
		// Clears, then recreates the device folder, each awaited so that they run in this order.
		videoTestProcessBuilder = new ProcessBuilder("adb", "shell", "rm -r /sdcard/" + sVideoStoredFolderName); 		
		videoTestProcess = videoTestProcessBuilder.start();
		videoTestProcess.waitFor();
		videoTestProcessBuilder = new ProcessBuilder("adb", "shell", "mkdir /sdcard/" + sVideoStoredFolderName); 		
		videoTestProcess = videoTestProcessBuilder.start();
		videoTestProcess.waitFor();
		
		parallelThreadForVideoRecord = new Thread() { 
			public void run() { 
				try {
					for(int i=0;;i++){
				  		String MovieName = "Videoreport"+strReportDetails+"_"+ i + ".mp4";
				  		// The name is listed before recording starts, so an interrupted clip is
				  		// still pulled.
				  		aVideoCapturedName.add(MovieName);
				  		videoTestProcessBuilder = new ProcessBuilder("adb", "shell", "screenrecord", "--time-limit "+iTimeForVideoLength, "/sdcard/" + sVideoStoredFolderName + "/"+ MovieName);
				  		videoTestProcess = videoTestProcessBuilder.start();
				  		
				  		// An interrupt while waiting destroys the recording, and the second
				  		// waitFor then waits for that process to end.
				  		try{ 
				  			videoTestProcess.waitFor(); 
				  		}
				  		catch(Exception ex){
				  			videoTestProcess.destroy(); 
				  		}	  		
				  		int toVerify = videoTestProcess.waitFor(); 
				  		// A zero exit starts the next clip, so a 150-second run gives clips _0, _1
				  		// and _2 when the first two end at 60 seconds; any other exit ends the
				  		// loop.
				  		if (toVerify != 0){
				  			break; 
				  		}			  		
					}
		  		} catch (InterruptedException | IOException e) {
		  			e.printStackTrace();
				}
		  	}
		};
		parallelThreadForVideoRecord.start(); 
	}
	
	/**
	 * Interrupts the recorder and waits 4 s. Then it pulls each listed clip into
	 * user.dir\video-test-report\<id>\ and, once the pulls are done, deletes the device folder.
	 */
	public void CopyVideoCaputerToLocalDrive() throws IOException, InterruptedException {
		System.out.println("Copying Video Files....");
		String sVideoFilePath = System.getProperty("user.dir")+"\\video-test-report\\"+strReportDetails+"\\";
		parallelThreadForVideoRecord.interrupt();		
		// The pause gives the interrupted recorder time to end before the clips are pulled.
		Thread.sleep(4000);	
		Utility.CreateFolder(sVideoFilePath, true);
		for(int i=0;i<aVideoCapturedName.size();i++){
			videoTestProcessBuilder =  new ProcessBuilder("adb", "pull", "/sdcard/" + sVideoStoredFolderName + "/"+aVideoCapturedName.get(i), sVideoFilePath+"//"+aVideoCapturedName.get(i).trim());	
			videoTestProcess = videoTestProcessBuilder.start();	
			videoTestProcess.waitFor();
		}
		// Reuses the last builder to remove the device folder; this process is started but not
		// awaited.
		videoTestProcessBuilder.command("adb", "shell",  "rm -r", "/sdcard/" + sVideoStoredFolderName);
		videoTestProcess = videoTestProcessBuilder.start();
		System.out.println("Video copying is Finished...");
	}
}
