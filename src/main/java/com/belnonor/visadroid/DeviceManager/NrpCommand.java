package com.belnonor.visadroid.DeviceManager;

import com.belnonor.visadroid.JobID;

/**
 * Holds one queued operation: either a send carrying command text or a read whose response is
 * stored back through setRetVal, each with its own timeout and JobID. NrpDevice creates these in
 * its async methods and DeviceManager's loop consumes them in queue order.
 */
public class NrpCommand {
	private boolean isReadCommand; //or SendCommand
	private String command;
	/**
	 * Handed unchanged to NrpDevice's Send or Read when the command is served.
	 */
	private int timeout = 0;
	/**
	 * Null until a read command is served; sends never set it.
	 */
	private String retVal;
	private boolean isAsyncTask;
	private JobID jobID;
	
	public NrpCommand(boolean isReadCommand, String command, int timeout, boolean isAsync, JobID jobID){
		this.isReadCommand = isReadCommand;
		this.command = command;
		this.timeout = timeout;
		isAsyncTask = isAsync;
		this.jobID = jobID;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public boolean isReadCommand() {
		return isReadCommand;
	}
	public void setReadCommand(boolean isRead) {
		this.isReadCommand = isRead;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setRetVal(String ret){
		retVal = ret;		
	}
	public String getRetVal(){
		return retVal;		
	}	
	public void setAsyncTask(boolean stat){
		isAsyncTask = stat;
	}	
	public boolean isAsyncTask(){
		return isAsyncTask;
	}	
	public boolean isSyncTask(){
		return !isAsyncTask;
	}
	public void setJobID(JobID jobID){
		this.jobID = jobID;		
	}	
	public JobID getJobID(){
		return jobID;
	}
	
}
