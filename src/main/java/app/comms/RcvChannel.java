package app.comms;

import app.config.AppConfig;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PendingLink;
import app.structure.Relationship;
import app.structure.SessionController;
import app.util.FileOutput;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the thread to receive msgs through each established link
 */
public class RcvChannel extends Thread {
	private Log log = LogFactory.getLog(RcvChannel.class);
	
	private Socket sock;
	private BufferedInputStream in;
	private CommsManager commsManager;
	private StatusManager statusManager;
	private Peer associatedPeer; //the peer associated with this channel
	private String hisIP;
	private int hisPort; //the virtual port?
	private final int readTimeout = 30*1000; //time out for read
	
	private volatile boolean interrupted = false;
	
	protected RcvChannel(){
		
	}
	
	public RcvChannel(Socket sock) throws IOException{
		this.sock = sock;
		this.sock.setSoTimeout(readTimeout); 
		this.in = new BufferedInputStream(this.sock.getInputStream());
		this.hisIP = sock.getInetAddress().getHostAddress();
		this.hisPort = sock.getPort();
		this.commsManager = CommsManager.getInstance();
		this.statusManager = StatusManager.getInstance();
		
		this.start();
	}
	
	public void run(){
		int bufferLimit;
		int bytesRead;
		log.info("RcvChannel STARTS for "+this.hisIP+":"
				+this.hisPort);
		FileOutput.getInstance().logToFile("structure.log", 
				"RcvChannel STARTS for "+this.hisIP+":"
				+this.hisPort);
		
		while (interrupted == false){
			try {
				//to get approx size of msg
				bufferLimit = this.sock.getReceiveBufferSize();

				//read the first 4 bytes to get the size of the message
				ByteBuffer byteFileSize = ByteBuffer.allocate(4);
				int byteRead;
				for (int bytecount = 0; bytecount < 4; bytecount++) {
					byteRead = this.in.read();
					if (byteRead == -1)
						throw new SocketException("header malformed: EOF while reading first 4 bytes");
					byteFileSize.put((byte) byteRead);
				}
				byteFileSize.rewind();
				int expectedMsgSize = byteFileSize.getInt();
				if (expectedMsgSize < 0)
					throw new SocketException("header malformed: negative message size " + expectedMsgSize);
				
				//read message till end, growing the buffer as data arrives
				ByteArrayOutputStream msg = new ByteArrayOutputStream(Math.min(expectedMsgSize, Math.max(bufferLimit, 0)));
				int remaining = expectedMsgSize;
				while (remaining > 0) {
					//check how many bytes we should read
					int chunkSize = (remaining > bufferLimit) ? bufferLimit : remaining;
					
					//read some bytes in file
					byte [] chunkBuffer = new byte[chunkSize];
					bytesRead = this.in.read(chunkBuffer);
					if (bytesRead == -1)
						throw new SocketException("body malformed: EOF while reading data; expecting " + remaining + " bytes more");
					
					// we need to remove the 0s from the tail that are added
					// because of the fixed size
					byte[] trimmedChunk = Arrays.copyOf(chunkBuffer, bytesRead);
					msg.write(trimmedChunk);
					
					//decrement the nr of remaining bytes
					remaining -= bytesRead; 
				}
				
				String data = new String(msg.toByteArray(), Charset.forName("UTF-8"));
				if (data == null || data.equals("")){
					log.info(this.hisIP+":"
							+this.hisPort
							+": Data rcved is null");
					FileOutput.getInstance().logToFile("structure.log", 
							this.hisIP+":"
							+this.hisPort
							+": Data rcved is null");
					
					handleUnkindLeave();
					
					stopRcving();
				} else {
					Message message = Message.createMessage(data);
					if (message != null){
						log.info("Rcved Message from "+this.hisIP+":"
								+this.hisPort+":\n"
								+message.toString());
						
						this.handle(message);
					} else {
						throw new UnsupportedEncodingException();
					}
				}
			} catch (SocketTimeoutException ste){
				log.debug(this.hisIP+":"
						+this.hisPort
						+": SocketTimeoutException", ste);
			} catch (SocketException se){
				log.debug(this.hisIP+":"
						+this.hisPort
						+": SocketException", se); //debug for some socket exception

				//check if such exception due to leaving
				//fail to send msg too
				handleUnkindLeave();
				
				this.stopRcving();
			} catch (IOException | RuntimeException ioe){
				log.error(this.hisIP+":"
						+this.hisPort
						+": IOException", ioe);
				
				this.stopRcving();
			}
		}
		try {
			this.in.close();
			this.sock.close();
		} catch (IOException ioe){
			log.error(this.hisIP+":"
					+this.hisPort
					+": IOException", ioe);	
		}
		log.info("RcvChannel ENDS for "+this.hisIP+":"
				+this.hisPort);
		FileOutput.getInstance().logToFile("structure.log", 
				"RcvChannel ENDS for "+this.hisIP+":"
				+this.hisPort);
	}
	
	private void handleUnkindLeave(){
		//check if such exception due to leaving
		//fail to send msg too
		if (this.associatedPeer != null){
			log.info("handleUnkindLeave");
			String id = this.associatedPeer.getId();
			log.info("Leaver id: "+id);
			FileOutput.getInstance().logToFile("structure.log", "Leaver id: "+id);
			
			//delay sending of any msg as have just disconnected a peer
			Delayer.getInstance().delayMsgSent();
			
			//remove association right now to reduce unnecessary msg being sent
			this.statusManager.removeAssociationOnPeer(id);
			
			this.commsManager.removeAssociationOnPeer(id, this);
		}
	}
	
	private void handle(Message msg) throws IOException{
		//check if within the same session
		if (!SessionController.getInstance().isSameSession(msg.getSessionId())){
			int mySID = SessionController.getInstance().getSessionId();
			int msgSID = msg.getSessionId();
			log.warn(">>>>>>>>>> Diff Session! Mine: "+mySID+", Msg: "+msgSID+" <<<<<<<<<<<<<<<<");
			return;
		} 
		
		log.info("Rcved: "+msg.toString());
		FileOutput.getInstance().logToFile("Rcved_Message", msg.toString());
		if (msg.getForwardType().equals("FORWARD_DOWN")){
			log.debug(this.hisIP+":"
					+this.hisPort
					+": Rcved msgType: FORWARD_DOWN");
			FileOutput.getInstance().logToFile("message.log", 
					"Child Rcved Down Message: \n\t ** "+msg.toString()
					+"\n --> From: "+this.hisIP+":"+this.hisPort);
			
			//apply the remote operation
			this.rcvRemoteMsg(msg);
			
			//forward down
			this.commsManager.forwardDown(msg);
		} else if (msg.getForwardType().equals("FORWARD_UP")){
			log.debug(this.hisIP+":"
					+this.hisPort
					+": Rcved msgType: FORWARD_UP");
			
			if (this.statusManager.isRoot()){
				log.debug(this.hisIP+":"
						+this.hisPort
						+": Root rcved msg from children (directly / indirectly)");
				FileOutput.getInstance().logToFile("message.log", 
						"Root Rcved Up Message: \n\t ** "+msg.toString()
						+"\n --> From: "+this.hisIP+":"+this.hisPort);
				
				//Now update statstable / locally
				//By applying remote operation
				//and forward them down
				msg.setForwardType("FORWARD_DOWN");
				
				//apply the remote operation
				this.rcvRemoteMsg(msg);
				
				this.commsManager.forwardDown(msg);
			} else {
				log.debug(this.hisIP+":"
						+this.hisPort
						+": Parent rcved msg from child");
				
				
				FileOutput.getInstance().logToFile("message.log", 
						"Parent Rcved Up Message: \n\t ** "+msg.toString()
						+"\n --> From: "+this.hisIP+":"+this.hisPort);
				
				this.commsManager.forwardUp(msg);
			}
		} else if (msg.getForwardType().equals("NO_FORWARD")){
			//Should be the very basic message operation that is not
			//recorded in stab map
			
			//reply messages
			if (msg.getMsgType().equals("LINKUP")) {
				this.replyLinkup(msg);
			} else if (msg.getMsgType().equals("LINKUP_ACK")) {
				this.replyAckLinkup(msg);
			} else if (msg.getMsgType().equals("CLOSE_CONNECTION")) {
				this.replyCloseConnection(msg);
			} else if (msg.getMsgType().equals("NEW_PARENT")){
				this.replyNewParent(msg);
			} else if (msg.getMsgType().equals("NEW_PARENT_ACK")){
				this.replyAckNewParent(msg);
			} else if (msg.getMsgType().equals("MESSAGE_REQUEST")) {
				this.replyMessageReq(msg);
			} else if (msg.getMsgType().equals("MESSAGE_REPLY")) {
				this.replyMessageReply(msg);
			} 
		} 
	}
	
	private void rcvRemoteMsg(Message msg){
		log.debug(this.hisIP+":"
				+this.hisPort
				+": Apply Remote Operation");
		
		if (!msg.getStates().trim().equals("")){
			this.handleRemoteMsg(msg);
		} else {
			//Check if source of msg is self as a particular message
			//might be just sent from a neighbour just to keep a 
			//general messVector
			if (msg.getSourceId().equals(AppConfig.getInstance().getId())){
				if (msg.getMsgType().equals("PING")){
					this.commsManager.setSafeJoin();
				}
			} else { //source not self, just to enforce the general msg vector
				if (msg.getMsgType().equals("USER_DATA")){
					this.commsManager.rcvMsg(msg);
				}
			}			
		}
	}
	
	private void handleRemoteMsg(Message msg){
		//Should only receive userdata / update peerlink ?
		List<Message> listMsg = CommsHistory.getInstance().rcvMsg(msg);
		Iterator<Message> iter = listMsg.iterator();
		while (iter.hasNext()){
			Message m = iter.next();
			if (m.getMsgType().equals("UPDATE_PEER_LINK")){
				this.replyUpdatePeerLink(m);
			} else if (m.getMsgType().equals("USER_DATA")) {
				this.commsManager.rcvMsg(m);
			}
		}
	}
	
	public boolean isSameAssociatedPeer(Peer peer){
		if (this.associatedPeer == null || peer == null){
			return false;
		}
		
		if (this.associatedPeer.getId().equals(peer.getId())){
			return true;
		} 
		return false;
	}

	/**
	 * Reply the linkup msg from "child"
	 * Send linkup_ack back if the child is found
	 * after a 5 x 5s retry
	 * @param msg
	 * @throws IOException
	 */
	private void replyLinkup(Message msg) throws IOException{
		log.debug(this.hisIP+":"
				+this.hisPort
				+": Reply Linkup");
		PendingLink pend = this.foundPendingLink(msg.getMsg());
		if (pend != null){
			this.associatedPeer = pend.getPeer();
			
			//got pending peer ready for joining as child
			log.debug(this.hisIP+":"
					+this.hisPort
					+": Founding Pending Child: "+this.associatedPeer.getId());
			
			this.commsManager.ackLinkup(this, pend);
		} else {
			log.debug(this.hisIP+":"
					+this.hisPort
					+": Fail to find Pending Child");
			this.stopRcving();
		}
	}
	
	/**
	 * Peer rcv ACK_LINKUP rightaway as the brother has rcved ACK_LINKUP too
	 * @param msg
	 * @throws IOException
	 */
	private void replyAckLinkup(Message msg) throws IOException{
		log.debug(this.hisIP+":"
				+this.hisPort
				+": Reply AckLinkup");
		Peer parent = Peer.createPeer(msg.getMsg());
		
		PendingLink pendLink = this.commsManager.removePendingPeer(parent.getId());
		if (pendLink != null){						
			//found the associated pending object
			this.associatedPeer = pendLink.getPeer();
			
			this.associatedPeer.setWorkloadRate(parent.getWorkloadRate());
			
			boolean success = this.commsManager.addParent(this.associatedPeer, this, pendLink.getSendChannel());
			if (success){
				this.statusManager.addPeer(this.associatedPeer, "replyAckLinkup");
				this.statusManager.addPeerLink(pendLink.getPeerLink());
				
				this.statusManager.getStabMapInfo(
						this.associatedPeer.getAddressToUse(), 
						this.associatedPeer.getStatusPort());
				this.statusManager.getPeerInfo(
						this.associatedPeer.getAddressToUse(), 
						this.associatedPeer.getStatusPort());
				
				//as the parent has changed we have to get get the
				//ping rate to latest parent?
				this.statusManager.measureLatency();
			}
			log.warn("Linkup Add Parent: Success?? - "+success);
		} else {
			//couldnt found the parent 
			log.info("Couldnt found pending parent. Stop rcving then");
			this.stopRcving();
		}
	}
	
	private PendingLink foundPendingLink(String data){
		PendingLink pend;
		Peer p = Peer.createPeer(data);
		int tries = 0;
		while (tries < 5){
			pend = this.commsManager.removePendingPeer(p.getId());
			if (pend != null){
				return pend;
			} 
			tries++;
			try {
				Thread.sleep(5*1000);
			}catch (InterruptedException ie){
				log.error(this.hisIP+":"
						+this.hisPort
						+": InterruptedException", ie);
			}
		}
		return null;
	}
	
	/**
	 * Only brothers receive this update
	 */
	private void replyUpdatePeerLink(Message msg){
		log.debug(this.hisIP+":"
				+this.hisPort
				+": Update Peer Link");
		StringTokenizer tokens = new StringTokenizer(msg.getMsg(), ",");
		String source_id = tokens.nextToken();
		String dest_id = tokens.nextToken();
		double cost = Double.parseDouble(tokens.nextToken());
		double lat = Double.parseDouble(tokens.nextToken());
		
		if (lat < 0){
			//only then remove the link status between it and its brother
			//otherwise keep and update.
			this.statusManager.removePeerLink(source_id, dest_id);
			
			this.statusManager.removeLatMeasureThread(this.associatedPeer.getId());
		} else {
			this.statusManager.addPeerLink(source_id, dest_id, cost, lat);
		}
	}
	
	private void replyCloseConnection(Message msg){
		//close link and stop receving from that link by giving
		//the command go and set a breaking point in the while
		//loop
		//Should be feasible as will send closeconnection only if 
		//it has found replacement, also won't mess up the comms hashmap
		//in CommsManager and will also remove peer in statustable (after
		//replacement has been found)
		
		Peer peerToClose = Peer.createPeer(msg.getMsg());
		log.info(this.hisIP+":"
				+this.hisPort
				+": Close Connection: "+peerToClose.getId());
		
		this.stopRcving();
		Relationship rs = this.commsManager.remove(peerToClose.getId(), this);
		
		boolean success = (rs != null);
		log.warn("replyCloseConnection Closing Peer: "+peerToClose.getId()
				+" - sucess: "+success);
		FileOutput.getInstance().logToFile("structure.log", 
				"replyCloseConnection Closing Peer: "+peerToClose.getId()
				+" - sucess: "+success);
	}
	
	private void replyNewParent(Message msg) throws IOException{
		log.debug(this.hisIP+":"
				+this.hisPort
				+": Reply New Parent");
		Peer p = Peer.createPeer(msg.getMsg());
		
		/**
		 * Should not be added into the comms controller as
		 * the process of discovering baddest parent is still ongoing 
		 */
		this.associatedPeer = p;
		this.commsManager.ackJoinNewParent(this, p);
	}
	
	private void replyAckNewParent(Message msg){
		log.debug(this.hisIP+":"
				+this.hisPort
				+": Reply AckNewParent");
		Peer parent = Peer.createPeer(msg.getMsg());
		
		PendingLink pendLink = this.commsManager.removePendingPeer(parent.getId());
		if (pendLink != null){						
			//found the associated pending object
			this.associatedPeer = pendLink.getPeer();
			boolean success = this.commsManager.addParent(this.associatedPeer, this, pendLink.getSendChannel());
			log.warn("ackNewParent Add Parent: Success?? - "+success);
		} else {
			//couldnt found the parent 
			log.info("Couldnt found pending parent. Stop rcving then");
			this.stopRcving();
		}
	}
	
	/*
	CommsHistory - check if msg is in there
	If yes, send it
	* 
	* in order to avoid repetition, the req ids are assigned to those 
	* that are found locally
	*/
	private void replyMessageReq(Message msg){
		log.info("Rcved: Message_Request, Source: "+msg.getSourceId()
				+", Contents: "+msg.getMsg());
		
		// get nodeId and missing message ids
		StringTokenizer tokens = new StringTokenizer(msg.getMsg(), "~");
		String nodeId = tokens.nextToken();
		String msgReqSeqNos = tokens.nextToken();
		
		// convert message string to list of missing message ids
		List<Integer> missingIds = new LinkedList<Integer>();
		StringTokenizer commaTokens = new StringTokenizer(msgReqSeqNos, ",");
		
		while (commaTokens.hasMoreTokens()) {
			String data = commaTokens.nextToken();
			int hyphenPos = data.indexOf("-");
			if (hyphenPos < 0) {
				int msgLocalSeqNo = Integer.parseInt(data);
				missingIds.add(msgLocalSeqNo);
			} else {
				int start = Integer.parseInt(data.substring(0, hyphenPos));
				int end = Integer.parseInt(data.substring(hyphenPos+1));
				for (int i = start; i <= end; i++) {
					missingIds.add(i);
				}
			}			
		}
		
		// check for message in cache
		ListIterator<Integer> idsIter = missingIds.listIterator();
		while (idsIter.hasNext()) {
			int reqId = idsIter.next();
			log.debug("missing message id: "+reqId);
			Message m = CommsHistory.getInstance().getMessage(nodeId, reqId);
			if (m == null) {
				log.info("requested message id: "+reqId+" not in cache");
				continue;
			}
			log.info("requested message id: "+reqId+" found in local cache");
			idsIter.remove();
			
			Message msgToRet = new Message(
					"NO_FORWARD", 
					AppConfig.getInstance().getId(), 
					"MESSAGE_REPLY", 
					msg.getSourceId()+","+m.toString());
			
			if (this.statusManager.isRoot(msg.getSourceId())){
				this.commsManager.forwardUp(msgToRet);
			} else {
				this.commsManager.forwardDown(msgToRet);				
			}
			log.info("requested message id: "+reqId+" found and forwarded");
		}
		
		// send message request for still missing messages
		if (missingIds.size() == 0) {
			// all missing ids sent
			log.info("all missing ids sent");
			return;
		}
		
		StringBuffer missingIdsBuf  = this.convertIdsToPrintFormat(missingIds);
		missingIdsBuf.insert(0, nodeId+"~");
		log.info("still missing ids: "+missingIdsBuf);
		msg.setMsg(missingIdsBuf.toString());

		// forward the message
		if (this.statusManager.isRoot(msg.getSourceId())){
			this.commsManager.forwardDown(msg);
		} else {
			this.commsManager.forwardUp(msg);				
		}
		log.info("message with still missing ids forwarded");
	}
	
	
	
	/*
	 * convert {1,2,3,5,8,9,10} into "1-3,5,8-10"
	 */
	protected StringBuffer convertIdsToPrintFormat(List<Integer> missingIds) {
		StringBuffer missingIdsBuf = new StringBuffer();
		int startSeries = -1, lastSeen = -1;
		for (int stillMissing : missingIds) {
				if (stillMissing - lastSeen > 1) {
					// new series
					if (startSeries != -1) {
						if (lastSeen - startSeries > 0) {
							missingIdsBuf.append(startSeries);
							missingIdsBuf.append("-");
							missingIdsBuf.append(lastSeen);
						} else {
							missingIdsBuf.append(startSeries);
						}
						missingIdsBuf.append(",");
					}
					startSeries = stillMissing;
				} 
					lastSeen = stillMissing;
		}
			
		if (lastSeen - startSeries > 0) {
			missingIdsBuf.append(startSeries);
			missingIdsBuf.append("-");
			missingIdsBuf.append(lastSeen);
		} else {
			missingIdsBuf.append(startSeries);
		}
		return missingIdsBuf;
	}
	
	private void replyMessageReply(Message msg){
		String contents = msg.getMsg();
		int index = contents.indexOf(",");
		String sourceId = contents.substring(0, index);
		Message m = Message.createMessage(contents.substring(index+1));
		log.debug("\nRcved Reply from source: "+msg.getSourceId()
				+"\nTo: "+sourceId
				+"\nWanted Missing Msg: "+m.getLocalSeqNo());
		if (!sourceId.equals(AppConfig.getInstance().getId())) {
			// if source is root forward up 
			if (this.statusManager.isRoot(sourceId)){
				this.commsManager.forwardUp(msg);
			} else {
				this.commsManager.forwardDown(msg);
			}
		}
			
		this.handleRemoteMsg(m);
	}
	
	public void stopRcving(){
		this.interrupted = true;
		this.associatedPeer = null;
	}
	
	public void shutdownNow(){
		this.stopRcving();
		try {
			this.sock.close();
		} catch (IOException ioe){
			log.error("IOException", ioe);
		}
	}
	
	public int getSenderPort(){
		return this.hisPort;
	}
}
