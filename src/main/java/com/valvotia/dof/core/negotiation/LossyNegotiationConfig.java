/*
 * Holds an immutable set of yes/no choices for lossy negotiation, with no Desire levels and no
 * send/receive split, and turns them into one flat appid list. Each with method copies the
 * instance with one flag changed. getSupportedAppids combines the family flags with the cipher
 * flags. isSecurityRequired reports whether TEP or CCM is on together with at least one cipher.
 */
package com.valvotia.dof.core.negotiation;

import com.valvotia.dof.protocol.app.Appids;

import java.util.ArrayList;
import java.util.List;

public class LossyNegotiationConfig {
    private final boolean isOAPSupported;
    private final boolean isTRPSupported;
    /**
     * These two flags are set through withTEPSupported and withCCMSupported, and the constructor
     * takes them after the OAP and TRP flags.
     */
    private final boolean isTEPRequired;
    private final boolean isCCMRequired;
    /**
     * The cipher flags apply to every enabled family at once; there is no per-family cipher
     * choice.
     */
    private final boolean isAESSupported;
    private final boolean isTwofishSupported;
    private final boolean isSMS4Supported;
    
    /**
     * With every flag false, getSupportedAppids returns an empty list and isSecurityRequired
     * returns false.
     */
    public LossyNegotiationConfig() {
        this(false, false, false, false, false, false, false);
    }

    /**
     * The argument order is OAP, TRP, TEP, CCM, AES, Twofish, SMS4. In LosslessNegotiationConfig's
     * constructor, SMS4 comes before Twofish.
     */
    public LossyNegotiationConfig(boolean isOAPSupported, boolean isTRPSupported, boolean isTEPRequired, boolean isCCMRequired, boolean isAESSupported, boolean isTwofishSupported,
            boolean isSMS4Supported) {
        this.isOAPSupported = isOAPSupported;
        this.isTRPSupported = isTRPSupported;
        this.isTEPRequired = isTEPRequired;
        this.isCCMRequired = isCCMRequired;
        this.isAESSupported = isAESSupported;
        this.isTwofishSupported = isTwofishSupported;
        this.isSMS4Supported = isSMS4Supported;
    }

    public boolean isOAPSupported() {
        return isOAPSupported;
    }

    public boolean isTRPSupported() {
        return isTRPSupported;
    }

    public boolean isTEPRequired() {
        return isTEPRequired;
    }

    public boolean isCCMRequired() {
        return isCCMRequired;
    }

    public boolean isAESSupported() {
        return isAESSupported;
    }

    public boolean isTwofishSupported() {
        return isTwofishSupported;
    }

    public boolean isSMS4Supported() {
        return isSMS4Supported;
    }
    
    public LossyNegotiationConfig withOAPSupported(boolean isOAPSupported) {
        return new LossyNegotiationConfig(isOAPSupported,
                isTRPSupported,
                isTEPRequired,
                isCCMRequired,
                isAESSupported,
                isTwofishSupported,
                isSMS4Supported);
    }
    
    public LossyNegotiationConfig withTRPSupported(boolean isTRPSupported) {
        return new LossyNegotiationConfig(isOAPSupported,
                isTRPSupported,
                isTEPRequired,
                isCCMRequired,
                isAESSupported,
                isTwofishSupported,
                isSMS4Supported);
    }
    
    /**
     * The value is stored in isTEPRequired and read back through isTEPRequired().
     */
    public LossyNegotiationConfig withTEPSupported(boolean isTEPSupported) {
        return new LossyNegotiationConfig(isOAPSupported,
                isTRPSupported,
                isTEPSupported,
                isCCMRequired,
                isAESSupported,
                isTwofishSupported,
                isSMS4Supported);
    }
    
    /**
     * The value is stored in isCCMRequired and read back through isCCMRequired().
     */
    public LossyNegotiationConfig withCCMSupported(boolean isCCMSupported) {
        return new LossyNegotiationConfig(isOAPSupported,
                isTRPSupported,
                isTEPRequired,
                isCCMSupported,
                isAESSupported,
                isTwofishSupported,
                isSMS4Supported);
    }
    
    public LossyNegotiationConfig withAESSupported(boolean isAESSupported) {
        return new LossyNegotiationConfig(isOAPSupported,
                isTRPSupported,
                isTEPRequired,
                isCCMRequired,
                isAESSupported,
                isTwofishSupported,
                isSMS4Supported);
    }
    
    public LossyNegotiationConfig withTwofishSupported(boolean isTwofishSupported) {
        return new LossyNegotiationConfig(isOAPSupported,
                isTRPSupported,
                isTEPRequired,
                isCCMRequired,
                isAESSupported,
                isTwofishSupported,
                isSMS4Supported);
    }
    
    public LossyNegotiationConfig withSMS4Supported(boolean isSMS4Supported) {
        return new LossyNegotiationConfig(isOAPSupported,
                isTRPSupported,
                isTEPRequired,
                isCCMRequired,
                isAESSupported,
                isTwofishSupported,
                isSMS4Supported);
    }
    
    /**
     * Appends appids family by family in the order OAP, TEP, TRP, CCM, and within each cipher
     * family in the order AES, Twofish, SMS4. For example, OAP and TRP on with only AES gives
     * [OAPv1, TRPv1]. A family flag with no cipher flag contributes nothing.
     */
    public List<Short> getSupportedAppids() {
        List<Short> toReturn = new ArrayList<>();
        
        if (isOAPSupported) {
            toReturn.add(Appids.OAPv1);
        }
        
        if (isTEPRequired) {
            if (isAESSupported) {
                toReturn.add(Appids.TEPv1);
            }
            if (isTwofishSupported) {
                toReturn.add(Appids.TEPv1_TWOFISH_SHA);
            }
            if (isSMS4Supported) {
                toReturn.add(Appids.TEPv1_SMS4_SHA);
            }
        }
        
        if (isTRPSupported) {
            if (isAESSupported) {
                toReturn.add(Appids.TRPv1);
            }
            if (isTwofishSupported) {
                toReturn.add(Appids.TRPv1_TWOFISH_SHA);
            }
            if (isSMS4Supported) {
                toReturn.add(Appids.TRPv1_SMS4_SHA);
            }
        }
        
        if (isCCMRequired) {
            if (isAESSupported) {
                toReturn.add(Appids.CCMv1);
            }
            if (isTwofishSupported) {
                toReturn.add(Appids.CCMv1_TWOFISH_SHA);
            }
            if (isSMS4Supported) {
                toReturn.add(Appids.CCMv1_SMS4_SHA);
            }
        }
        
        return toReturn;
    }
    
    /**
     * TRP and OAP do not count here. For example, CCM required with all ciphers off gives false,
     * which matches getSupportedAppids listing no CCM appid in that case.
     */
    public boolean isSecurityRequired() {
        return (isCCMRequired || isTEPRequired) && (isAESSupported || isTwofishSupported || isSMS4Supported);
    }
}
