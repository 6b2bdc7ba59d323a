/*
 * Defines a one-method interface through which a device reports progress on a single package. The
 * inputs are a package ID, a status code, and an optional update type, percent complete and error
 * text; the method returns nothing. The index constants locate each input in the parameter list.
 * DEFINITION combines the method with three exception IDs. String types reuse the encoding from
 * OTADeviceVersionQuery.
 */
package com.valvotia.ota.client;

import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.types.NullableType;
import com.valvotia.dof.core.types.StringType;
import com.valvotia.dof.core.types.UInt8Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OTAStatusReport {

	/*****************************************************************************************
	* OTA edge device side code report status back to broker side
	******************************************************************************************/
	public static final Type packageID = new StringType(1024, OTADeviceVersionQuery.stringEncoding);
	
	/*************************
	*Status Enumeration implementation
	*************************/
	public static final short STATUS_PENDING = 0;
	/**
	 * The status codes run 0 through 5 and are sent in the UInt8 status field, even though the
	 * constants are declared as short.
	 */
	public static final short STATUS_NOTIFIED = 1;
	public static final short STATUS_DOWNLOADING = 2;
	public static final short STATUS_UPDATING = 3;
	public static final short STATUS_UPDATED = 4;
	public static final short STATUS_FAILED = 5;
	
	/**
	 * A UInt8 holds 0 to 255, so the wire type alone does not keep a value within the six status
	 * codes.
	 */
	public static final Type status = new UInt8Type();
	
	public static final Type updateType = new StringType(1024, OTADeviceVersionQuery.stringEncoding);
	public static final Type optionalUpdateType = new NullableType(updateType);
	
	
	/*************************
	*Percent Complete Definition
	*************************/
	public static final Type percentComplete = new UInt8Type();
	/**
	 * When a report has no progress to give, this field is left null rather than set to 0.
	 */
	public static final Type optionalPercentComplete = new NullableType(percentComplete);
	
	public static final Type error = new StringType(1024, OTADeviceVersionQuery.stringEncoding);
	public static final Type optionalError = new NullableType(error);
	/*****************************************************************************************
	* Parameter List
	******************************************************************************************/
	public static final int PACKAGE_ID_IDX = 0;
	/**
	 * These indices match the order of inputList; changing either one without the other misreads
	 * parameters.
	 */
	public static final int STATUS_IDX = 1;
	public static final int UPDATE_TYPE_IDX = 2;
	public static final int PERCENT_COMPLETE_IDX = 3;
	public static final int ERROR_IDX = 4;
	

	/*****************************************************************************************
	* Interface Definition
	******************************************************************************************/
	public static final InterfaceID INTERFACEID = InterfaceID.create("[1:{00010023}]");
	/**
	 * REPORT STATUS ID
	 */
	public static final int REPORT_STATUS_METHOD_IID = 0;
	/**
	 * INVALID Percent IID - Value outside of range
	 */
	public static final int INVALID_PERCENT_IID = 3;
	/**
	 * INVALID Status IID - Value outside of range
	 */
	public static final int INVALID_STATUS_IID = 2;
	/**
	 * NOTFOUND
	 */
	public static final int NOT_FOUND_EXCEPTION_IID = 1;
	/**
	 * Method #0 (reportStatus)
	 */
    private static final List<Type> inputList = Arrays.asList(
                packageID,
                status,
				optionalUpdateType,
				optionalPercentComplete,
				optionalError
    );
    
    /**
     * An empty output list means reportStatus returns no values to the caller.
     */
    private static final List<Type> outputList = Collections.emptyList();

	public static final Method REPORT_STATUS = new Method(REPORT_STATUS_METHOD_IID, inputList, outputList);

	/**
	 * Each of the three exception IDs is registered with a null second argument, and none is tied
	 * to REPORT_STATUS in the shown code.
	 */
	public static final InterfaceDefinition DEFINITION = 
		(new InterfaceDefinition.Builder(INTERFACEID)
			.addMethod(REPORT_STATUS)
			.addException(new com.valvotia.dof.core.interfaces.Exception(NOT_FOUND_EXCEPTION_IID,null))
			.addException(new com.valvotia.dof.core.interfaces.Exception(INVALID_STATUS_IID,null))
			.addException(new com.valvotia.dof.core.interfaces.Exception(INVALID_PERCENT_IID,null)))
		.build();
}
