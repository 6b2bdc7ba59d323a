/*
 * Describes, as an immutable value, what one side will accept in lossless negotiation: a Desire
 * for each protocol family, with TRP split into send and receive, and which of AES, SMS4 and
 * Twofish it supports. Each with method copies the current values into a new instance with one
 * field changed, and the public presets are built by chaining them. isSendAllowed and
 * isReceiveAllowed read a peer pair's attribute code as its family and pass it to a per-family
 * check that also matches the appid against the enabled ciphers. The getSupported methods work the
 * other way, listing what this side would offer for a family.
 */
package com.valvotia.dof.core.negotiation;

import com.valvotia.dof.core.security.cipher.BlockCipher;
import com.valvotia.dof.core.security.cipher.BlockCipherFactory;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.CipherStrength;

import java.util.ArrayList;
import java.util.List;

public class LosslessNegotiationConfig {
    /**
     * OAP is required and everything else stays DENIED with no ciphers, so only family 1 passes
     * the family checks.
     */
    public static final LosslessNegotiationConfig DEFAULT_UNSECURE = new LosslessNegotiationConfig().withOAPDesire(Desire.REQUIRED);
    /**
     * Requires OAP, TEP and CCM, prefers sending TRP and allows receiving it, and enables all
     * three ciphers, so each cipher family lists three appids.
     */
    public static final LosslessNegotiationConfig DEFAULT_SECURE = new LosslessNegotiationConfig()
                                                                                                  .withOAPDesire(Desire.REQUIRED)
                                                                                                  .withTRPSendDesire(Desire.DESIRED)
                                                                                                  .withTRPReceiveDesire(Desire.ALLOWED)
                                                                                                  .withTEPDesire(Desire.REQUIRED)
                                                                                                  .withCCMDesire(Desire.REQUIRED)
                                                                                                  .withAESSupported(true)
                                                                                                  .withSMS4Supported(true)
                                                                                                  .withTwofishSupported(true);
    /**
     * Accepts only incoming TRP. OAP, TEP, CCM and TRP send stay DENIED from the no-argument
     * constructor, so getSupportedSendAppids returns an empty list for every family.
     */
    public static final LosslessNegotiationConfig DEFAULT_AUTH_ONLY_SERVER = new LosslessNegotiationConfig()
                                                                                                            .withTRPReceiveDesire(Desire.REQUIRED)
                                                                                                            .withAESSupported(true)
                                                                                                            .withSMS4Supported(true)
                                                                                                            .withTwofishSupported(true);
    /**
     * Same as the auth-only server preset but also requires TEP, so family 0 becomes allowed in
     * both directions.
     */
    public static final LosslessNegotiationConfig DEFAULT_SECURE_AUTH_ONLY_SERVER = new LosslessNegotiationConfig()
                                                                                                                   .withTRPReceiveDesire(Desire.REQUIRED)
                                                                                                                   .withTEPDesire(Desire.REQUIRED)
                                                                                                                   .withAESSupported(true)
                                                                                                                   .withSMS4Supported(true)
                                                                                                                   .withTwofishSupported(true);
    
    /**
     * Mirror of the auth-only server preset: TRP is allowed only in the send direction, so
     * getSupportedReceiveAppids(3) is empty.
     */
    public static final LosslessNegotiationConfig DEFAULT_AUTH_ONLY_CLIENT = new LosslessNegotiationConfig()
                                                                                                            .withTRPSendDesire(Desire.REQUIRED)
                                                                                                            .withAESSupported(true)
                                                                                                            .withSMS4Supported(true)
                                                                                                            .withTwofishSupported(true);
    /**
     * Client counterpart that also requires TEP.
     */
    public static final LosslessNegotiationConfig DEFAULT_SECURE_AUTH_ONLY_CLIENT = new LosslessNegotiationConfig()
                                                                                                                   .withTRPSendDesire(Desire.REQUIRED)
                                                                                                                   .withTEPDesire(Desire.REQUIRED)
                                                                                                                   .withAESSupported(true)
                                                                                                                   .withSMS4Supported(true)
                                                                                                                   .withTwofishSupported(true);
    
    /**
     * Within this class only DENIED changes a result; REQUIRED, DESIRED and ALLOWED pass every
     * check in the same way.
     */
    public enum Desire {
        REQUIRED, DESIRED, ALLOWED, DENIED;
    }
    
    /**
     * oapDesire governs OAP in both directions. TEP and CCM likewise have one Desire each, while
     * TRP keeps separate send and receive fields.
     */
    private final Desire oapDesire;
    private final Desire trpSendDesire;
    private final Desire trpReceiveDesire;
    private final Desire tepDesire;
    private final Desire ccmDesire;
    /**
     * The cipher flags are shared by TRP, TEP and CCM, so turning one off removes its appid from
     * every one of those families in the getSupported lists.
     */
    private final boolean isAESSupported;
    private final boolean isSMS4Supported;
    private final boolean isTwofishSupported;
    
    /**
     * Starts with every family DENIED and no cipher, so every allow check returns false until with
     * methods enable something.
     */
    public LosslessNegotiationConfig() {
        this(Desire.DENIED, Desire.DENIED, Desire.DENIED, Desire.DENIED, Desire.DENIED, false, false, false);
    }
    
    public LosslessNegotiationConfig(Desire oapDesire, Desire trpSendDesire, Desire trpReceiveDesire, Desire tepDesire, Desire ccmDesire,
            boolean isAESSupported, boolean isSMS4Supported, boolean isTwofishSupported) {
        this.oapDesire = oapDesire;
        this.trpSendDesire = trpSendDesire;
        this.trpReceiveDesire = trpReceiveDesire;
        this.tepDesire = tepDesire;
        this.ccmDesire = ccmDesire;
        this.isAESSupported = isAESSupported;
        this.isSMS4Supported = isSMS4Supported;
        this.isTwofishSupported = isTwofishSupported;
    }

    public Desire getOapDesire() {
        return oapDesire;
    }

    public Desire getTrpSendDesire() {
        return trpSendDesire;
    }

    public Desire getTrpReceiveDesire() {
        return trpReceiveDesire;
    }

    public Desire getTepDesire() {
        return tepDesire;
    }

    public Desire getCcmDesire() {
        return ccmDesire;
    }

    public boolean isAESSupported() {
        return isAESSupported;
    }

    public boolean isSMS4Supported() {
        return isSMS4Supported;
    }

    public boolean isTwofishSupported() {
        return isTwofishSupported;
    }
    
    /**
     * True when at least one of the three cipher flags is set. Without one, the getSupported
     * methods list no TRP, TEP or CCM appid.
     */
    boolean isAnyCipherSupported() {
        return isAESSupported || isSMS4Supported || isTwofishSupported;
    }
    
    /**
     * Checks only the Desire for the family, not ciphers or appids, and refuses any family code
     * outside the four known ones. For example, with DEFAULT_AUTH_ONLY_SERVER, family 3 returns
     * true here because trpReceiveDesire is REQUIRED.
     */
    boolean isFamilyReceiveAllowed(short family) {
        boolean toReturn = true;
        
        // Families: 1 = OAP, 3 = TRP, 0 = TEP, 2 = CCM
        if (family == 1) {
            if (oapDesire == Desire.DENIED) {
                toReturn = false;
            }
        } else if (family == 3) {
            if (trpReceiveDesire == Desire.DENIED) {
                toReturn = false;
            }
        } else if (family == 0) {
            if (tepDesire == Desire.DENIED) {
                toReturn = false;
            }
        } else if (family == 2) {
            if (ccmDesire == Desire.DENIED) {
                toReturn = false;
            }
        } else {
            toReturn = false;
        }
        
        return toReturn;
    }
    
    /**
     * Same as isFamilyReceiveAllowed except that TRP is judged by trpSendDesire, so the two
     * methods differ only for family 3.
     */
    boolean isFamilySendAllowed(short family) {
        boolean toReturn = true;
        
        if (family == 1) {
            if (oapDesire == Desire.DENIED) {
                toReturn = false;
            }
        } else if (family == 3) {
            if (trpSendDesire == Desire.DENIED) {
                toReturn = false;
            }
        }  else if (family == 0) {
            if (tepDesire == Desire.DENIED) {
                toReturn = false;
            }
        } else if (family == 2) {
            if (ccmDesire == Desire.DENIED) {
                toReturn = false;
            }
        } else {
            toReturn = false;
        }
        
        return toReturn;
    }
    
    /**
     * Routes by family to the per-family check, passing the peer's appid and option bytes, and
     * refuses an unknown family. Only the TRP branch differs from isReceiveAllowed, because it
     * uses the send-direction Desire.
     */
    boolean isSendAllowed(AttributeValuePairPDU avp) {
        short family = avp.getAttributeCode();
        // The cast to short keeps only the low 16 bits of the attribute data as the appid.
        short appid = (short) avp.getAttributeData();
        byte[] options = avp.getValueData();
        
        boolean toReturn;
        
        if (family == 1) {
            toReturn = isOAPAllowed(family, appid, options);
        } else if (family == 3) {
            toReturn = isTRPSendAllowed(family, appid, options);
        } else if (family == 0) {
            // TODO Separate encryption and authentication algorithms.
            toReturn = isTEPAllowed(family, appid, options);
        } else if (family == 2) {
            toReturn = isCCMAllowed(family, appid, options);
        } else {
            toReturn = false;
        }
        
        return toReturn;
    }
    
    /**
     * Receive-direction twin of isSendAllowed; only the TRP branch changes, and it checks
     * trpReceiveDesire.
     */
    boolean isReceiveAllowed(AttributeValuePairPDU avp) {
        short family = avp.getAttributeCode();
        short appid = (short) avp.getAttributeData();
        byte[] options = avp.getValueData();
        
        boolean toReturn;
        
        if (family == 1) {
            toReturn = isOAPAllowed(family, appid, options);
        } else if (family == 3) {
            toReturn = isTRPReceiveAllowed(family, appid, options);
        } else if (family == 0) {
            toReturn = isTEPAllowed(family, appid, options);
        } else if (family == 2) {
            toReturn = isCCMAllowed(family, appid, options);
        } else {
            toReturn = false;
        }
        
        return toReturn;
    }
    
    /**
     * Requires an OAP desire that is not DENIED, family 1, an empty option array and exactly the
     * OAPv1 appid. Cipher flags play no part. options must be non-null because its length is read.
     */
    boolean isOAPAllowed(short family, short appid, byte[] options) {
        return oapDesire != Desire.DENIED
               && family == 1
               && options.length == 0
               && appid == Appids.OAPv1;
    }
    
    /**
     * Needs a TRP receive desire that is not DENIED, family 3 and no options. The appid then picks
     * the cipher whose flag decides, and any other appid stays false. For example, with receive
     * ALLOWED and only AES enabled, TRPv1 is accepted but TRPv1_TWOFISH_SHA is not.
     */
    boolean isTRPReceiveAllowed(short family, short appid, byte[] options) {
        boolean toReturn = false;
        
        if (trpReceiveDesire != Desire.DENIED
                && family == 3
                && options.length == 0) {
            // TRPv1, which has no cipher suffix, is tied to the AES flag.
            if (appid == Appids.TRPv1) {
                toReturn = isAESSupported;
            } else if (appid == Appids.TRPv1_TWOFISH_SHA) {
                toReturn = isTwofishSupported;
            } else if (appid == Appids.TRPv1_SMS4_SHA) {
                toReturn = isSMS4Supported;
            }
        }
        
        return toReturn;
    }
    
    /**
     * Uses the same appid-to-cipher mapping as the receive check, but is gated by trpSendDesire.
     */
    boolean isTRPSendAllowed(short family, short appid, byte[] options) {
        boolean toReturn = false;
        
        if (trpSendDesire != Desire.DENIED
                && family == 3
                && options.length == 0) {
            if (appid == Appids.TRPv1) {
                toReturn = isAESSupported;
            } else if (appid == Appids.TRPv1_TWOFISH_SHA) {
                toReturn = isTwofishSupported;
            } else if (appid == Appids.TRPv1_SMS4_SHA) {
                toReturn = isSMS4Supported;
            }
        }
        
        return toReturn;
    }
    
    /**
     * Same pattern for TEP: family 0, empty options, and the appid's cipher flag must be set.
     * Unknown appids are refused.
     */
    boolean isTEPAllowed(short family, short appid, byte[] options) {
        boolean toReturn = false;
        
        if (tepDesire != Desire.DENIED
                && family == 0
                && options.length == 0) {
            if (appid == Appids.TEPv1) {
                toReturn = isAESSupported;
            } else if (appid == Appids.TEPv1_TWOFISH_SHA) {
                toReturn = isTwofishSupported;
            } else if (appid == Appids.TEPv1_SMS4_SHA) {
                toReturn = isSMS4Supported;
            }
        }
        
        return toReturn;
    }
    
    /**
     * Unlike the other families, CCM options may be non-empty because they are parsed as mode
     * settings. A pair is accepted only when all of these hold: the CCM desire is not DENIED, the
     * block cipher factory for the appid reports support, the peer's strength list contains this
     * side's highest strength, encryption is required, and each of the three known appids has its
     * cipher flag set.
     */
    boolean isCCMAllowed(short family, short appid, byte[] options) {
        boolean toReturn = false;
        
        if (ccmDesire != Desire.DENIED
                && family == 2) {
            
            CCMModeOfOperationAttributePDU ccmMode = CCMModeOfOperationAttributePDU.fromOptions(appid, options);

            // The cipher comes from the appid itself, not from the cipher flags. The flags are
            // applied afterwards, and only for the three known appids.
            CipherAlgorithm alg = Appids.getCCMAlgorithm(appid);
            BlockCipherFactory factory = BlockCipher.getFactory(alg);
            
            if (factory.isSupported()) {
                // Only the single highest strength counts, so a peer whose list lacks it is
                // refused even when it offers lower ones.
                byte maxStrength = CipherStrength.getID(factory.getHighestStrength());
                
                // Appids other than the three known cipher appids are not restricted further
                if (ccmMode.getStrengthIDList().contains(maxStrength)
                        && ccmMode.getEncryptionRequirement() == CCMModeOfOperationAttributePDU.EncryptionRequirement.ENCRYPTION_REQUIRED
                        && (appid != Appids.CCMv1 || isAESSupported)
                        && (appid != Appids.CCMv1_TWOFISH_SHA || isTwofishSupported)
                        && (appid != Appids.CCMv1_SMS4_SHA || isSMS4Supported)) {
                    toReturn = true;
                }
            }
        }
        
        return toReturn;
    }
    
    /**
     * Builds the pairs this side offers to receive for one family, and returns an empty list if
     * the family is DENIED for receive or unknown. OAP, TRP and TEP pairs carry null value data.
     * For example, DEFAULT_SECURE with family 0 yields TEPv1, TEPv1_TWOFISH_SHA and
     * TEPv1_SMS4_SHA, in that order.
     */
    public List<AttributeValuePairPDU> getSupportedReceiveAVPs(short family) {
        List<AttributeValuePairPDU> toReturn = new ArrayList<>();
        
        if (isFamilyReceiveAllowed(family)) {
            if (family == 1) {
                toReturn.add(new AttributeValuePairPDU(family, Appids.OAPv1, null));
            } else if (family == 3) {
                if (isAESSupported) {
                    toReturn.add(new AttributeValuePairPDU(family, Appids.TRPv1, null));
                }
                
                if (isTwofishSupported) {
                    toReturn.add(new AttributeValuePairPDU(family, Appids.TRPv1_TWOFISH_SHA, null));
                }
                
                if (isSMS4Supported) {
                    toReturn.add(new AttributeValuePairPDU(family, Appids.TRPv1_SMS4_SHA, null));
                }
            } else if (family == 0) {
                if (isAESSupported) {
                    toReturn.add(new AttributeValuePairPDU(family, Appids.TEPv1, null));
                }
                
                if (isTwofishSupported) {
                    toReturn.add(new AttributeValuePairPDU(family, Appids.TEPv1_TWOFISH_SHA, null));
                }
                
                if (isSMS4Supported) {
                    toReturn.add(new AttributeValuePairPDU(family, Appids.TEPv1_SMS4_SHA, null));
                }
            } else if (family == 2) {
                // CCM offers are built by CCMModeOfOperationAttributePDU.getDefault for each
                // enabled cipher's appid, instead of a bare pair with null value data.
                if (isAESSupported) {
                    toReturn.add(CCMModeOfOperationAttributePDU.getDefault(Appids.CCMv1));
                }
                
                if (isTwofishSupported) {
                    toReturn.add(CCMModeOfOperationAttributePDU.getDefault(Appids.CCMv1_TWOFISH_SHA));
                }
                
                if (isSMS4Supported) {
                    toReturn.add(CCMModeOfOperationAttributePDU.getDefault(Appids.CCMv1_SMS4_SHA));
                }
            }
        }
        
        return toReturn;
    }
    
    /**
     * Uses the same selection as getSupportedReceiveAVPs but returns bare appids. For CCM it lists
     * appids from the cipher flags alone and does not consult the block cipher factory, as
     * isCCMAllowed does.
     */
    public List<Short> getSupportedReceiveAppids(short family) {
        List<Short> toReturn = new ArrayList<>();
        
        if (isFamilyReceiveAllowed(family)) {
            if (family == 1) {
                toReturn.add(Appids.OAPv1);
            } else if (family == 3) {
                if (isAESSupported) {
                    toReturn.add(Appids.TRPv1);
                }
                
                if (isTwofishSupported) {
                    toReturn.add(Appids.TRPv1_TWOFISH_SHA);
                }
                
                if (isSMS4Supported) {
                    toReturn.add(Appids.TRPv1_SMS4_SHA);
                }
            } else if (family == 0) {
                if (isAESSupported) {
                    toReturn.add(Appids.TEPv1);
                }
                
                if (isTwofishSupported) {
                    toReturn.add(Appids.TEPv1_TWOFISH_SHA);
                }
                
                if (isSMS4Supported) {
                    toReturn.add(Appids.TEPv1_SMS4_SHA);
                }
            } else if (family == 2) {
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
        }
        
        return toReturn;
    }
    
    /**
     * Send-direction list, gated by isFamilySendAllowed. With DEFAULT_AUTH_ONLY_SERVER, family 3
     * gives an empty list here, while getSupportedReceiveAppids(3) gives all three TRP appids.
     */
    public List<Short> getSupportedSendAppids(short family) {
        List<Short> toReturn = new ArrayList<>();
        
        if (isFamilySendAllowed(family)) {
            if (family == 1) {
                toReturn.add(Appids.OAPv1);
            } else if (family == 3) {
                if (isAESSupported) {
                    toReturn.add(Appids.TRPv1);
                }
                
                if (isTwofishSupported) {
                    toReturn.add(Appids.TRPv1_TWOFISH_SHA);
                }
                
                if (isSMS4Supported) {
                    toReturn.add(Appids.TRPv1_SMS4_SHA);
                }
            } else if (family == 0) {
                if (isAESSupported) {
                    toReturn.add(Appids.TEPv1);
                }
                
                if (isTwofishSupported) {
                    toReturn.add(Appids.TEPv1_TWOFISH_SHA);
                }
                
                if (isSMS4Supported) {
                    toReturn.add(Appids.TEPv1_SMS4_SHA);
                }
            } else if (family == 2) {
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
        }
        
        return toReturn;
    }
    
    /**
     * Each with method returns a new instance that copies every field except the one named. The
     * receiver is never changed, so the shared static presets stay as they are when callers derive
     * configs from them.
     */
    public LosslessNegotiationConfig withOAPDesire(Desire oapDesire) {
         return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    public LosslessNegotiationConfig withTRPSendDesire(Desire trpSendDesire) {
        return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    public LosslessNegotiationConfig withTRPReceiveDesire(Desire trpReceiveDesire) {
        return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    public LosslessNegotiationConfig withTEPDesire(Desire tepDesire) {
        return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    public LosslessNegotiationConfig withCCMDesire(Desire ccmDesire) {
        return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    public LosslessNegotiationConfig withAESSupported(boolean isAESSupported) {
        return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    public LosslessNegotiationConfig withSMS4Supported(boolean isSMS4Supported) {
        return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    public LosslessNegotiationConfig withTwofishSupported(boolean isTwofishSupported) {
        return new LosslessNegotiationConfig(oapDesire,
                 trpSendDesire,
                 trpReceiveDesire,
                 tepDesire,
                 ccmDesire,
                 isAESSupported,
                 isSMS4Supported,
                 isTwofishSupported);
    }

    /**
     * Lists every Desire and cipher flag, for logging.
     */
    @Override
    public String toString() {
        return "NegotiationConfig [oap=" + oapDesire + ", trpSend=" + trpSendDesire + ", trpReceive=" + trpReceiveDesire + ", tep=" + tepDesire + ", ccm=" + ccmDesire + ", aes=" + isAESSupported + ", sms4=" + isSMS4Supported
                + ", twofish=" + isTwofishSupported + "]";
    }
}
