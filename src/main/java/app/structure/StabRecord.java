/*
 * Measures how long a peer stays in a session and turns it into stability scores. noteTimeJoined
 * marks the start; resetDurationCal adds the elapsed minutes to duration and restarts the clock.
 * leave folds the session length into an average weighted 0.8 old to 0.2 new, sets stability to
 * its inverse, then clears the timing. reconstruct instead refreshes activeStability from the
 * average and the current running duration.
 */
package app.structure;

import app.util.FileOutput;

public class StabRecord {
	
	final static double INIT_STABILITY = 1.0;
	final static double INIT_AVG_SESSION = 1.0;
	
	private long timeJoined = 0;
	private double stability;
	private double activeStability;
	private double avgSession;
	private double duration;
	
	public StabRecord(double duration){
		this(duration, INIT_STABILITY, INIT_AVG_SESSION);
	}
	
	public StabRecord(double duration, double stability, double avgSession){
		this.duration = duration;
		this.stability = stability;
		this.avgSession = avgSession;
		activeStability = stability;
	}
	
	public void noteTimeJoined(){
		timeJoined = System.currentTimeMillis();
	}
	
	//In minutes
	private void calculateDuration(){
		// Whole seconds since the last mark; a zero or negative result is raised to 1 second.
		int calculation = (int) ((System.currentTimeMillis() - timeJoined) / 1000);
		calculation = calculation <= 0 ? 1 : calculation;
		// Added as minutes, e.g. 90 seconds adds 1.5.
		duration += (calculation / 60.0);
	}
	
	private void calculateAvgSession(){
		StringBuffer buffer = new StringBuffer("\n@@@@@@@@@@@@@@@@@@@@@@@");
		buffer.append("\ncalculateAvgSession");
		buffer.append("\nBe4 avgSession: " + avgSession);
		buffer.append("\nduration: " + duration);
		
		// Example: avgSession 1.0 and duration 6.0 give 0.8 + 1.2 = 2.0.
		avgSession = (avgSession * 0.8) + (duration * 0.2);
		
		buffer.append("\nAfter avgSession: " + avgSession);
		
		buffer.append("\n@@@@@@@@@@@@@@@@@@@@@@@\n");

		FileOutput.getInstance().logToFile("stability.log", buffer.toString());
	}
	
	private void calculateActiveStability(){
		// Example: avgSession 2.0 and duration 1.0 give 1 / (1.6 + 0.2), about 0.556; longer
		// sessions lower the value.
		activeStability = 1 / ((avgSession * 0.8) + (duration * 0.2));
		
		StringBuffer buffer = new StringBuffer("\n@@@@@@@@@@@@@@@@@@@@@@@");
		buffer.append("\ncalculateActiveStability");
		buffer.append("\navgSession: " + avgSession);
		buffer.append("\nduration: " + duration);
		buffer.append("\nactiveStability: " + activeStability);
		buffer.append("\n@@@@@@@@@@@@@@@@@@@@@@@\n");

		FileOutput.getInstance().logToFile("stability.log", buffer.toString());
	}
	
	private void calculateStability(){
		// Example: avgSession 2.0 gives stability 0.5.
		stability = 1 / avgSession;
	}
	
	/**
	 * Restarting the clock right after adding keeps the same interval from being counted twice.
	 */
	public void resetDurationCal(){
		calculateDuration();
		noteTimeJoined();
	}
	
	public void reconstruct(){
		resetDurationCal();
		calculateActiveStability();
	}
	
	public void leave(){		
		calculateDuration();
		calculateAvgSession();
		calculateStability();
		
		//Reset time joined and duration
		timeJoined = 0;
		duration = 0;
	}
	
	public double getActiveStability(){
		return this.activeStability;
	}
	
	public double getStability(){
		return this.stability;
	}
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(duration);
		buffer.append(",");
		
		buffer.append(stability);
		buffer.append(",");		
		
		buffer.append(avgSession);
		buffer.append(",");
				
		buffer.append(activeStability);
		
		return buffer.toString();
	}
}
