/*
 * Holds back packets until a source ID is known, then rewrites each packet's OPID with that source
 * ID and hands it to the client's application processor. addPacket either forwards at once, when
 * sidReceived has already stored an ID, or queues the packet. sidReceived stores the ID and then
 * drains the queue. Both the ID check and the enqueue run under the queue's lock, and so does
 * setting the ID, so once the ID is set no further packet can be queued. reset clears the ID and
 * drops any queued packets.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.packet.Packet;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SidQueryProcessor {
    /**
     * Null until sidReceived runs; reset puts it back to null, which sends addPacket back to
     * queueing.
     */
    private final AtomicReference<SourceID> sid = new AtomicReference<>();
    private final Queue<Packet> waitingSid = new ConcurrentLinkedQueue<>();
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Client client;

    public SidQueryProcessor(Client client) {
        this.client = client;
    }

    public boolean addPacket(Packet packet) {
        if (logger.isTraceEnabled()) {
            logger.trace("addPacket({})", packet);
        }
        // Decided under the lock but acted on after it, so the send and its error handling run
        // without holding the queue's monitor.
        boolean processPacket = false;
        boolean firstPacket = false;
        synchronized (waitingSid) {
            if (sid.get() != null) {
                packet = packet.withOPID(packet.getOpid().withSourceID(sid.get()));
                processPacket = true;
            } else {
                // Only the packet that finds the queue empty returns true; e.g. three packets
                // arriving before an ID return true, false, false.
                if (waitingSid.isEmpty()) {
                    firstPacket = true;
                }
                waitingSid.add(packet);
            }
        }
        if (processPacket) {
            try {
                client.sendToAppProcessor(packet);
            } catch (FatalReceiveException e) {
                // The full stack trace is logged only when trace is enabled; otherwise just the
                // exception's toString at error level.
                if (logger.isTraceEnabled()) {
                    logger.error("Failed to process received packet. Fatal.", e);
                } else if (logger.isErrorEnabled()) {
                    logger.error("Failed to process received packet. Fatal. {}", e.toString());
                }
                client.terminateConnection(e);
            } catch (Exception e) {
                if (logger.isTraceEnabled()) {
                    logger.error("Failed to process received packet", e);
                } else if (logger.isErrorEnabled()) {
                    logger.error("Failed to process received packet: {}", e.toString());
                }
            }
        }
        return firstPacket;
    }

    public void sidReceived(SourceID sourceID) {
        if (logger.isTraceEnabled()) {
            logger.trace("sidReceived({})", sourceID);
        }
        // Taking the same lock as addPacket's check means that, once this set completes, addPacket
        // forwards directly instead of queueing.
        synchronized (waitingSid) {
            sid.set(sourceID);
        }
        // The drain runs outside the lock, so a packet arriving meanwhile is forwarded directly
        // and may reach the processor before older queued ones.
        while (!waitingSid.isEmpty()) {
            Packet packet = waitingSid.poll();
            process(packet);
        }
    }

    /**
     * Uses the same error handling as addPacket's direct path: fatal errors terminate the
     * connection, and other errors are logged and the packet dropped.
     */
    private void process(final Packet packet) {
        try {
            client.sendToAppProcessor(packet.withOPID(packet.getOpid().withSourceID(sid.get())));
        } catch (FatalReceiveException e) {
            if (logger.isTraceEnabled()) {
                logger.error("Failed to process received packet. Fatal.", e);
            } else if (logger.isErrorEnabled()) {
                logger.error("Failed to process received packet. Fatal. {}", e.toString());
            }
            client.terminateConnection(e);
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.error("Failed to process received packet", e);
            } else if (logger.isErrorEnabled()) {
                logger.error("Failed to process received packet: {}", e.toString());
            }
        }
    }

    public void reset() {
        if (logger.isTraceEnabled()) {
            logger.trace("reset()");
        }
        sid.set(null);
        waitingSid.clear();
    }

}
