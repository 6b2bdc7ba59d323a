/*
 * Handles DPP control traffic for a client connection: commands are answered or passed to the
 * client by opcode, and responses update the peer's source ID. recv is the entry point; it splits
 * commands from responses and logs, rather than rethrows, any failure, so a bad packet never
 * reaches its caller. querySid sends a query whose answer comes back through processResponse and
 * is handed to the client's SID query processor.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.dof.core.packet.dpp.DPPCancelAllCommand;
import com.valvotia.dof.core.packet.dpp.DPPPingResponse;
import com.valvotia.dof.core.packet.dpp.DPPSidQueryCommand;
import com.valvotia.dof.core.packet.dpp.DPPSidQueryResponse;
import com.valvotia.dof.core.packet.dpp.DPPSourceLostCommand;
import com.valvotia.dof.protocol.app.Opcodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DPPProcessor implements ApplicationProcessor {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final State state;
    private final Client client;
    
    public DPPProcessor(final State state, final Client client) {
        this.state = state;
        this.client = client;
    }
    
    @Override
    public void recv(final Packet packet) {
        if (logger.isTraceEnabled()) {
            logger.trace("recv({})", packet);
        }
        
        try {
            if (packet.isCommand()) {
                processCommand((Command) packet);
            } else {
                processResponse((Response) packet);
            }
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.error("Failed to process DPP packet", e);
            } else if (logger.isErrorEnabled()) {
                logger.error("Failed to process DPP packet {}", e.toString());
            }
        }
    }

    public void querySid() {
        if (logger.isTraceEnabled()) {
            logger.trace("querySid()");
        }
        
        // The reply is not awaited here; it arrives later as a DPPv2_SID_QUERY response handled in
        // processResponse.
        final Command command = new Command(null, 0, 0, 30, null, true, new DPPSidQueryCommand());
        
        client.send(command);
    }
    
    private void processCommand(final Command command) {
        if (logger.isTraceEnabled()) {
            logger.trace("processCommand({})", command);
        }
        // Opcodes are matched in order; one that matches nothing is logged as an error and no
        // reply is sent.
        if (command.getOpcode() == Opcodes.DPPv2_NODE_DOWN) {
            if (logger.isTraceEnabled()) {
                logger.trace("Node down received, terminating");
            }
            // Ends the connection on the client instead of replying.
            client.terminateConnection(null);
        } else if (command.getOpcode() == Opcodes.DPPv2_CANCEL_ALL) {
            final DPPCancelAllCommand cancelAll = (DPPCancelAllCommand) command.getApplication();
            client.cancelAll(cancelAll.getSid());
        } else if (command.getOpcode() == Opcodes.DPPv2_SOURCE_LOST) {
            final DPPSourceLostCommand sourceLost = (DPPSourceLostCommand) command.getApplication();
            client.sourceLost(sourceLost.getOperationID());
        } else if (command.getOpcode() == Opcodes.DPPv2_PING) {
            // Ping and SID query replies reuse the command's opid and scope; the SID reported is
            // the client's unsecure one.
            final Response response = new Response(command.getOpid(), false, command.getScope(), new DPPPingResponse());
            client.send(response);
        } else if (command.getOpcode() == Opcodes.DPPv2_HEARTBEAT) {
            // Source down is ignored.
        } else if (command.getOpcode() == Opcodes.DPPv2_SID_QUERY) {
            final Response response = new Response(command.getOpid(), false, command.getScope(), new DPPSidQueryResponse(client.getUnsecureSID()));
            client.send(response);
        } else if (logger.isErrorEnabled()) {
            logger.error("Command not implemented: {}", command.getOpcode());
        }
    }

    private void processResponse(final Response response) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("processResponse({})", response);
        }
        // Ping responses need no action beyond tracing.
        if (response.getOpcode() == Opcodes.DPPv2_PING) {
            if (logger.isTraceEnabled()) {
                logger.trace("Received ping response");
            }
        } else if (response.getOpcode() == Opcodes.DPPv2_SID_QUERY) {
            final DPPSidQueryResponse sidQueryResponse = (DPPSidQueryResponse) response.getApplication();
            if (logger.isTraceEnabled()) {
                logger.trace("SID {} found for peer", sidQueryResponse.getResultSid());
            }
            // The peer SID is stored in the shared state before the SID query processor is told,
            // so the state already holds the new value when that processor runs.
            state.setPeerSourceID(sidQueryResponse.getResultSid());
            client.getSidQueryProcessor().sidReceived(sidQueryResponse.getResultSid());
        } else if (logger.isErrorEnabled()) {
            logger.error("Response not implemented: {}", response.getOpcode());
        }
    }
}
