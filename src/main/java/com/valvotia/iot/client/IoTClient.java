package com.valvotia.iot.client;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.iot.client.internal.Client;

/**
 * {@link IoTClient} is a facade class that allows communication with a DPA with the
 * connection details specified through a configuration object.
 * <p>
 * To communicate via the {@link IoTClient} the following information must be provided:
 * <ul>
 * <li>host address
 * <li>credentials
 * </ul>
 */
public class IoTClient {
	/**
	 * Every operation of this facade is delegated to this one Client, which is created once per
	 * IoTClient.
	 */
	private final Client client;

	/**
	 * Connect to an IoT network with the provided network address and credentials.
	 *
	 * @param address address of the server
	 * @param credentials the credentials to use for the connection
	 */
	public IoTClient(final String address, final Credentials credentials){
		// Builds a config and defers to the config constructor, so the same null checks apply to
		// the address and credentials.
		this(new IoTClientConfig().withAddress(address).withCredentials(credentials));
	}

	/**
	 * Connect to an IoT network with the provided configuration.
	 *
	 * @param config the configuration to use during operation of {@link IoTClient}.
	 */
	public IoTClient(final IoTClientConfig config) {
		// All checks run before the Client is built, so an invalid config never creates one.
		if ( config == null )
			throw new IllegalArgumentException( "config == null" );

		if ( config.getHost() == null )
			throw new IllegalArgumentException( "config.getHost() == null" );

		if ( config.getCredentials() == null )
			throw new IllegalArgumentException( "config.getCredentials() == null" );

		this.client = new Client(config);
	}

	/**
	 * Releases all the resources used / associated with the {@link IoTClient}.
	 */
	public void destroy() {
		client.destroy();
	}

	/**
	 * Creates an IoTClient Provider for the given object ID.
	 *
	 * @param objectID the object ID used by this Provider; must not be a broadcast ID
	 * @return a new {@link ProviderObject} with the provided object ID
	 */
	public ProviderObject createProvider(final ObjectID objectID){
		if ( objectID == null )
			throw new IllegalArgumentException( "objectID == null" );

		// Broadcast IDs are refused for providers. createRequestor performs no such check.
		if ( objectID.isBroadcast() )
			throw new IllegalArgumentException( "objectID.isBroadcast()" );

		return new ProviderObject( client, objectID );
	}

	/**
	 * Creates an IoTClient Requestor for the given remote object.
	 *
	 * @param objectID the object ID of the remote DPA that will be used by this requestor.
	 * @return a new {@link RequestorObject} for the provided object ID
	 */
	public RequestorObject createRequestor(final ObjectID objectID){
		if ( objectID == null ) throw new IllegalArgumentException( "objectID == null" );

		// Unlike createProvider, a broadcast ObjectID is accepted here.
		return new RequestorObject(client, objectID);
	}

	/**
	 * Informs the IoT client that the application is interested in using a specific object/interface with
	 * the provided strength.
	 *
	 * @param objectID the object of interest
	 * @param interfaceID the interface of interest
	 * @param interestLevel the strength of the interest
	 */
	public void interest( final ObjectID objectID,
						  final InterfaceID interfaceID,
						  final InterestLevel interestLevel)
	{
		if( objectID == null )
			throw new IllegalArgumentException( "objectID == null" );

		if( interfaceID == null )
			throw new IllegalArgumentException( "interfaceID == null" );

		if( interestLevel == null )
			throw new IllegalArgumentException( "interestLevel == null" );

		// All three arguments must be non-null. cancelInterest applies the same checks to its
		// arguments.
		client.interest(objectID, interfaceID, interestLevel);
	}


	/**
	 * Cancels an interest registration.
	 *
	 * @param objectID the object of interest
	 * @param interfaceID the interface of interest
	 * @param interestLevel the strength of the interest to cancel
	 */
	public void cancelInterest( final ObjectID objectID,
								final InterfaceID interfaceID,
								final InterestLevel interestLevel)
	{
		if( objectID == null )
			throw new IllegalArgumentException( "objectID == null" );

		if( interfaceID == null )
			throw new IllegalArgumentException( "interfaceID == null" );

		if( interestLevel == null )
			throw new IllegalArgumentException( "interestLevel == null" );

		client.cancelInterest(objectID, interfaceID, interestLevel);
	}

	/**
	 * Asynchronously await connection with the configured peer. An
	 * {@link IoTFuture} is returned which will complete when the peer is connected,
	 * or when the timeout expires.
	 *
	 * @param timeout the time to wait for the connection
	 * @return an IoTFuture that will complete when connection occurs or timeout expires
	 */
	public IoTFuture<Void> awaitConnection( final int timeout )
	{
		// A zero or negative timeout is rejected rather than treated as "do not wait".
		if( timeout <= 0)
			throw new IllegalArgumentException( "timeout <= 0" );

		return client.waitConnected( timeout );
	}

	/**
	 * Asynchronously awaits the interface of a remote object to become known to the IoT client.
	 * An {@link IoTFuture} is returned which will be completed with a {@link RequestorObject}
	 * when the specified interface is known, or exceptionally on error or timeout.
	 *
	 * @param objectID the objectId of the remote object to check on
	 * @param interfaceID the specific interface of that object
	 * @param timeout the time to wait
	 * @return an IoTFuture that will complete when the interface is known or timeout expires
	 */
	public IoTFuture<RequestorObject> awaitProvider(final ObjectID objectID, final InterfaceID interfaceID, final int timeout){
		if(objectID == null)
			throw new IllegalArgumentException( "objectID == null" );

		if(interfaceID == null)
			throw new IllegalArgumentException( "interfaceID == null" );

		// Zero is rejected here too; the timeout must be strictly positive.
		if( timeout <= 0)
			throw new IllegalArgumentException( "timeout <= 0" );


		// Converts the Client's ObjectID future into a RequestorObject future. On error, the
		// exception is passed through unchanged. On success, a requestor is built for the reported
		// ID and shares this client.
		final IoTFuture<RequestorObject> future = new IoTFuture<RequestorObject>();
		client.waitProvider(objectID, interfaceID, timeout).handle(new IoTCallback<ObjectID>() {
			@Override
			public void complete(final ObjectID result, final IoTException e) {
				if (e != null)
					future.completeExceptionally(e);
				else
					future.complete(new RequestorObject(client, result));
			}
		});

		// Returned at once and completed later from the callback.
		return future;
	}
}
