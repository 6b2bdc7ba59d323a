/*
 * Declares the wire contract of the file download interface: item IDs for methods and exceptions,
 * where each value sits in a result, the value types, and a definition assembled from them.
 * GET_FILE_INFO takes a file name and returns its name, size, checksum and type. GET_DATA takes a
 * name plus start and end byte indexes, both inclusive, and returns one blob.
 */
package com.valvotia.storage.client.iot;

import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.interfaces.Exception;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.types.BlobType;
import com.valvotia.dof.core.types.StringType;
import com.valvotia.dof.core.types.UInt64Type;

import java.util.Arrays;
import java.util.Collections;

final class FileDownloadInterface {
    static final int GET_FILE_INFO_ID = 0;
    /**
     * These indexes follow the order of the GET_FILE_INFO result list: name, size, checksum, type.
     * Changing one order without the other makes the client read the wrong values.
     */
    static final int GET_FILE_INFO_FILE_NAME_INDEX = 0;
    static final int GET_FILE_INFO_SIZE_INDEX = 1;
    static final int GET_FILE_INFO_CHECKSUM_INDEX = 2;
    static final int GET_FILE_INFO_TYPE_INDEX = 3;

    static final int GET_DATA_ID = 1;
    static final int GET_DATA_DATA_INDEX = 0;

    /**
     * The client matches a ProviderException's item ID against these to choose which download
     * exception to raise. Any other ID becomes a plain FileDownloadException.
     */
    static final int FILE_NOT_FOUND_ID = 4;
    static final int INVALID_RANGE_ID = 3;
    static final int MAX_SIZE_EXCEEDED_ID = 2;
    static final int SERVER_ERROR_ID = 5;

    static final Type filename = new StringType(1024, 'j');
    static final Type size = new UInt64Type();
    /**
     * The checksum is 32 bytes, the length of a SHA-256 digest.
     */
    static final Type checksum = new BlobType(32);
    static final Type type = new StringType(1024, 'j');
    static final Type startIndex = new UInt64Type();
    static final Type endIndex = new UInt64Type();
    /**
     * A data blob holds 0 to DEFAULT_MAX_PART_SIZE bytes, so a part can be no larger than the
     * biggest part size the config accepts.
     */
    static final Type data = new BlobType(0, FileDownloadClientConfig.DEFAULT_MAX_PART_SIZE);

    static final InterfaceID INTERFACEID = InterfaceID.create("[1:{0001001F}]");

    static final Method GET_FILE_INFO = new Method(GET_FILE_INFO_ID, Collections.singletonList(filename),
            Arrays.asList(filename, size, checksum, type));

    static final Method GET_DATA = new Method(GET_DATA_ID, Arrays.asList(filename, startIndex, endIndex),
            Collections.singletonList(data));

    static final Exception MAX_SIZE_EXCEEDED = new Exception(MAX_SIZE_EXCEEDED_ID, null);
    static final Exception INVALID_RANGE = new Exception(INVALID_RANGE_ID, null);
    static final Exception FILE_NOT_FOUND = new Exception(FILE_NOT_FOUND_ID, null);
    static final Exception SERVER_ERROR = new Exception(SERVER_ERROR_ID, null);

    public static final InterfaceDefinition DEFINITION = new InterfaceDefinition.Builder(INTERFACEID)
            .addMethod(GET_FILE_INFO).addMethod(GET_DATA).addException(MAX_SIZE_EXCEEDED).addException(INVALID_RANGE)
            .addException(FILE_NOT_FOUND).addException(SERVER_ERROR).build();

    private FileDownloadInterface() {
    }
}
