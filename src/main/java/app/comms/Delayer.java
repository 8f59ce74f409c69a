package app.comms;

import app.status.StatusManager;
import app.structure.Message;
import app.util.FileOutput;

import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class buffers outgoing stamped messages while sending is held, then forwards them in their
 * original order once the hold is released.
 */
public class Delayer
{
  private static Delayer delayer;
  private Log log = LogFactory.getLog(Delayer.class);

  private Vector<Message> msgStorage = new Vector<Message>();
  /**
   * The value is true while sending is held. compareAndSet in freeDelay ensures only one caller
   * performs the resend.
   */
  private AtomicBoolean   lock       = new AtomicBoolean(false);

  private Delayer(){}

  /**
   * return instance of Delayer
   * @return instance of Delayer
   */
  public static synchronized Delayer getInstance()
  {
    if(delayer==null)
      delayer = new Delayer();

    return(delayer);
  }

  /**
   * store the msg in the buffer
   * @param msg Message to be sent once the delay is freed
   */
  public void storeDelayedMsg(Message msg)
  { msgStorage.add(msg); }

  /**
   *
   * @return true if the sending of message should be delayed
   */
  public boolean isDelayed()
  {
    return (lock.get());
  }

  /**
   * set to delay the sending of messages
   */
  public void delayMsgSent()
  { lock.compareAndSet(false, true); }

  /**
   * notified no more delay - send the buffered messages
   */
  public void freeDelay()
  {
    //free the delay first as we're going to resend the msg
    //then resend the msg
    if(lock.compareAndSet(true, false))
      resendMsgInStorage();
  }

  /**
   * resend the messages in the storage
   */
  private void resendMsgInStorage()
  {
    boolean hasMsgSent=false;
    if(msgStorage.size() > 0)
    {
      log.info("Trying to resend all delayed msg");
      FileOutput.getInstance().logToFile("message.log", "===== Trying to resend all delayed msg ====");
    }

    // storeDelayedMsg adds under the same lock, so the iterators below meet no concurrent change
    synchronized(msgStorage)
    {
      if(StatusManager.getInstance().isRoot())
      {
        ListIterator<Message> msgIter = msgStorage.listIterator();

        //send each stored msg down to the children
        while(msgIter.hasNext())
        {
          Message msg = msgIter.next();
          // The forward type is overwritten because this peer's root status may have changed since
          // the message was buffered.
          msg.setForwardType("FORWARD_DOWN");
          FileOutput.getInstance().logToFile("message.log",
              "=== Resending (DOWN) msg:\n\t ~~~~ "+msg.toString());
          CommsManager.getInstance().forwardDown(msg);
          // Each message is removed once forwarded, so it is sent at most once. If there is no
          // parent or child, the forward only logs and the message is lost.
          msgIter.remove();
          hasMsgSent=true;
        }
      }
      else
      {
        ListIterator<Message> msgIter = msgStorage.listIterator();

        //send each stored msg up to the parent
        while(msgIter.hasNext())
        {
          Message msg = msgIter.next();
          // The direction is reset for the same reason as on the root branch.
          msg.setForwardType("FORWARD_UP");
          FileOutput.getInstance().logToFile("message.log",
              "=== Resending (UP) msg:\n\t ~~~~ "+msg.toString());
          CommsManager.getInstance().forwardUp(msg);
          msgIter.remove();
          hasMsgSent=true;
        }
      }
    }

    //since we just clear a heavy weight storage,
    //We might as well call the GC for help too
    if(hasMsgSent)
    {
      log.info("Messages DID resent");
      // A collection is requested only when at least one message was resent.
      System.gc();
    }
  }
}
