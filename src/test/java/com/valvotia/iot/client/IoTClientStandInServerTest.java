/*
 * Runs the IoT client against an in-process DOFServer that knows two identities and their keys,
 * and checks connection, authentication, provide and request, subscription, registration, interest
 * and timeouts. Each test starts a new server, creates clients through client() so they are
 * tracked, and destroys all of them before closing the server. The Counter provider answers get,
 * set and invoke for a small interface; listener callbacks put what they see into blocking queues,
 * which the test thread polls with time limits.
 */
package com.valvotia.iot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.response.ProviderException;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.dof.core.interfaces.Exception;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.dof.core.types.Int32Type;
import com.valvotia.dof.core.values.Int32Value;
import com.valvotia.iot.client.exception.TimeoutException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.server.DOFServer;

/** The IoT client's jobs against the stand-in DOF server (stubs/java/standin/server), both in this process. */
public class IoTClientStandInServerTest {
	private static final DomainID DOMAIN = DomainID.create("[6:d0.ota.example]");
	private static final AuthenticationID ALICE = AuthenticationID.create("[3:alice@d0.ota.example]");
	private static final AuthenticationID BOB = AuthenticationID.create("[3:bob@d0.ota.example]");
	/**
	 * Each key is 32 bytes all set to one seed value, so Alice's and Bob's keys differ.
	 */
	private static final byte[] ALICE_KEY = key(1);
	private static final byte[] BOB_KEY = key(2);

	private static final ObjectID OID = ObjectID.create("[3:counter@d0.ota.example]");
	private static final InterfaceID IID = InterfaceID.create("[1:{01000099}]");
	/**
	 * Interface members: property 1, method 2 taking and returning one Int32, event 3 with two
	 * Int32 parameters, and exception item 4.
	 */
	private static final Property VALUE = new Property(1, true, true, Int32Type.INSTANCE);
	private static final Method ADD = new Method(2, Collections.singletonList(Int32Type.INSTANCE), Collections.singletonList(Int32Type.INSTANCE));
	private static final Event TICK = new Event(3, Arrays.asList(Int32Type.INSTANCE, Int32Type.INSTANCE));
	private static final int NEGATIVE = 4;
	/**
	 * Definition handed to every provide call in these tests.
	 */
	private static final InterfaceDefinition DEFINITION = new InterfaceDefinition.Builder(IID)
			.addProperty(VALUE).addMethod(ADD).addEvent(TICK).addException(new Exception(NEGATIVE, null)).build();

	private DOFServer server;
	private final List<IoTClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws java.lang.Exception {
		Map<AuthenticationID, byte[]> keys = new LinkedHashMap<>();
		keys.put(ALICE, ALICE_KEY);
		keys.put(BOB, BOB_KEY);
		// The configs take the port from server.getPort() rather than the 0 passed here.
		server = new DOFServer(0, DOMAIN, keys);
		server.start();
	}

	@After
	public void stop() {
		// Every client made through client() is destroyed before the server closes.
		for (IoTClient client : clients) {
			client.destroy();
		}
		server.close();
	}

	@Test
	public void connectionIsPendingThenOpen() throws java.lang.Exception {
		BlockingQueue<ConnectionState> states = new LinkedBlockingQueue<>();
		IoTClient client = client(config(ALICE, ALICE_KEY).withConnectionStateListener((state, reason) -> states.add(state)));

		// Blocks until the connection is open or 10 seconds pass.
		client.awaitConnection(10000).get();

		// The listener must report PENDING first, then OPEN.
		assertEquals(ConnectionState.PENDING, states.poll(5, TimeUnit.SECONDS));
		assertEquals(ConnectionState.OPEN, states.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void wrongKeyOrUnknownIdentityNeverOpens() throws java.lang.Exception {
		AuthenticationID stranger = AuthenticationID.create("[3:eve@d0.ota.example]");
		// One config pairs Alice with Bob's key; the other names an identity the server does not
		// know.
		for (IoTClientConfig config : Arrays.asList(config(ALICE, BOB_KEY), config(stranger, ALICE_KEY))) {
			BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
			// A reconnect period of 600000 ms is far longer than the waits here, so the last poll
			// sees no new state.
			IoTClient client = client(config.withReconnectPeriod(600000)
					.withConnectionStateListener((state, reason) -> events.add(new Object[] { state, reason })));

			assertThrows(IoTException.class, () -> client.awaitConnection(10000).get());

			assertEquals(ConnectionState.PENDING, events.poll(5, TimeUnit.SECONDS)[0]);
			Object[] closed = events.poll(5, TimeUnit.SECONDS);
			assertEquals(ConnectionState.CLOSED, closed[0]);
			// The reason passed with CLOSED must be an AuthenticationException; its text is the
			// assertion message.
			assertTrue(String.valueOf(closed[1]), closed[1] instanceof AuthenticationException);
			// After CLOSED no further state arrives within 500 ms.
			assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	public void providerAnswersGetSetAndInvoke() throws java.lang.Exception {
		IoTClient alice = connected(config(ALICE, ALICE_KEY));
		IoTClient bob = connected(config(BOB, BOB_KEY));
		alice.createProvider(OID).provide(DEFINITION, new Counter());
		RequestorObject counter = bob.createRequestor(OID);

		// Set to 5, then get reads 5; adding 2 returns 5 + 2 = 7 without storing it.
		counter.set(IID, VALUE, new Int32Value(5), 5000).get();
		assertEquals(5, counter.get(IID, VALUE, 5000).get().asInteger());
		assertEquals(7, counter.invoke(IID, ADD, Collections.<Value>singletonList(new Int32Value(2)), 5000).get().getValueAsInteger(0));
		// Adding -1 makes Counter fail with item 4, which reaches the requestor as a
		// ProviderException.
		ProviderException e = assertThrows(ProviderException.class,
				() -> counter.invoke(IID, ADD, Collections.<Value>singletonList(new Int32Value(-1)), 5000).get());
		assertEquals(NEGATIVE, e.getItemID());
	}

	@Test
	public void subscriberSeesChangesAndRegistrantSignalsUntilCancelled() throws java.lang.Exception {
		IoTClient alice = connected(config(ALICE, ALICE_KEY));
		IoTClient bob = connected(config(BOB, BOB_KEY));
		ProviderObject provider = alice.createProvider(OID);
		Counter counter = new Counter();
		provider.provide(DEFINITION, counter);
		// Bob declares interest before waiting, so awaitProvider can find Alice's provider.
		bob.interest(OID, IID, InterestLevel.ACTIVATE);
		RequestorObject requestor = bob.awaitProvider(OID, IID, 5000).get();
		BlockingQueue<Integer> changes = new LinkedBlockingQueue<>();
		BlockingQueue<Integer> signals = new LinkedBlockingQueue<>();
		requestor.subscribe(IID, VALUE, 0, new SubscriptionListener() {
			@Override
			public void stateChanged(ObjectID objectID, InterfaceID interfaceID, int memberID, SubscriptionState newState, IoTException e) {
			}

			@Override
			public void propertyChanged(ObjectID objectID, InterfaceID interfaceID, int memberID, Value newValue) {
				changes.add(((Int32Value) newValue).get());
			}
		});
		requestor.register(IID, TICK, new RegistrationListener() {
			@Override
			public void stateChanged(ObjectID objectID, InterfaceID interfaceID, int memberID, RegistrationState newState, IoTException e) {
				// A -1 marker in the signal queue shows the registration became active before any
				// signal was sent.
				if (newState == RegistrationState.ACTIVE) {
					signals.add(-1);
				}
			}

			@Override
			public void signal(ObjectID objectID, InterfaceID interfaceID, int memberID, List<Value> parameters) {
				// Packs both parameters into one number: 9 and 7 give 9 * 10 + 7 = 97, so a
				// swapped order would give 79.
				signals.add(((Int32Value) parameters.get(0)).get() * 10 + ((Int32Value) parameters.get(1)).get());
			}
		});
		assertEquals(Integer.valueOf(0), changes.poll(5, TimeUnit.SECONDS)); // the subscribe response's value
		// Signalling only after this point means the signal is not sent before the registration is
		// active.
		assertEquals(Integer.valueOf(-1), signals.poll(5, TimeUnit.SECONDS));

		// The value is changed first; changed() then makes the subscription read and deliver 3.
		counter.value = 3;
		provider.changed(IID, VALUE);
		provider.signal(IID, TICK, Arrays.<Value>asList(new Int32Value(9), new Int32Value(7)));
		assertEquals(Integer.valueOf(3), changes.poll(5, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(97), signals.poll(5, TimeUnit.SECONDS)); // each parameter read in turn

		// After both cancels, a change to 4 and a new signal must reach neither queue.
		requestor.cancelSubscribe(IID, VALUE);
		requestor.cancelRegister(IID, TICK);
		counter.value = 4;
		provider.changed(IID, VALUE);
		provider.signal(IID, TICK, Arrays.<Value>asList(new Int32Value(10), new Int32Value(7)));
		assertNull(changes.poll(1, TimeUnit.SECONDS));
		// The change poll already waited a second, so a short wait is enough here.
		assertNull(signals.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void interestFindsTheProviderAndBothSidesHearOfIt() throws java.lang.Exception {
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		IoTClient alice = connected(config(ALICE, ALICE_KEY).withInterestListener(new InterestListener() {
			@Override
			public void interestAdded(ObjectID object, InterfaceID interfaceID, InterestLevel level) {
				heard.add("interest " + object + interfaceID);
			}

			@Override
			public void interestRemoved(ObjectID object, InterfaceID interfaceID, InterestLevel level) {
			}
		}));
		IoTClient bob = connected(config(BOB, BOB_KEY).withProvideListener(new ProvideListener() {
			@Override
			public void provideAdded(ObjectID objectID, InterfaceID interfaceID) {
				heard.add("provide " + objectID + interfaceID);
			}

			@Override
			public void provideRemoved(ObjectID objectID, InterfaceID interfaceID) {
			}
		}));

		// Bob's interest must reach Alice's interest listener even though Alice provides nothing
		// yet.
		bob.interest(OID, IID, InterestLevel.ACTIVATE);
		IoTFuture<RequestorObject> found = bob.awaitProvider(OID, IID, 5000);
		assertEquals("interest " + OID + IID, heard.poll(5, TimeUnit.SECONDS));
		// With no provider yet, the wait has not completed.
		assertFalse(found.isComplete());
		alice.createProvider(OID).provide(DEFINITION, new Counter());

		// The wait completes once Alice provides, and Bob's provide listener hears of it.
		assertEquals(OID, found.get().getObjectID());
		assertEquals("provide " + OID + IID, heard.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void withoutAProviderRequestsTimeOut() throws java.lang.Exception {
		// Alice is connected but provides nothing, so Bob's requests have no one to answer.
		connected(config(ALICE, ALICE_KEY));
		IoTClient bob = connected(config(BOB, BOB_KEY));

		// Both the provider wait and a get on a requestor end in TimeoutException after 1000 ms.
		assertThrows(TimeoutException.class, () -> bob.awaitProvider(OID, IID, 1000).get());
		assertThrows(TimeoutException.class, () -> bob.createRequestor(OID).get(IID, VALUE, 1000).get());
	}

	/** A provider of the test interface: a counter that refuses to add a negative number. */
	private static class Counter implements ProviderCallback {
		/**
		 * Written by the test thread and read when the provider answers, so volatile makes the
		 * latest write visible to the reading thread.
		 */
		volatile int value;

		@Override
		public IoTFuture<Value> get(ObjectID objectID, InterfaceID interfaceID, int memberID) {
			return IoTFuture.completedFuture(new Int32Value(value));
		}

		@Override
		public IoTFuture<Void> set(ObjectID objectID, InterfaceID interfaceID, int memberID, Value newValue) {
			// Set stores the new value and completes at once.
			value = ((Int32Value) newValue).get();
			return IoTFuture.completedFuture(null);
		}

		@Override
		public IoTFuture<List<Value>> invoke(ObjectID objectID, InterfaceID interfaceID, int memberID, List<Value> parameters) {
			// Invoke returns value + n without changing value; a negative n fails with exception
			// item NEGATIVE.
			int n = ((Int32Value) parameters.get(0)).get();
			if (n < 0) {
				return IoTFuture.exceptionallyCompletedFuture(new ProviderException(NEGATIVE));
			}
			return IoTFuture.completedFuture(Collections.<Value>singletonList(new Int32Value(value + n)));
		}

		@Override
		public IoTFuture<Boolean> allowSubscribe(ObjectID objectID, InterfaceID interfaceID, int memberID, int minimumDelta) {
			// Every subscription and registration is allowed, whatever the member or minimum
			// delta.
			return IoTFuture.completedFuture(true);
		}

		@Override
		public IoTFuture<Boolean> allowRegister(ObjectID objectID, InterfaceID interfaceID, int memberID) {
			return IoTFuture.completedFuture(true);
		}
	}

	/**
	 * Loopback host, the server's port, and key credentials for the given identity in the test
	 * domain.
	 */
	private IoTClientConfig config(AuthenticationID identity, byte[] key) {
		return new IoTClientConfig().withHost("127.0.0.1").withPort(server.getPort())
				.withCredentials(KeyCredentials.create(DOMAIN, identity, key));
	}

	/**
	 * Every client goes through here so the After method can destroy it.
	 */
	private IoTClient client(IoTClientConfig config) {
		IoTClient client = new IoTClient(config);
		clients.add(client);
		return client;
	}

	/**
	 * Waits up to 10 seconds for the connection; a failed connection surfaces as the IoTException
	 * from get.
	 */
	private IoTClient connected(IoTClientConfig config) throws IoTException {
		IoTClient client = client(config);
		client.awaitConnection(10000).get();
		return client;
	}

	/**
	 * 32-byte key with every byte set to seed.
	 */
	private static byte[] key(int seed) {
		byte[] key = new byte[32];
		Arrays.fill(key, (byte) seed);
		return key;
	}
}
