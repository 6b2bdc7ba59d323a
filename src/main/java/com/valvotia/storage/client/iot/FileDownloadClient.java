package com.valvotia.storage.client.iot;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.response.ProviderException;
import com.valvotia.dof.core.values.BlobValue;
import com.valvotia.dof.core.values.StringValue;
import com.valvotia.dof.core.values.UInt64Value;
import com.valvotia.iot.client.InvokeResult;
import com.valvotia.iot.client.IoTClient;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.RequestorObject;
import com.valvotia.iot.client.Values;
import com.valvotia.iot.client.exception.TimeoutException;
import com.valvotia.storage.client.iot.exception.CannotWriteException;
import com.valvotia.storage.client.iot.exception.FileDownloadException;
import com.valvotia.storage.client.iot.exception.FileNotFoundException;
import com.valvotia.storage.client.iot.exception.InvalidRangeException;
import com.valvotia.storage.client.iot.exception.MaxAttemptsExceededException;
import com.valvotia.storage.client.iot.exception.MaxSizeException;
import com.valvotia.storage.client.iot.exception.ServerErrorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file download client is used for downloading files from providers that provide the file download interface.
 */
public class FileDownloadClient {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The IoTClient used to communicate with the bucket.
	 */
	private final IoTClient ioTClient;

	/**
	 * The executor used to run asynchronous tasks.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * The time to wait for a per chunk response in ms.
	 */
	private final int perPartTimeout;

	/**
	 * The number of attempts made per chunk.
	 */
	private final int perPartRetry;

	/**
	 * The maximum number of bytes in a chunk.
	 */
	private final long maxBufferSize;

	/**
	 * Constructor.
	 *
	 * @param ioTClient    An IoTClient associated with the context that this client will be used with.
	 * @param clientConfig The configuration for this client.
	 */
	public FileDownloadClient(IoTClient ioTClient, FileDownloadClientConfig clientConfig) {
		this.ioTClient = ioTClient;
		perPartTimeout = clientConfig.getPerPartTimeout();
		perPartRetry = clientConfig.getPerPartRetryCount();
		maxBufferSize = clientConfig.getMaxPartSize();
		logger.debug("Created File Download Client");
	}

	/**
	 * Constructor.
	 *
	 * @param clientConfig The configuration for this client.
	 */
	public FileDownloadClient(FileDownloadClientConfig clientConfig) {
		// Builds its own IoTClient from the nested IoTClientConfig. destroy() tears down whichever
		// IoTClient this instance holds, including one passed to the other constructor.
		this(new IoTClient(clientConfig.getClientConfig()), clientConfig);
	}

	/**
	 * Maps a provider exception's item ID, as declared in FileDownloadInterface, to the matching
	 * FileDownloadException subtype. Unknown IDs become a plain FileDownloadException. Each is
	 * logged here and returned for the caller to throw.
	 */
	private IoTException handleError(ProviderException exception) {
		FileDownloadException fileDownloadException;
		switch (exception.getItemID()) {
			case FileDownloadInterface.MAX_SIZE_EXCEEDED_ID:
				MaxSizeException maxSizeException = new MaxSizeException("Received provider exception: max size exceeded.", exception);
				fileDownloadException = maxSizeException;
				logger.error(maxSizeException.toString(), fileDownloadException);
				break;
			case FileDownloadInterface.INVALID_RANGE_ID:
				InvalidRangeException invalidRangeException =
						new InvalidRangeException("Received provider exception: invalid range.", exception);
				logger.error(invalidRangeException.toString(), invalidRangeException);
				fileDownloadException = invalidRangeException;
				break;
			case FileDownloadInterface.FILE_NOT_FOUND_ID:
				FileNotFoundException fileNotFoundException =
						new FileNotFoundException("Received provider exception: file not found.", exception);
				logger.error(fileNotFoundException.toString(), fileNotFoundException);
				fileDownloadException = fileNotFoundException;
				break;
			case FileDownloadInterface.SERVER_ERROR_ID:
				ServerErrorException serverErrorException =
						new ServerErrorException("Received provider exception: server error.", exception);
				logger.error(serverErrorException.toString(), serverErrorException);
				fileDownloadException = serverErrorException;
				break;
			default:
				fileDownloadException =
						new FileDownloadException("Recevied unknown provider exception with item id: " + exception.getItemID(), exception);
				logger.error(fileDownloadException.toString(), fileDownloadException);
				break;
		}
		return fileDownloadException;
	}

	/**
	 * Asks the provider for the file's name, size, checksum and MIME type. Interest in the
	 * interface is active only for this call and is cancelled in the finally block on every path.
	 * Timeouts are retried up to perPartRetry times, while a provider error ends the loop at once.
	 * With perPartRetry of zero or less, no request is made and MaxAttemptsExceededException is
	 * thrown.
	 */
	private FileInfo getFileInfoFromProvider(String bucketID, String fileName) throws IoTException {
		if (bucketID == null) {
			throw new IllegalArgumentException("bucketID == null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException("fileName == null");
		}

		logger.debug("getFile {} {}", bucketID, fileName);

		ObjectID providerID = ObjectID.create(bucketID);

		// Start interest
		ioTClient.interest(providerID, FileDownloadInterface.INTERFACEID, InterestLevel.ACTIVATE);
		logger.debug("Started interest for the FileDownload Interface for bucket " + providerID.toString());
		try {
			// Invoke method
			List<Value> params = new ArrayList<>();
			params.add(new StringValue("UTF8", fileName));
			int attempts = 0;
			while (attempts < perPartRetry) {
				attempts++;
				try {
					// Each attempt first waits for a provider of the interface and then for the
					// invoke result, passing perPartTimeout to both.
					RequestorObject request = ioTClient.awaitProvider(providerID, FileDownloadInterface.INTERFACEID, perPartTimeout).get();
					logger.debug("Created File Download Requestor");
					IoTFuture<InvokeResult> future =
							request.invoke(FileDownloadInterface.INTERFACEID, FileDownloadInterface.GET_FILE_INFO, params, perPartTimeout);
					InvokeResult result = future.get(perPartTimeout);
					List<Value> resultsValues = result.getValues();
					// These positions follow the output order of GET_FILE_INFO: name, size,
					// checksum, type.
					String returnedFileName = Values.asString(resultsValues.get(FileDownloadInterface.GET_FILE_INFO_FILE_NAME_INDEX));
					BigInteger returnedFileSize = Values.asBigInt(resultsValues.get(FileDownloadInterface.GET_FILE_INFO_SIZE_INDEX));
					String returnMimeType = Values.asString(resultsValues.get(FileDownloadInterface.GET_FILE_INFO_TYPE_INDEX));
					byte[] returnedChecksum = Values.asBytes(resultsValues.get(FileDownloadInterface.GET_FILE_INFO_CHECKSUM_INDEX));
					logger.debug("Retrieved file information");
					// longValue() keeps only the low 64 bits, so a size of 2^63 or more comes out
					// negative and the chunk loop in getFileFromProvider does not run.
					return new FileInfo(returnedFileName, returnedFileSize.longValue(), returnMimeType, returnedChecksum);
				} catch (TimeoutException exception) {
					logger.debug("Attempt to retrieve file information timed out.", exception);
				} catch (ProviderException exception) {
					throw handleError(exception);
				}
			}
			throw new MaxAttemptsExceededException("The maximum number of attempts exceeded.");
		} finally {
			// Cancel interest
			ioTClient.cancelInterest(providerID, FileDownloadInterface.INTERFACEID, InterestLevel.ACTIVATE);
			logger.debug("Canceled interest for the FileDownload Interface for bucket " + providerID.toString());
		}
	}

	/**
	 * Gets the info for the file in the bucket.
	 *
	 * @param bucketID The connection ID of the bucket that has the file.
	 * @param fileName The name of the file to get the info from.
	 * @return An object that keeps track of the method call, the value returned will be the FileInfo of the file.
	 */
	public IoTFuture<FileInfo> getFileInfo(final String bucketID, final String fileName) {
		// The lookup runs on the cached thread pool. The returned future completes with the
		// FileInfo or with the IoTException.
		final IoTFuture<FileInfo> future = new IoTFuture<>();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					FileInfo info = getFileInfoFromProvider(bucketID, fileName);
					future.complete(info, null);
				} catch (IoTException ex) {
					future.complete(null, ex);
				}
			}
		});
		return future;
	}

	/**
	 * Downloads a file from the bucket and writes it to a local file.
	 *
	 * @param destination      The path of the local file to write to.
	 * @param bucketID         The connection ID of the bucket that has the file.
	 * @param fileName         The name of the file in the bucket.
	 * @param progressNotifier A ProgressListener that is notified of the download progress.
	 * @return An object that keeps track of the method call.
	 */
	public IoTFuture<Void> getFile(final String destination, final String bucketID, final String fileName,
								   final ProgressListener progressNotifier) {
		// These checks run on the caller's thread before submission, so a null argument throws
		// here rather than through the future.
		if (destination == null) {
			throw new IllegalArgumentException("destination == null");
		}
		if (bucketID == null) {
			throw new IllegalArgumentException("bucketID == null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException("fileName == null");
		}

		logger.debug("getFile {} {} {} {}", destination, bucketID, fileName, progressNotifier);

		final IoTFuture<Void> future = new IoTFuture<>();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				FileOutputStream outputStream = null;
				try {
					try {
						// A missing file is created first. FileOutputStream then truncates any
						// existing content, so the download replaces the file rather than
						// appending.
						File file = new File(destination);
						if (!file.exists()) {
							file.createNewFile();
						}
						if (!file.canWrite()) {
							future.complete(null, new CannotWriteException("Cannot write to " + destination));
						}
						outputStream = new FileOutputStream(file);
						getFileFromProvider(outputStream, bucketID, fileName, progressNotifier);
						future.complete(null, null);
					} catch (IOException e) {
						future.complete(null, new CannotWriteException("Cannot write to " + destination, e));
					} catch (IoTException e) {
						future.complete(null, e);
					}
				} finally {
					// The stream is closed on every path. A close failure is ignored because the
					// future has already been completed by then.
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
		});

		return future;
	}

	/**
	 * Downloads a file from the bucket and writes it to an OutputStream.
	 *
	 * @param destination      The OutputStream to write the file to.
	 * @param bucketID         The connection ID of the bucket that has the file.
	 * @param fileName         The name of the file in the bucket.
	 * @param progressNotifier A ProgressListener that is notified of the download progress.
	 * @return An object that keeps track of the method call.
	 */
	public IoTFuture<Void> getFile(final OutputStream destination, final String bucketID, final String fileName,
								   final ProgressListener progressNotifier) {
		if (destination == null) {
			throw new IllegalArgumentException("destination == null");
		}
		if (bucketID == null) {
			throw new IllegalArgumentException("bucketID == null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException("fileName == null");
		}

		logger.debug("getFile {} {} {} {}", destination, bucketID, fileName, progressNotifier);

		final IoTFuture<Void> future = new IoTFuture<>();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// The caller keeps ownership of destination: it is written and flushed per chunk
				// but never closed here.
				try {
					getFileFromProvider(destination, bucketID, fileName, progressNotifier);
					future.complete(null, null);
				} catch (IoTException ex) {
					future.complete(null, ex);
				}
			}
		});

		return future;
	}

	/**
	 * Downloads a file from the bucket in chunks and writes it to an OutputStream.
	 *
	 * @param destination      The OutputStream to write the file in.
	 * @param bucketID         The connection ID of the bucket that has the file.
	 * @param fileName         The name of the file in the bucket.
	 * @param progressNotifier The ProgressListener that is notified of the download progress.
	 */
	private void getFileFromProvider(OutputStream destination, String bucketID, String fileName, ProgressListener
			progressNotifier) throws IoTException {
		if (destination == null) {
			throw new IllegalArgumentException("destination == null");
		}
		if (bucketID == null) {
			throw new IllegalArgumentException("bucketID == null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException("fileName == null");
		}

		logger.debug("getFile {} {} {} {}", destination, bucketID, fileName, progressNotifier);

		// File info is fetched first, with its own interest activation and cancel, and interest is
		// then activated again for the chunk downloads. Progress goes 1 after the info, 2 after
		// the requestor, 2 to 99 per chunk, and 100 at the end.
		FileInfo fileInfo = getFileInfoFromProvider(bucketID, fileName);
		ObjectID providerID = ObjectID.create(bucketID);
		if (progressNotifier != null) {
			progressNotifier.progress(providerID, fileName, 1);
		}

		// Start interest
		ioTClient.interest(providerID, FileDownloadInterface.INTERFACEID, InterestLevel.ACTIVATE);

		try {
			// Invoke method
			RequestorObject requestor = ioTClient.createRequestor(providerID);
			if (progressNotifier != null) {
				progressNotifier.progress(providerID, fileName, 2);
			}
			long fileSize = fileInfo.getFileSize();
			// Chunks are requested in order from index 0. Each downloadPart call returns the next
			// start index, and the loop ends once that reaches fileSize. A size of 0 skips the
			// loop, so nothing is written.
			for (long currentIndex = 0; Long.compare(currentIndex, fileSize) < 0; ) {
				currentIndex = downloadPart(requestor, destination, fileName, progressNotifier, providerID, fileSize, currentIndex);
			}
			if (progressNotifier != null) {
				progressNotifier.progress(providerID, fileName, 100);
			}
			logger.info("Downloading file chunk successful.");

		} finally {
			// Cancel interest
			ioTClient.cancelInterest(providerID, FileDownloadInterface.INTERFACEID, InterestLevel.ACTIVATE);
		}
	}

	/**
	 * Downloads one chunk covering startIndex through endIndex inclusive, at most maxBufferSize
	 * bytes, and returns endIndex + 1. Example: fileSize 10,000,000 with maxBufferSize 4,194,303
	 * gives chunks 0 to 4,194,302, 4,194,303 to 8,388,605, and 8,388,606 to 9,999,999.
	 */
	private long downloadPart(RequestorObject requestor, OutputStream destination, String fileName, ProgressListener progressNotifier
			, ObjectID providerID, long fileSize, long currentIndex) throws IoTException {
		int attempts = 0;
		try {
			long startIndex = currentIndex;
			long endIndex;
			// When the remaining bytes fit in one chunk, the end is the last byte, fileSize - 1.
			if (Long.compare(fileSize - currentIndex, maxBufferSize) <= 0) {
				endIndex = fileSize - 1;
			} else {
				endIndex = maxBufferSize + currentIndex - 1;
			}
			// currentIndex is advanced before the attempts, so the progress reported in
			// attemptPartDownload reflects the end of this chunk.
			currentIndex = endIndex + 1;
			logger.info("Downloading file chunk from " + Long.toString(startIndex) + " to " + Long.toString(endIndex));
			// The indexes go out as UInt64 values built from their decimal strings. endIndex names
			// the last byte wanted, not one past it.
			List<Value> invokeParams = Arrays.asList(new StringValue(fileName),
					new UInt64Value(new BigInteger(Long.toString(startIndex))),
					new UInt64Value(new BigInteger(Long.toString(endIndex))));
			boolean success = false;
			// A timeout makes attemptPartDownload return false and the same range is requested
			// again. Provider and write errors propagate at once. Once perPartRetry attempts have
			// failed, MaxAttemptsExceededException is thrown below.
			while (attempts < perPartRetry && !success) {
				attempts++;
				success = attemptPartDownload(requestor, destination, progressNotifier, invokeParams, providerID, currentIndex, fileName,
						fileSize);
				if (attempts > perPartRetry) {
					throw new MaxAttemptsExceededException("The maximum number of attempts exceeded.");
				}
			}
			if (!success) {
				throw new MaxAttemptsExceededException("The maximum number of attempts exceeded.");
			}
		} catch (TimeoutException exception) {
			attempts++;
			logger.debug("Attempt to download file chunk timed out.", exception);
			if (attempts > perPartRetry) {
				throw new MaxAttemptsExceededException("The maximum number of attempts exceeded.", exception);
			}
		}
		return currentIndex;
	}

	/**
	 * Requests one chunk, appends the returned bytes to destination and flushes. It returns false
	 * only on timeout. ProviderException is caught before the general IoTException, so it gets its
	 * specific mapping from handleError rather than becoming CannotWriteException.
	 */
	private boolean attemptPartDownload(RequestorObject request, OutputStream destination, ProgressListener progressNotifier,
										List<Value> invokeParams, ObjectID providerID, long currentIndex, String fileName, long fileSize) throws IoTException {
		boolean success;
		try {
			IoTFuture<InvokeResult> future = request.invoke(FileDownloadInterface.INTERFACEID, FileDownloadInterface.GET_DATA,
					invokeParams, perPartTimeout);
			InvokeResult result = future.get(perPartTimeout);
			byte[] data = ((BlobValue) result.getValues().get(FileDownloadInterface.GET_DATA_DATA_INDEX)).get();
			destination.write(data);
			destination.flush();
			if (progressNotifier != null) {
				// Maps chunk completion onto 2 to 99 as 100 * currentIndex / fileSize * 0.97 + 2.
				// Example: currentIndex 5,000,000 of 10,000,000 gives 50 * 0.97 + 2 = 50.5,
				// reported as 50. The last chunk gives 99, leaving 100 for the caller after the
				// loop.
				Float progress = 100.0f * currentIndex / fileSize;
				progress = progress * 0.97f;
				progress = progress + 2;
				int intProgress = progress.intValue();
				progressNotifier.progress(providerID, fileName, intProgress);
			}
			success = true;
		} catch (TimeoutException exception) {
			logger.debug("Attempt to download file chunk timed out.", exception);
			success = false;
		} catch (ProviderException exception) {
			throw handleError(exception);

		} catch (IoTException | IOException e) {
			throw new CannotWriteException(e);

		}
		return success;
	}

	/**
	 * Cleans up any resources being held by the client.
	 */
	public void destroy() {
		ioTClient.destroy();
	}
}
