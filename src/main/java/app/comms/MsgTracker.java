/*
 * Tracks messages that may be lost. addCheckerOnLostMsg schedules a LostMsgCheckerTask 60 seconds
 * ahead for each source/sequence pair and stores its future under the key "sourceId,localSeqNo",
 * in insertion order. A separate checker thread runs every 60 seconds and walks those futures from
 * oldest to newest. It drops cancelled ones, gathers the non-empty results of finished ones into
 * sorted sequence sets per source, and hands any it finds to CommsManager.msgLost.
 */
package app.comms;

import app.util.FileOutput;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to track message for expiry
 */
public class MsgTracker {
	private Log log = LogFactory.getLog(MsgTracker.class);
	private ScheduledExecutorService scheduler;
	private ScheduledExecutorService checkerScheduler;
	
	/**
	 * Insertion order matters: the checker scans from the oldest entry and stops at the first task
	 * still pending.
	 */
	private Map<String, ScheduledFuture<String>> container;
	
	public MsgTracker(){
		scheduler = Executors.newScheduledThreadPool(1);
		checkerScheduler = Executors.newScheduledThreadPool(1);
		container = Collections.synchronizedMap(new LinkedHashMap<String, ScheduledFuture<String>>());
		
		// The first run starts 60 seconds after construction, and each later run starts 60 seconds
		// after the previous one ends.
		checkerScheduler.scheduleWithFixedDelay(new Runnable(){
			public void run(){
				FileOutput.getInstance().logToFile("lost_msg.txt", "checkScheduler starts now");
				FileOutput.getInstance().logToFile("lost_msg.txt", "Size: "+container.size());
				Map<String, Set<Integer>> mapping = new HashMap<String,Set<Integer>>();
				
				// the map is locked while iterated, as addCheckerOnLostMsg may put from another thread
				synchronized (container) {
					Iterator<String> keysIter = container.keySet().iterator();
					while(keysIter.hasNext()){
						ScheduledFuture<String> task = container.get(keysIter.next());
						if (task.isCancelled()){
							FileOutput.getInstance().logToFile("lost_msg.txt", "task is canceled");
							keysIter.remove();
						} else if(task.isDone()){
							try {
								FileOutput.getInstance().logToFile("lost_msg.txt", "task done. Getting values");
								String lostMsg = task.get();
								FileOutput.getInstance().logToFile("lost_msg.txt", "Get: \""+lostMsg+"\"");
								// An empty result means nothing was lost; a result of "n1,7" adds
								// 7 to the set for "n1".
								if (lostMsg.length() > 0){
									StringTokenizer tokens = new StringTokenizer(lostMsg, ",");
									String sourceId = tokens.nextToken();
									int localSeqNo = Integer.parseInt(tokens.nextToken());
									Set<Integer> set = mapping.get(sourceId);
									if (set == null){
										set = new TreeSet<Integer>();
										mapping.put(sourceId, set);
									}
									set.add(localSeqNo);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
							// The entry is removed even when get() threw, so a failed task is not
							// examined again.
							keysIter.remove();
						} else {
							// Every task has the same 60 second delay, so later entries finish
							// later; they are left for the next run.
							break;
						}
					}
				}
				
				if (mapping.size() > 0){
					CommsManager.getInstance().msgLost(Collections.unmodifiableMap(mapping));
					log.warn("<---------------- Found msg to be lost --------------------->");
				}
			}
		}, 60, 60, TimeUnit.SECONDS);
	}
	
	public boolean addCheckerOnLostMsg(String sourceId, int localSeqNo){
		
		/**
		 * Ensure that only one expiry task is started on message 
		 */
		StringBuffer buffer = new StringBuffer();
		buffer.append(sourceId);
		buffer.append(',');
		buffer.append(localSeqNo);
		// A pair already tracked returns false without scheduling again; it can only be re-added
		// after the checker has removed its finished entry.
		if (!container.containsKey(buffer.toString())){
			LostMsgCheckerTask task = new LostMsgCheckerTask(sourceId, localSeqNo);
			ScheduledFuture<String> schedTask = scheduler.schedule(task, 60, TimeUnit.SECONDS);
			
			log.info("Msg being monitered - Source: "+sourceId+", SeqNo: "+localSeqNo);
			
			container.put(buffer.toString(), schedTask);
			return true;
		}
		
		return false;
	}
}
