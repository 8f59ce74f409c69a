package app.comms;

import app.config.AppConfig;
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.status.ElectionTimeout;
import app.status.RootElection;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.structure.PendingLink;
import app.structure.PendingLinkContainer;
import app.structure.Relationship;
import app.structure.RelationshipContainer;
import app.util.ConnectionTest;
import app.util.FileOutput;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages all low-level
 * communications.
 * When active, it spawns a listener to accept connections
 * and produce a channel from which all network communication
 * takes place - both send and receive (where the receive is
 * done by a new thread).
 *
 * It is written as a singleton class as having multiple
 * objects to handle this would cause conflict. This also
 * makes it consistent across all components.
 *
 */
public class CommsManager
{
  //log - for use with system debugging
  private Log            log        = LogFactory.getLog(CommsManager.class);

  private static CommsManager manager;
  private RcvListener         listener;
  private RootElection        elector;
  private ElectionTimeout     electionTimeout;
  private PendingLinkContainer pendContainer;
  private RelationshipContainer rsContainer;
  private MsgRcvListener        msgListener;
  /**
   * This object serves only as the monitor that serializes msgReceived calls.
   */
  private final Object          msgRcvedLock  = new Object();
  private RcvLoopback           loopback;
  private AtomicBoolean         safeJoin      = new AtomicBoolean(false);

  /**
   * No listener is started here, so listen must be called before connections are accepted.
   */
  private CommsManager()
  {
    pendContainer = new PendingLinkContainer();
    rsContainer   = new RelationshipContainer();
    loopback      = new RcvLoopback();
  }

  /**
   * return instance of CommsManager
   * @return instance of CommsManager
   */
  public static CommsManager getInstance()
  {
    if(manager==null)
      manager = new CommsManager();

    return(manager);
  }


  /**
   * Create a pending link
   *
   * @param parent a Peer object which represents the intended
   * parent for the link
   * @param link the PeerLink associated with the potential link
   *
   * @exception IOException thrown to indicate an IO error has occurred
   *
   */
  public synchronized void linkup(Peer parent, PeerLink link) throws IOException
  {
    SendChannel parentChannel = new SendChannel(parent.getAddressToUse(), parent.getCommPort());
    // The pending entry is registered before LINKUP is sent, so the parent's reply can find it
    // through removePendingPeer. If the SendChannel constructor fails, no entry is left behind.
    pendingPeer(parent, link, parentChannel);

    //Ask the parent peer to confirm in one way or another
    Peer me = AppConfig.getInstance().getMe();
    Message msg = new Message("NO_FORWARD", me.getId(), "LINKUP", me.toString());
    parentChannel.put(msg.toString());
  }

  /**
   * acknowledgement of association - it adds the peer
   * and peerLink of the pending link to the realised links
   *
   * @param rcvChannel RcvChannel to be used on the new relationship
   * @param pendLink PendingLink holding the Peer and PeerLink of the new relationship
   *
   * @exception IOException thrown to indicate an I/O error has occured
   */
  public synchronized void ackLinkup(RcvChannel rcvChannel, PendingLink pendLink)
    throws IOException
  {
    Peer child         = pendLink.getPeer();
    PeerLink childLink = pendLink.getPeerLink();

    InetAddress address = child.getAddressToUse();
    // When no address is known yet, ConnectionTest picks one and stores it on the peer. If it
    // finds none, IOException is thrown before any channel or relationship is created.
    if(address==null)
    {
      ConnectionTest testConnection = new ConnectionTest(child);
      address = testConnection.testConnection();
      child.setAddressToUse(address);
    }

    if(child.getAddressToUse()==null)//still can't reach
      throw new IOException();

    SendChannel childChannel = new SendChannel(child.getAddressToUse(), child.getCommPort());
    // The child is registered before the ack and broadcast are sent. ackJoinNewParent registers
    // only after its ack and makes no StatusManager updates.
    addChild(child, rcvChannel, childChannel);

    StatusManager statusManager = StatusManager.getInstance();
    statusManager.addPeer(child, "ackLinkup");
    statusManager.addPeerLink(childLink);

    //- Send ACK to child for linkup
    Peer me = AppConfig.getInstance().getMe();
    childChannel.put(new Message("NO_FORWARD", me.getId(),
          "LINKUP_ACK", me.toString()).toString());

    //- BROADCAST NEW_PEER_LINKUP to all nodes in this spanning tree
    StatusManager.getInstance().broadcast(new Message("BROADCAST",
        me.getId(), "NEW_PEER_LINKUP", child.toString()+"|"+childLink.toString()));

    //- Set the workload status to take into action
    statusManager.calWorkload("ackLinkup");

    //calculate new parent children's stability
    statusManager.noteTimeJoined(child.getId());
    // Existing peers' times are reset after the new child's join time is recorded.
    statusManager.timeResetExistingPeers();

    statusManager.displayStabMap("ackLinkup");

    //- Start latency measure thread
    statusManager.addLatMeasureThread(child);
  }

  /**
   * Create a new parent
   *
   * @param parent a Peer object which represents the intended
   * parent for the link
   *
   * @exception IOException thrown to indicate an IO error has occurred
   *
   */
  public synchronized void joinNewParent(Peer parent) throws IOException
  {
    if(parent==null)
      throw new ConnectException("Parent is null");

    InetAddress address = parent.getAddressToUse();
    if(address==null)
    {
      ConnectionTest testConnection = new ConnectionTest(parent);
      address = testConnection.testConnection();
      parent.setAddressToUse(address);
    }

    if(parent.getAddressToUse()==null)//still can't reach
      throw new ConnectException("Parent cannot be reached");

    Peer me = AppConfig.getInstance().getMe();
    SendChannel parentChannel = new SendChannel(parent.getAddressToUse(), parent.getCommPort());
    log.info("Adding parent to sendChannel: "+parentChannel.toString());

    // The PeerLink is null because a parent change carries no link attributes. As in linkup, the
    // entry is registered before the request goes out.
    pendingPeer(parent, null, parentChannel);

    //Ask the parent peer to confirm in one way or another
    Message msg = new Message("NO_FORWARD", me.getId(), "NEW_PARENT", me.toString());
    parentChannel.put(msg.toString());
  }

  /**
   * Acknowledge a child that has asked me to be its new parent
   *
   * @param rcvChannel RcvChannel on which the child sent its request
   * @param child Peer object of the child
   *
   * @exception IOException thrown to indicate an IO error has occured
   */
  public synchronized void ackJoinNewParent(RcvChannel rcvChannel, Peer child)
    throws IOException
  {
    Peer me              = AppConfig.getInstance().getMe();

    InetAddress address = child.getAddressToUse();
    if(address==null)
    {
      ConnectionTest testConnection = new ConnectionTest(child);
      address = testConnection.testConnection();
      child.setAddressToUse(address);
    }

    if(child.getAddressToUse()==null)//still can't reach
      throw new IOException();

    SendChannel childChannel = new SendChannel(child.getAddressToUse(), child.getCommPort());

    // - Send Ack to child that I am new parent - non-bcast
    Message msg = new Message("NO_FORWARD", me.getId(),
        "NEW_PARENT_ACK", me.toString());
    childChannel.put(msg.toString());

    log.info("Adding child to sendChannel: "+childChannel.toString());
    addChild(child, rcvChannel, childChannel);
  }

  /**
   * Send the message down to my children if I am root,
   * otherwise up to my parent
   *
   * @param msg Message to send
   */
  private void send(Message msg)
  {
    // The seed ties this call's before and after lines together in test.log.
    int seed      = new Random().nextInt();

    FileOutput.getInstance().logToFile("test.log", "going to send be4: "+seed);
    //now send it to everyone
    if(StatusManager.getInstance().isRoot())
    {
      // The forward direction is fixed by root status at send time. A message buffered by Delayer
      // gets its direction set again when it is resent.
      msg.setForwardType("FORWARD_DOWN");
      forwardDown(msg);
    }
    else
    {
      msg.setForwardType("FORWARD_UP");
      forwardUp(msg);
    }
    FileOutput.getInstance().logToFile("test.log", "going to send after: "+seed);
  }

  /**
   * Send this msg to relevant component
   *
   * @param msg Message object to send
   * @param toBeStamped denotes whether the msg is to stamp the current time log
   */
  public void sourceForward(Message msg, boolean toBeStamped)
  {
    // Each trace line of this call in test.log carries the same seed.
    int seed      = new Random().nextInt();

    FileOutput.getInstance().logToFile("test.log", "sourceForward be4: "+seed);
    FileOutput.getInstance().logToFile("message.log",
          "I wanna send this msg:\n\t ** "
          + msg.toString());

    if(toBeStamped)
    {
      //stamp up the msg before we send so we can do msg reconcilation process later
      FileOutput.getInstance().logToFile("test.log", "stamp be4: "+seed);
      // Stamping happens before the delay check, so a buffered message keeps its stamp. Delayer
      // resends it without stamping again.
      CommsHistory.getInstance().stampOwnMessage(msg);
      FileOutput.getInstance().logToFile("test.log", "stamp after: "+seed);

      //Ok, everything looks fine.  Now we check whether we should let
      //this msg goes OR buffer it
      if(Delayer.getInstance().isDelayed())
      {
        FileOutput.getInstance().logToFile("test.log", "delayed be4: "+seed);
        FileOutput.getInstance().logToFile("message.log",
          "Msg Delayed:\n\t ** "
        + msg.toString());

        log.info("Msg: "+msg.toString()+" is being delayed");
        Delayer.getInstance().storeDelayedMsg(msg);
        FileOutput.getInstance().logToFile("test.log", "delayed after: "+seed);
      }
      else
        send(msg);
    }
    else
      send(msg);

    // User data is looped back to the local receiver even when the message was only buffered, so
    // the sender sees its own message before it goes out.
    if(msg.getMsgType().equals("USER_DATA"))
    {
      FileOutput.getInstance().logToFile("test.log", "sourceForward-rcvMsg be4: "+seed);
      loopback.put(msg.toString());
      FileOutput.getInstance().logToFile("test.log", "sourceForward-rcvMsg after: "+seed);
    }
    else
    {
      //this is not a user-data type msg, ignore it
      FileOutput.getInstance().logToFile("test.log", "sourceForward-Not-UserData be4: "+seed);
      FileOutput.getInstance().logToFile("test.log", "sourceForward-Not-UserData after: "+seed);
    }
    FileOutput.getInstance().logToFile("test.log", "sourceForward after: "+seed);
  }

  /**
   * Ping method used to pop up the connections before the real
   * data comes.
   */
  public void ping()
  {
    Peer me = AppConfig.getInstance().getMe();
    // PING bypasses stamping, the delayer and the loopback. On the root there is no parent, so it
    // is only logged.
    forwardUp(new Message("FORWARD_UP", me.getId(),
          "PING", me.toString()));

    // A ping clears safeJoin, so joins stay blocked until setSafeJoin is called again.
    safeJoin.set(false);
  }

  /**
   * We've finish the initialization process, now allow the
   * joining nodes
   *
   */
  public void setSafeJoin()
  {
    // compareAndSet makes repeated calls harmless.
    safeJoin.compareAndSet(false, true);
  }

  /**
   * Reset the safeJoin variable once new peer has joined
   *
   */
  public void resetSafeJoin()
  {
    safeJoin.compareAndSet(true, false);
  }

  /**
   * @return the boolean variable safeJoin
   */
  public boolean getSafeJoin()
  {
    return(safeJoin.get());
  }

  /**
   * Send Message to parent
   *
   * @param msg Message object to send
   */
  public void forwardUp(Message msg)
  {
    // When there is no parent channel, the message is logged and dropped with no exception.
    SendChannel parentChannel =  rsContainer.getParentChannel();

    if(parentChannel!=null)
    {
      parentChannel.put(msg.toString());
      log.info("Puting Msg:\n"+msg.toString()+"\nto Parent : "
          +parentChannel.toString());

      FileOutput.getInstance().logToFile("message.log",
          "Up :\n\t ** "
        + msg.toString()
        + "\n --> "
        + parentChannel.toString());
    }
    else
    {
      log.info("Cannot put msg:\n"+msg.toString()
          +"\n, to parent as no parent to forward up");
      FileOutput.getInstance().logToFile("message.log",
          "No parent to forward up:\n\t ** "
        + msg.toString());
    }
  }

  /**
   * Send message downwards to several children of me
   *
   * @param msg Message object to send
   */
  public void forwardDown(Message msg)
  {
    //try getting the childChannels
    Collection<SendChannel> set =  rsContainer.getChildrenChannel();
    SendChannel childChannel = null;
    Iterator<SendChannel> iter;

    // When there are no children, the message is logged and dropped with no exception.
    if(set.size() > 0)//check that we have children
    {
     StringBuffer buffer = new StringBuffer("Down :" +
          "\n\t ** "+msg.toString());
      //put this msg in all the senChannels
      iter = set.iterator();
      while(iter.hasNext())
      {
        childChannel = iter.next();

        childChannel.put(msg.toString());
        log.info("Puting Msg:\n"+msg.toString()+"\nto Child : "
            +childChannel.toString());

        buffer.append("\n --> "+childChannel.toString());
      }//while

      FileOutput.getInstance().logToFile("message.log", buffer.toString());
    }
    else
    {
      log.info("Cannot put msg:\n"+msg.toString()
          +"\n, to children as no children to forward down");
      FileOutput.getInstance().logToFile("message.log",
          "No children to forward down:\n\t ** "
        + msg.toString());
    }
  }

  /**
   * Add a PendingLink to an unestablished link
   * state.
   *
   * @param peer Peer object denoting the peer with a pending link
   * @param link PeerLink describing the attributes of the link
   * @param channel SendChannel to which this object may send messages
   */
  public synchronized void pendingPeer(Peer peer, PeerLink link, SendChannel channel)
  { pendContainer.put(peer, link, channel); }

  /**
   * Remove a PendingLink from the list of pendingLinks and
   * return it.
   *
   * @param peerId String id of PendingLink to find
   *
   * @return the appropriate PendingLink (or null where nos such pendingLink exists)
   */
  public synchronized PendingLink removePendingPeer(String peerId)
  { return(pendContainer.remove(peerId)); }

  /**
   * Add this peer as a parent for future communications with this cluster member
   *
   * @param peer Peer object to associate between me and this Peer in a Relationship
   * @param rC RcvChannel of this peer
   * @param sC SendChannel of this peer
   *
   * @return true if successfully added, false otherwise
   */
  public synchronized boolean addParent(Peer peer, RcvChannel rC, SendChannel sC)
  { return rsContainer.addParent(peer, rC, sC); }

  /**
   * Add this peer as a child for future communications with this cluster member
   *
   * @param peer Peer object to associate between me and this Peer in a Relationship
   * @param rC RcvChannel of this peer
   * @param sC SendChannel of this peer
   */
  public synchronized void addChild(Peer peer, RcvChannel rC, SendChannel sC)
  { rsContainer.addChildren(peer, rC, sC); }

  /**
   * Remove a Relationship from the list of Relationships
   *
   * @param peerId String id of Relationship to find
   * @param rC RcvChannel as unique selection criteria
   *
   * @return the appropriate Relationship (or null where no such relationship exists)
   */
  public synchronized Relationship remove(String peerId, RcvChannel rC)
  { return(rsContainer.remove(peerId, rC)); }

  /**
   * Instantiate the receiveListener.  If it's already instantiated then
   * ignore.  This is for situations where you don't want to interupt the
   * current receiveListener.
   */
  public synchronized void listen()
  {
    // Calling listen again while a listener exists does nothing. stopListening clears the field so
    // that a later listen starts a fresh one.
    if(listener==null)
      listener = new RcvListener(AppConfig.getInstance().getCommPort());
  }

  /**
   * Stop listening to other peers. Can't stop an individual
   * listener.
   */
  public synchronized void stopListening()
  {
    if(listener!=null)
    {
      //first stop the listener
      //then make the reference to null so that we can be garbage collected
      listener.stopListening();
      listener = null;
    }
  }

  /**
   * Stop everything (all listeners) - full peer shutdown.
   */
  public synchronized void stopAllComms()
  {
    stopListening();
    rsContainer.clear();
  }

  /**
   * start the root election process
   *
   * @param electionType this string identifies the
   * type of election being run
   * @return TRUE if successfull started and FALSE otherwise
   */
  public synchronized boolean startElection(String electionType)
  {
    // A finished thread cannot be started again, so a new RootElection is created. The method
    // returns false while an election is running.
    if(elector==null || !elector.isAlive())
    {
      elector = new RootElection();
      elector.setElectionType(electionType);
      elector.start();

      //this timeout should run in all peers when restructure command is issued
      //self destruct after finish
      startElectionTimeout();

      return(true);
    } else
      return(false);
  }

  /**
   * start the election's timeout thread
   *
   * @return TRUE if successfully started and
   * FALSE otherwise
   */
  public synchronized boolean startElectionTimeout()
  {
    if(electionTimeout!=null && electionTimeout.isAlive())
    {
      return(false);
    }
    else//either election timeout does not exist or does not run
    {
      // As with the elector, a finished ElectionTimeout thread is replaced by a new instance.
      electionTimeout = new ElectionTimeout();
      electionTimeout.start();
      return(true);
    }
  }

  /**
   * request the root election to stop current
   * election process
   *
   */
  public synchronized void stopElection()
  {
    if(elector!=null && elector.isAlive())
    {
      elector.stopEvent();
      log.info("Stop Election");
    }
  }

  /**
   * request the election timeout thread to stop
   *
   */
  public synchronized void stopElectionTimeout()
  {
    if(electionTimeout!=null && electionTimeout.isAlive())
    {
      electionTimeout.stopEvent();
      log.info("Stop Election Timeout");
    }
  }

  /**
   * call to vote in an elction context
   *
   * @param candidateId int id of the candidate voted for
   */
  public synchronized void vote(int candidateId)
  {
    // A vote received before any elector exists is ignored. Once an elector exists, votes are
    // stored even after its thread has finished.
    if(elector!=null)
      elector.storeCandidateId(candidateId);
  }

  /**
   * set the message listener
   *
   * @param msgListener MsgRcvListener object to be notified of new message receptions
   */
  public synchronized void setMsgListener(MsgRcvListener msgListener)
  {
    this.msgListener = msgListener;
  }

  /**
   * allow the receive listener to notify all listeners of the new message
   *
   * @param message Message object which has been received
   */
  public void rcvMsg(Message message)
  {
    // The random seed appears only in the test.log lines, where it pairs the before and after
    // entries of one call when calls interleave.
    int seed      = new Random().nextInt();

    FileOutput.getInstance().logToFile("test.log", "rcvMsg be4: "+seed);

    // With no listener set, the message is dropped and the sender's workload is not incremented.
    if(msgListener!=null)
    {
      String source   = message.getSourceId();
      String contents = message.getMsg();

      FileOutput.getInstance().logToFile("test.log", "rcvMsg-check-workload be4: "+seed);
      //increase the workload of that peerId
      StatusManager.getInstance().incrementWorkload(source);
      FileOutput.getInstance().logToFile("test.log", "rcvMsg-check-workload after: "+seed);

      Msg msg = new Msg(source, contents);

      //give the msg to the API user
      FileOutput.getInstance().logToFile("test.log", "rcvMsg-msgReceived be4: "+seed);
      //allow only only msgReceived method invocation at one time since
      //the user might design it to be non-parallel!
      synchronized(msgRcvedLock)
      {
        // The lock is separate from the CommsManager monitor because rcvMsg is not synchronized.
        // Other comms methods therefore keep running while the user's handler works.
        msgListener.msgReceived(msg);
      }
      FileOutput.getInstance().logToFile("test.log", "rcvMsg-msgReceived after: "+seed);

      //and output to api log file
      StringBuffer buffer = new StringBuffer();
      buffer.append("From: "+msg.getSource()+
          "\n ** "+msg.getContents());
      FileOutput.getInstance().logToFile("test.log", "rcvMsg-API be4: "+seed);
      FileOutput.getInstance().logToFile("api_message.log", buffer.toString());
      FileOutput.getInstance().logToFile("test.log", "rcvMsg-API after: "+seed);

    }

    FileOutput.getInstance().logToFile("test.log", "rcvMsg after: "+seed);
  }

  /**
   * Method to notify system that the following messages have been lost
   * @param lostMsg lost message numbers keyed by source id
   */
  public synchronized void msgLost(Map<String, Set<Integer>> lostMsg)
  {
    if(msgListener!=null)
      msgListener.msgLost(lostMsg);
  }

  /**
   * Method to handle restructure required msg received by any peer
   *
   * @param msg Message object passed by session manager
   */
  public synchronized void restructureRequired(Message msg)
  {
    // Only the root begins a restructure. Other peers just arm the election timeout.
    if(StatusManager.getInstance().isRoot())
      startRestructure();
    else
    { //- might be election going on
      log.info("who started my election timeout?");
      startElectionTimeout();
    }
  }


  /**
   * start the restructure process i.e. a new election
   * as I am the ROOT peer
   */
  public synchronized void startRestructure()
  {
    if(elector==null)
      elector = new RootElection();

    // An existing RootElection is reused when its thread is not running. While an election runs,
    // this does nothing.
    if(!elector.isAlive())
      elector.restructure();
  }

  /**
   * Start the relink procedure with my new parent
   *
   * @param msg Message object passed by the session manager
   */
  public synchronized void restructure(Message msg)
  {
    stopElectionTimeout();
    StatusManager statusManager = StatusManager.getInstance();
    Peer me = AppConfig.getInstance().getMe();

    // The payload is the root followed by node|parent pairs. An empty payload makes the root
    // nextToken throw NoSuchElementException, and so does a node with no parent token after it.
    StringTokenizer tokens = new StringTokenizer(msg.getMsg(), "|");
    String nodeId, parentId;

    Peer root = Peer.createPeer(tokens.nextToken());
    statusManager.setRoot(root);
    while(tokens.hasMoreTokens())
    {
      Peer node   = Peer.createPeer(tokens.nextToken());
      Peer parent = Peer.createPeer(tokens.nextToken());

      nodeId   = node.getId();
      parentId = parent.getId();

      if(me.getId().equals(nodeId))
      { //ok, get the new parentId
        if(!rsContainer.isParent(parentId))
        {
          log.info("Diff parent as prev structure. Trying to join new parent");
          FileOutput.getInstance().logToFile("structure.log", "Diff parent as prev structure. Trying to join new parent");

          //before we join the new parent, lets see if my current children are now my parent
          //for this case (of new parent is one of the children), we have to break the child chan first
          if(rsContainer.isChild(parentId))
          {
            log.info("Special case: the new parent is currently my child");
            log.info("Breaking the channel connection between this child");
            FileOutput.getInstance().logToFile("structure.log", "Special case: the new parent is currently my child");
            FileOutput.getInstance().logToFile("structure.log", "Breaking the channel connection between this child");
            // The child relationship has to leave rsContainer and be closed before joinNewParent
            // runs. Otherwise the same peer would be held as a child while it is being registered
            // as the pending parent.
            Relationship rs = rsContainer.remove(parentId);
            rs.getChannels().initCloseConnection();
          }

          //before we reset the parent - close all channels
          if(rsContainer.hasParent())
          {
            log.info("Breaking the channel connection between my current parent");
            FileOutput.getInstance().logToFile("structure.log", "Breaking the channel connection between my current parent");
            // From here until a new parent is added, getParentChannel has nothing to return for
            // this peer. forwardUp then only logs messages as having no parent.
            Relationship rs = rsContainer.removeParent();
            rs.getChannels().initCloseConnection();
          }
          else
          {
            log.info("Parent not found. Channel was not broken for parent");
            FileOutput.getInstance().logToFile("structure.log", "Parent not found. Channel was not broken for parent");
          }

          try
          {//try to join the parent
            // ConnectException must be caught before IOException because it is a subclass.
            // joinNewParent throws it for a null or unreachable parent, as does a refused socket.
            joinNewParent(parent);
          }
          catch(ConnectException ce)
          {//the new parent cannot be reached
            //I'll just broadcast around the network to get someone to restructure the net

            //remove the bad guy from the realised list
            statusManager.removeAssociationOnPeer(parent.getId());

            // One remaining peer after the unreachable parent is removed means only this peer is
            // left. It becomes root, and the timeout is stopped because no election will follow.
            if(statusManager.getPeers().size() == 1)
            {//ok, i'm the only guy left in the network
              log.info("I m the only guy left in the network");
              FileOutput.getInstance().logToFile("structure.log", "I m the only guy left in the network");
              statusManager.setMeAsRoot();
              stopElectionTimeout();
            }
            else //send restructure msg through status channel
            {
              log.info("Parent unable to join. Send restructure msg thro status channel");
              // Here the source id and the payload are both the unreachable parent's id, not this
              // peer's id as in removeAssociationOnPeer.
              StatusManager.getInstance().broadcast(new Message("BROADCAST",
                                                      parent.getId(), "RESTRUCTURE_REQUIRED",
                                                      parent.getId()));
              log.info("who started my election timeout?");
              startElectionTimeout();
            }
          }catch(IOException ioe)
          {
            log.error("IOException", ioe);
          }
        }
        else
        {
          log.info("Same parent as prev structure");
          FileOutput.getInstance().logToFile("structure.log", "Same parent as prev structure");
        }
        // Only this peer's own pair matters, so the remaining pairs are never read.
        break;
      }
    }

    try
    {
      // This sleep runs inside a synchronized method, so every other synchronized CommsManager
      // method waits the full five seconds. freeDelay runs whether or not this peer was listed,
      // joined a new parent or kept the old one.
      Thread.sleep(5000);
      log.info("I m freeing the delay - Restructure");
      Delayer.getInstance().freeDelay();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Remove an Peer pair association
   *
   * @param peerId identifier of the peer to remove
   * @param rC RcvChannel to remove upon
   */
  public synchronized void removeAssociationOnPeer(String peerId, RcvChannel rC)
  {
    log.info("removeAssociationOnPeer: "+peerId);
    FileOutput.getInstance().logToFile("structure.log", "removeAssociationOnPeer: "+peerId);
    StatusManager statusManager = StatusManager.getInstance();

    //close the appropriate listener first so we can start a new one shortly
    //close the listener in the beginning to avoid runtime exception due to closed channel :)
    listener.removeDeadListener();

    rsContainer.display(); //just to take a look at what we having here

    // Matching on rC as well as the id prevents the removal of a relationship held under the same
    // id on a different channel. A null result skips all of the close, root and restructure
    // handling.
    Relationship rs = remove(peerId, rC);
    if(rs!=null)
    {
      rs.getChannels().closeChannels();

      // Unlike the restructure path, the delay is freed here directly because no restructure
      // message will arrive to free it.
      if(statusManager.getPeers().size() == 1)
      {//ok, i'm the only guy left in the network
        log.info("I m the only guy left in the network");
        FileOutput.getInstance().logToFile("structure.log", "I m the only guy left in the network");
        statusManager.setMeAsRoot();
        stopElectionTimeout();
        Delayer.getInstance().freeDelay();
      }
      else //send restructure msg through status channel
      {
        log.info("Send restructure msg thro status channel");
        // This broadcast carries this peer's own id as the source and the lost peer's id as the
        // payload.
        statusManager.broadcast(new Message("BROADCAST", AppConfig.getInstance().getId(),
              "RESTRUCTURE_REQUIRED", peerId));

        //try to start the timeout - if not started the election yet
        //I'll just have to wait until the timeout expires
        log.info("who started my election timeout?");
        // This does nothing when a timeout thread is already running.
        startElectionTimeout();

        //only if the removed peer was not my parent and I am root, start the restructure early
        if(!rs.isParent() && statusManager.isRoot())
          startRestructure();
      }
    }
  }

  /**
   * Reset the current state of the comms such that the
   * threads get re-established and message sequence
   * number comes back to 0.
   * This is useful when you wanna a clean slate to
   * start with.
   */
  public synchronized void resetState()
  {
    StateResetter.getInstance().reset(0,true);
  }
}
