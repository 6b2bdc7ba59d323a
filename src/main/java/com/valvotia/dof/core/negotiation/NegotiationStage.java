/*
 * Captures the result of one negotiation step: the state reached, the applications to send,
 * whether to terminate, whether applications are allowed, and the send and receive AVP sets.
 */
package com.valvotia.dof.core.negotiation;

import com.valvotia.dof.core.packet.Application;

import java.util.ArrayList;
import java.util.List;

public class NegotiationStage {
    private final NegotiationState state;
    
    private final List<Application> toSend;
    private final boolean isTerminate;
    private final boolean isAllowApps;
    
    private final AVPList send;
    private final AVPList receive;
    
    /**
     * Null arguments become empty collections, and each collection is copied, so later changes to
     * the caller's collections do not reach this stage.
     */
    public NegotiationStage(NegotiationState state,
            List<Application> toSend,
            boolean isTerminate,
            boolean isAllowApps,
            AVPList send,
            AVPList receive) {
        // Null-checks
        List<Application> toSendCopy = toSend == null ? new ArrayList<>() : toSend;
        AVPList sendCopy = send == null ? new AVPList() : send;
        AVPList receiveCopy = receive == null ? new AVPList() : receive;
        
        this.state = state;
        
        this.toSend = new ArrayList<>(toSendCopy);
        
        this.isTerminate = isTerminate;
        this.isAllowApps = isAllowApps;
        
        this.send = new AVPList(sendCopy);
        this.receive = new AVPList(receiveCopy);
    }
    
    public NegotiationState getState() {
        return state;
    }

    /**
     * Returns a fresh copy on each call, so edits made by the caller leave the stage's own list
     * untouched.
     */
    public List<Application> getToSend() {
        return new ArrayList<>(toSend);
    }

    public boolean isTerminate() {
        return isTerminate;
    }
    
    public boolean isAllowApps() {
        return isAllowApps;
    }

    /**
     * Returns the stored set itself, so changes made through it are visible in this stage.
     * getReceive behaves the same way.
     */
    public AVPList getSend() {
        return send;
    }

    public AVPList getReceive() {
        return receive;
    }

    @Override
    public String toString() {
        return "NegotiationStage [state=" + state + ", toSend=" + toSend + ", isTerminate=" + isTerminate + ", isAllowApps=" + isAllowApps + ", send=" + send + ", receive=" + receive + "]";
    }
}
