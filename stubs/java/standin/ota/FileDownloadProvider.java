// Stand-in for the OTA/storage service, which cannot be had here: the file-download interface of one bucket.
package standin.ota;

import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.response.ProviderException;
import com.valvotia.dof.core.interfaces.Exception;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.types.BlobType;
import com.valvotia.dof.core.types.StringType;
import com.valvotia.dof.core.types.UInt64Type;
import com.valvotia.dof.core.values.BlobValue;
import com.valvotia.dof.core.values.StringValue;
import com.valvotia.dof.core.values.UInt64Value;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.ProviderCallback;
import com.valvotia.iot.client.Values;
import com.valvotia.storage.client.iot.Checksum;
import com.valvotia.storage.client.iot.FileDownloadClientConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides, on {@code [131:<bucket>]}, the interface {@code storage.client.iot.FileDownloadInterface} (package-private
 * there, so its definition is repeated here): file info, and file data by byte range as {@code FileDownloadClient}
 * asks for it.
 */
final class FileDownloadProvider implements ProviderCallback {
    static final int GET_FILE_INFO = 0;
    static final int GET_DATA = 1;
    static final int MAX_SIZE_EXCEEDED = 2;
    static final int INVALID_RANGE = 3;
    static final int FILE_NOT_FOUND = 4;
    static final int SERVER_ERROR = 5;

    private static final Type NAME = new StringType(1024, 106);

    static final InterfaceDefinition DEFINITION = new InterfaceDefinition.Builder(InterfaceID.create("[1:{0001001F}]"))
            .addMethod(new Method(GET_FILE_INFO, Collections.singletonList(NAME), Arrays.asList(NAME, new UInt64Type(), new BlobType(32), NAME)))
            .addMethod(new Method(GET_DATA, Arrays.asList(NAME, new UInt64Type(), new UInt64Type()), Collections.singletonList(new BlobType(0, FileDownloadClientConfig.DEFAULT_MAX_PART_SIZE))))
            .addException(new Exception(MAX_SIZE_EXCEEDED, null))
            .addException(new Exception(INVALID_RANGE, null))
            .addException(new Exception(FILE_NOT_FOUND, null))
            .addException(new Exception(SERVER_ERROR, null))
            .build();

    /** The files of the bucket by name. */
    private final Map<String, File> files;

    FileDownloadProvider(Map<String, File> files) {
        this.files = files;
    }

    @Override
    public IoTFuture<List<Value>> invoke(ObjectID objectID, InterfaceID interfaceID, int memberID, List<Value> parameters) {
        File file = files.get(Values.asString(parameters.get(0)));
        if (file == null) {
            return IoTFuture.exceptionallyCompletedFuture(new ProviderException(FILE_NOT_FOUND));
        }
        if (memberID == GET_FILE_INFO) {
            return IoTFuture.completedFuture(Arrays.<Value>asList(new StringValue(file.getName()),
                    new UInt64Value(BigInteger.valueOf(file.length())), new BlobValue(Checksum.compute(file)),
                    new StringValue("application/x-tar")));
        }
        // FileDownloadClient sends an inclusive end: the answer is the bytes from start up to and including end,
        // cut at the end of the file.
        long start = Values.asBigInt(parameters.get(1)).longValue();
        long end = Math.min(Values.asBigInt(parameters.get(2)).longValue() + 1, file.length());
        if (start > end) {
            return IoTFuture.exceptionallyCompletedFuture(new ProviderException(INVALID_RANGE));
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) (end - start)];
            in.seek(start);
            in.readFully(data);
            return IoTFuture.completedFuture(Collections.<Value>singletonList(new BlobValue(data)));
        } catch (IOException e) {
            return IoTFuture.exceptionallyCompletedFuture(new ProviderException(SERVER_ERROR));
        }
    }

    @Override
    public IoTFuture<Boolean> allowRegister(ObjectID resourceObjectID, InterfaceID interfaceID, int memberID) {
        return null;
    }

    @Override
    public IoTFuture<Boolean> allowSubscribe(ObjectID resourceObjectID, InterfaceID interfaceID, int memberID, int minimumDelta) {
        return null;
    }

    @Override
    public IoTFuture<Value> get(ObjectID objectID, InterfaceID interfaceID, int memberID) {
        return null;
    }

    @Override
    public IoTFuture<Void> set(ObjectID objectID, InterfaceID interfaceID, int memberID, Value newValue) {
        return null;
    }
}
