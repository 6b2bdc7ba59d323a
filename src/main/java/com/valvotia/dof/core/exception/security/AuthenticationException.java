package com.valvotia.dof.core.exception.security;

import com.valvotia.dof.core.exception.IoTException;

/**
 * An authentication exception occurred when authenticating a session/connection
 */
public class AuthenticationException extends IoTException {
    /**
     * Each code below is a raw int. The constructors take any int and never check it against these
     * constants.
     */
    private static final long serialVersionUID = 1L;

    /** Error code contained the Error PDU at the parser level. */
    public static final int PARSE_ERROR = 0x01;

    /** Error code contained the Error PDU at the access denied level. */
    public static final int ACCESS_DENIED = 0x02;

    /** Error code contained the Error PDU at the unknown initiator level. */
    public static final int UNKNOWN_INITIATOR = 0x03;

    /** Error code contained the Error PDU at the unknown responder level. */
    public static final int UNKNOWN_RESPONDER = 0x04;

    /** Error code contained the Error PDU at the unknown domain level. */
    public static final int UNKNOWN_DOMAIN = 0x05;

    /** Error code contained the Error PDU at the service unavailable level. */
    public static final int SERVICE_UNAVAILABLE = 0x06;

    /** Error code contained the Error PDU at the mode error level. */
    public static final int MODE_ERROR = 0x07;

    /**
     * Error code contained the Error PDU at the initiator not group member level.
     */
    public static final int INITIATOR_NOT_GROUP_MEMBER = 0x09;

    /**
     * Error code contained the Error PDU at the unsupported identification
     * initiator level.
     */
    public static final int UNSUPPORTED_IDENTIFICATION_INITIATOR = 0x0A;

    /**
     * Error code contained the Error PDU at the unsupported identification
     * responder level.
     */
    public static final int UNSUPPORTED_IDENTIFICATION_RESPONDER = 0x0B;

    /**
     * Error code contained the Error PDU at the invalid identification initiator
     * level.
     */
    public static final int INVALID_IDENTIFICATION_INITIATOR = 0x0C;

    /**
     * Error code contained the Error PDU at the invalid identification responder
     * level.
     */
    public static final int INVALID_IDENTIFICATION_RESPONDER = 0x0D;

    /** Error code contained the Error PDU at the resolution failed level. */
    public static final int RESOLUTION_FAILED = 0x0E;

    /** Error code contained the Error PDU at the validation failed level. */
    public static final int VALIDATION_FAILED = 0x0F;

    /**
     * Error code contained the Error PDU at the internal error level.
     */
    public static final int INTERNAL_ERROR = 0x7F;


    /**
     * This holds the code exactly as it was passed in. It may be a value that has no constant,
     * such as 0x08.
     */
    private final int errorCode;

    
    public AuthenticationException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public AuthenticationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AuthenticationException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public AuthenticationException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * This returns the stored code unchanged. Use it, not the message text, to tell apart codes
     * that share the same description.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * The message is the code's description, followed by ": " and the detail message when one
     * exists. For example, ACCESS_DENIED with "bad key" gives "Access denied: bad key". With no
     * detail message, the result is just "Access denied".
     */
    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder(getErrorCodeString(this.errorCode));
        if (super.getMessage() != null) {
            sb.append(": ").append(super.getMessage());
        }
        return sb.toString();
    }

    /**
     * Any code without a case here falls to the default, which uses the same text as
     * INTERNAL_ERROR. So 0x08 and 0x7F print the same message, and only getErrorCode() separates
     * them.
     */
    private static String getErrorCodeString(int errorCode) {
        final String s;
        switch (errorCode) {
            case PARSE_ERROR:
                s = "Parse error";
                break;
                
            case ACCESS_DENIED:
                s = "Access denied";
                break;
                
            case UNKNOWN_INITIATOR:
                s = "Unknown initiator";
                break;
                
            case UNKNOWN_RESPONDER:
                s = "Unknown responder";
                break;
                
            case UNKNOWN_DOMAIN:
                s = "Unknown domain";
                break;
                
            case SERVICE_UNAVAILABLE:
                s = "Service unavailable";
                break;
                
            case MODE_ERROR:
                s = "Mode error";
                break;
                
            case INITIATOR_NOT_GROUP_MEMBER:
                s = "Initiator not group member";
                break;
                
            case UNSUPPORTED_IDENTIFICATION_INITIATOR:
                s = "Unsupported identification initiator";
                break;
                
            case UNSUPPORTED_IDENTIFICATION_RESPONDER:
                s = "Unsupported identification responder";
                break;
                
            case INVALID_IDENTIFICATION_INITIATOR:
                s = "Invalid identification initiator";
                break;
                
            case INVALID_IDENTIFICATION_RESPONDER:
                s = "Invalid identification responder";
                break;
                
            case RESOLUTION_FAILED:
                s = "Resolution failed";
                break;
                
            case VALIDATION_FAILED:
                s = "Validation failed";
                break;
                
            case INTERNAL_ERROR:
                s = "Internal error";
                break;
                
            default:
                s = "Internal error";
        }
        return s;
    }
}
