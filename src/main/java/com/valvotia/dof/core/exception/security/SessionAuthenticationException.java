package com.valvotia.dof.core.exception.security;

import com.valvotia.dof.core.exception.IoTException;

/**
 * An authentication exception occurred when creating a session
 */
public class SessionAuthenticationException extends IoTException {
    /**
     * Codes 0x01 to 0x7F have the same values as AuthenticationException. Codes 0x81 to 0x86 add
     * failures seen while waiting on, or hearing from, the responder.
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
     * Error code contained the Error PDU at the responder parse error level.
     */
    public static final int RESPONDER_PARSE_ERROR = 0x81;

    /**
     * Error code contained the Error PDU at the responder mode error level.
     */
    public static final int RESPONDER_MODE_ERROR = 0x82;

    /**
     * Error code contained the Error PDU at the no response level.
     */
    public static final int NO_RESPONSE = 0x83;

    /**
     * Error code contained the Error PDU at the responder unknown domain level.
     */
    public static final int RESPONDER_UNKNOWN_DOMAIN = 0x84;

    /**
     * Error code contained the Error PDU at the responder authentication failed
     * level.
     */
    public static final int RESPONDER_AUTHENTICATION_FAILED = 0x85;

    /**
     * Error code contained the Error PDU at the responder insufficient resources
     * level.
     */
    public static final int RESPONDER_INSUFFICIENT_RESOURCES = 0x86;
    /**
     * This holds the code exactly as it was passed in. Nothing limits it to the constants declared
     * here.
     */
    private final int errorCode;


    public SessionAuthenticationException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public SessionAuthenticationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SessionAuthenticationException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SessionAuthenticationException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * This returns the stored code unchanged, including values that getErrorCodeString reports as
     * "Unknown error".
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * The description comes first, then ": " and the detail message when one is set. Descriptions
     * for codes up to 0x7F end in a period, so ACCESS_DENIED with "x" gives "Access denied.: x".
     * Codes from 0x81 up have no period, so NO_RESPONSE with "x" gives "No response: x".
     */
    @Override
    public String getMessage() {
        String s = super.getMessage();
        return s != null ?
                getErrorCodeString(this.errorCode) +": " + s :
                getErrorCodeString(this.errorCode);
    }
    
    /**
     * Unlisted codes give "Unknown error" here, while AuthenticationException gives "Internal
     * error" for the same input. Anything that matches on message text must allow for both
     * defaults.
     */
    private static String getErrorCodeString(int errorCode) {
        final String val;
        switch (errorCode) {
            case PARSE_ERROR:
                val = "Parser error.";
                break;
                
            case ACCESS_DENIED:
                val = "Access denied.";
                break;
                
            case UNKNOWN_INITIATOR:
                val = "Unknown initiator.";
                break;
                
            case UNKNOWN_RESPONDER:
                val = "Unknown responder.";
                break;
                
            case UNKNOWN_DOMAIN:
                val = "Unknown domain.";
                break;
                
            case SERVICE_UNAVAILABLE:
                val = "Service unavailable.";
                break;
                
            case MODE_ERROR:
                val = "Mode error.";
                break;
                
            case INITIATOR_NOT_GROUP_MEMBER:
                val = "Initiator not group member.";
                break;
                
            case UNSUPPORTED_IDENTIFICATION_INITIATOR:
                val = "Unsupported identification initiator.";
                break;
                
            case UNSUPPORTED_IDENTIFICATION_RESPONDER:
                val = "Unsupported identification responder.";
                break;
                
            case INVALID_IDENTIFICATION_INITIATOR:
                val = "Invalid identification initiator.";
                break;
                
            case INVALID_IDENTIFICATION_RESPONDER:
                val = "Invalid identification responder.";
                break;
                
            case RESOLUTION_FAILED:
                val = "Resolution failed.";
                break;
                
            case VALIDATION_FAILED:
                val = "Validation failed.";
                break;
                
            case INTERNAL_ERROR:
                val = "Internal error.";
                break;
                
            case RESPONDER_PARSE_ERROR:
                val = "Responder parser error";
                break;
                
            case RESPONDER_MODE_ERROR:
                val = "Responder mode error";
                break;
                
            case NO_RESPONSE:
                val = "No response";
                break;
                
            case RESPONDER_UNKNOWN_DOMAIN:
                val = "Responder unknown domain";
                break;
                
            case RESPONDER_AUTHENTICATION_FAILED:
                val = "Responder authentication failed";
                break;
                
            case RESPONDER_INSUFFICIENT_RESOURCES:
                val = "Responder insufficient resources";
                break;
                
            default:
                val = "Unknown error";
        }
        return val;
    }
}
