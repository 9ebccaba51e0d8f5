package com.norbevia.portal.utils;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Pipeline Recording and Playback helper object.
 */
public class RecordingHelper {

	private int count;
	
	public RecordingHelper(){
		count = 0;
	}
	
	/**
	 * Write the log data to a file in the specified location
	 * 	use the baseFileName prefixed with the current count,
	 * 	formatted according to: 5DigitCount[baseFileName]
	 * 	where the Count is a 0 filled consecutively incremented count
	 * 	of the file written to.
	 * 
	 * @param logData
	 * @param location
	 * @param baseFileName
	 */
    public synchronized void writeToFile(String logData, String location, String baseFileName, ServiceLogger logger){

    	// Make dir
    	if (makeDirectory(logger, location)){
    		resetCount();
    	}
		
		writeLogFile(logData, logger, location + "/" + getNumString(getCount()) + baseFileName);

		incCount();
    }
    
    private synchronized void resetCount(){
    	count = 0;
    }
    
    private synchronized void incCount(){
    	count++;
    }
    
    private synchronized int getCount(){
    	return count;
    }
    
    /**
     * Write to the file
     * 
     * @param logString
     * @param logger
     * @param pipelineFileName
     */
    public static synchronized void writeLogFile(String logString, ServiceLogger logger, String pipelineFileName) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pipelineFileName, true);
			fos.write(logString.getBytes("UTF-8"));
			fos.flush();
		} catch (FileNotFoundException e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("Pipeline output file not found", e);
		} catch (UnsupportedEncodingException e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("Unsupported Encoding while writing pipeline output file", e);
		} catch (IOException e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("Problem writing to pipeline output file", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					if (logger != null && logger.isErrorEnabled())
						logger.error("Problem writing to pipeline output file", e);
				}
			}
		}
	}
	
	/**
	 * Return the last 5 digits of the "count", zero filled.
	 * 
	 * @param count
	 * @return the 5 digit string
	 */
    private synchronized String getNumString(int count){
    	
    	String zeros = "0000";
    	String num = zeros + String.valueOf(count);
    	num = num.substring(num.length() - 5, num.length());
    	return num;
    }


    /**
     * Make the directory specified, also checking/creating parent 
     * directories specified.
     * 
     * @param logger
     * @param directory
     * @return <code>true</code> if the directory was "empty" and the baseFileName 
     * 					count should be reset
     * 		   <code>false</code> if it was not empty and the baseFileName count 
     * 					should not be reset.
     */
	private synchronized boolean makeDirectory(ServiceLogger logger, String directory){
		
		boolean isEmpty = false;
        boolean resetCount = false;
        
		File dir = new File(directory);
		
		// When the dir exists
		if (dir.exists()){
			if (!dir.isDirectory() && logger!=null) {
				if (logger.isErrorEnabled()) {
					logger.error("Cannot create folder, name already in use.");
				}
			}
			File[] files = dir.listFiles();
			int length = files == null ? 0 : files.length;
			// The dir is empty, reset file count
			if (length == 0){
				resetCount = true;
			}
			// Still need to check if there are actually any files in
			// this folder.
			else{
				isEmpty = true;
				for (int i = 0; i < length; i++){
					if (files[i].isFile()){
						isEmpty = false;
						break;
					}
				}
				if (isEmpty)
					resetCount = true;
			}
		}
		
		// When the dir doesn't exist, reset file count
		else{
			resetCount = true;
			dir.mkdirs();
		}
		return resetCount;
	}
	
	/**
	 * Get the directory location, checks for the extra location defined,
	 * appends it to directory if possible and returns the value.
	 * 
	 * @param directory
	 * @return
	 */
	public static String getCompleteDirectory(ServiceLogger logger, String directory, String busHeader){
		String extraDir = null;
		try {
			XMLStreamReader xsr = XMLStreamFactory
					.createXMLStreamReader(new StringReader(busHeader));
			if (StaxUtils.moveToElement("cpsJUnitRecordLocation", xsr)){
				extraDir = xsr.getElementText();
			}
		} catch (XMLStreamException e){
			if (logger != null && logger.isErrorEnabled()) {
				logger.error("Record Pipeline extra directory location is not set.");
			}
		} 
			
		if (extraDir != null){
			String completeDirectory = directory + "/" + extraDir;
			if (isWithinDirectory(directory, completeDirectory)) {
				directory = completeDirectory;
			} else if (logger != null && logger.isErrorEnabled()) {
				logger.error("Record Pipeline extra directory location is outside of the record location.");
			}
		}
		
    	return directory;
    }

	private static boolean isWithinDirectory(String baseDirectory, String targetDirectory) {
		try {
			String base = new File(baseDirectory).getCanonicalPath();
			String target = new File(targetDirectory).getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}
}
