// Stand-in for the DOF server, which cannot be had here: listens on 127.0.0.1, authenticates the identities of one
// security domain by their shared keys, and routes OAP between the connected clients.
package standin.server;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.oap.OAPChangeCommand;
import com.valvotia.dof.core.packet.oap.OAPCommandApplication;
import com.valvotia.dof.core.packet.oap.OAPInterestCommand;
import com.valvotia.dof.core.packet.oap.OAPProvideCommand;
import com.valvotia.dof.core.packet.oap.OAPRegisterCommand;
import com.valvotia.dof.core.packet.oap.OAPSignalCommand;
import com.valvotia.dof.core.packet.oap.OAPSubscribeCommand;
import com.valvotia.dof.core.security.authentication.AuthenticationNode;
import com.valvotia.dof.core.security.credentials.CredentialSet;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.permission.ActAsPermission;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.PermissionMap;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.core.security.permission.ProviderPermission;
import com.valvotia.dof.core.security.permission.RequestorPermission;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.iot.client.internal.tcp.TCPFramingDecoder;
import com.valvotia.iot.client.internal.tcp.TCPPDUDecoder;
import com.valvotia.iot.client.internal.tcp.TCPPDUEncoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DOFServer implements Closeable {
	// Every node may provide and request any binding (pgid 1); the server may also forward the others' operations.
	private static final PermissionSet CLIENT_PERMISSIONS = new PermissionSet.Builder()
			.addPermission(BindingPermission.ALL_BINDINGS)
			.addPermission(ProviderPermission.INSTANCE)
			.addPermission(RequestorPermission.INSTANCE)
			.build();
	static final PermissionSet SERVER_PERMISSIONS = new PermissionSet.Builder()
			.addPermissions(CLIENT_PERMISSIONS)
			.addPermission(ActAsPermission.ACT_AS_ANY)
			.build();

	final DomainID domain;
	final byte[] serverKey = BinaryUtil.create256BitKey();
	final AuthenticationNode serverNode;
	private final Map<AuthenticationID, AuthenticationNode> nodes = new LinkedHashMap<>();
	private final int requestedPort;
	private EventLoopGroup group;
	private Channel listener;

	// The router: the open connections, each Interest and Provide with the connection it came from, and the forwarded
	// requests by operation (subscriptions and registrations stay until cancelled).
	private final List<Peer> peers = new ArrayList<>();
	private final List<Offer> interests = new ArrayList<>();
	private final List<Offer> provides = new ArrayList<>();
	private final Map<OperationID, Request> requests = new HashMap<>();

	public DOFServer(int port, DomainID domain, Map<AuthenticationID, byte[]> keys) {
		this.requestedPort = port;
		this.domain = domain;
		int sourceIdentifier = 1;
		for (Map.Entry<AuthenticationID, byte[]> key : keys.entrySet()) {
			nodes.put(key.getKey(), node(key.getKey(), sourceIdentifier++, key.getValue(), CLIENT_PERMISSIONS));
		}
		serverNode = node(AuthenticationID.create("[3:server@dof.stand.in]"), 0, serverKey, SERVER_PERMISSIONS);
	}

	private static AuthenticationNode node(AuthenticationID id, int sourceIdentifier, byte[] key, PermissionSet permissions) {
		PermissionMap.Builder map = new PermissionMap.Builder();
		for (int i = 0; i < permissions.size(); i++) {
			map.addPermission(permissions.get(i), 1);
		}
		return new AuthenticationNode(id, sourceIdentifier, new CredentialSet(Collections.singletonMap(Credentials.KEY, key)), map.build(), null, true);
	}

	public void start() throws InterruptedException {
		group = new NioEventLoopGroup();
		listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						Peer peer = new Peer(DOFServer.this, ch);
						ch.pipeline().addLast(new TCPFramingDecoder(), new TCPPDUDecoder(peer.state), peer, new TCPPDUEncoder(peer.state));
					}
				})
				.bind("127.0.0.1", requestedPort).sync().channel();
	}

	public int getPort() {
		return ((InetSocketAddress) listener.localAddress()).getPort();
	}

	public Set<AuthenticationID> getIdentities() {
		return Collections.unmodifiableSet(nodes.keySet());
	}

	@Override
	public void close() {
		if (group != null) {
			group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
		}
	}

	AuthenticationNode node(AuthenticationID id) {
		return nodes.get(id);
	}

	synchronized void opened(Peer peer) {
		peers.add(peer);
		for (Offer interest : interests) {
			peer.send(interest.pdu);
		}
	}

	synchronized void closed(Peer peer) {
		peers.remove(peer);
		interests.removeIf(o -> o.peer == peer);
		provides.removeIf(o -> o.peer == peer);
		requests.values().removeIf(r -> r.requestor == peer || r.provider == peer);
	}

	synchronized void route(Peer from, Packet packet, DOFProtocolStackPDU pdu) {
		OperationID opid = packet.getOpid();
		if (!packet.isCommand()) {
			Request request = requests.get(opid);
			if (request != null) {
				request.provider = from;
				request.requestor.send(pdu);
				if (!request.isLasting()) {
					requests.remove(opid);
				}
			}
			return;
		}
		Command command = (Command) packet;
		if (opid != null && command.getDuration() == 0) {
			cancel(from, opid, pdu);
			return;
		} else if (!(command.getApplication() instanceof OAPCommandApplication)) {
			return;
		}
		OAPCommandApplication app = (OAPCommandApplication) command.getApplication();
		if (app instanceof OAPInterestCommand) {
			offer(interests, from, opid, app.getBinding(), pdu);
			for (Peer peer : peers) {
				if (peer != from) {
					peer.send(pdu);
				}
			}
			for (Offer provide : provides) {
				if (provide.binding.matchesAtLeast(app.getBinding())) {
					from.send(provide.pdu);
				}
			}
		} else if (app instanceof OAPProvideCommand) {
			offer(provides, from, opid, app.getBinding(), pdu);
			for (Offer interest : interests) {
				if (interest.peer != from && app.getBinding().matchesAtLeast(interest.binding)) {
					interest.peer.send(pdu);
				}
			}
		} else if (app instanceof OAPChangeCommand || app instanceof OAPSignalCommand) {
			for (Request request : requests.values()) {
				if (request.provider == from && request.isFedBy(app)) {
					request.requestor.send(pdu);
				}
			}
		} else {
			// Get, Set, Invoke, Subscribe, Register: to the provider, or with none known to every other client (a client
			// answers for what it provides, whether it has sent a Provide or not); unanswered, the requestor times out.
			Peer provider = null;
			for (Offer provide : provides) {
				if (provider == null && provide.binding.matchesAtLeast(app.getBinding())) {
					provider = provide.peer;
				}
			}
			requests.put(opid, new Request(from, provider, app));
			for (Peer peer : peers) {
				if (peer == provider || (provider == null && peer != from)) {
					peer.send(pdu);
				}
			}
		}
	}

	private void cancel(Peer from, OperationID opid, DOFProtocolStackPDU pdu) {
		Request request = requests.remove(opid);
		if (request != null && request.provider != null) {
			request.provider.send(pdu);
		} else if (interests.removeIf(o -> o.opid.equals(opid)) | provides.removeIf(o -> o.opid.equals(opid))) {
			for (Peer peer : peers) {
				if (peer != from) {
					peer.send(pdu);
				}
			}
		}
	}

	private static void offer(List<Offer> offers, Peer peer, OperationID opid, Binding binding, DOFProtocolStackPDU pdu) {
		offers.removeIf(o -> o.opid.equals(opid));
		offers.add(new Offer(peer, opid, binding, pdu));
	}

	private static class Offer {
		final Peer peer;
		final OperationID opid;
		final Binding binding;
		final DOFProtocolStackPDU pdu;

		Offer(Peer peer, OperationID opid, Binding binding, DOFProtocolStackPDU pdu) {
			this.peer = peer;
			this.opid = opid;
			this.binding = binding;
			this.pdu = pdu;
		}
	}

	private static class Request {
		final Peer requestor;
		Peer provider;
		final OAPCommandApplication app;

		Request(Peer requestor, Peer provider, OAPCommandApplication app) {
			this.requestor = requestor;
			this.provider = provider;
			this.app = app;
		}

		boolean isLasting() {
			return app instanceof OAPSubscribeCommand || app instanceof OAPRegisterCommand;
		}

		// A Change feeds a subscription, a Signal a registration, of the same binding and item.
		boolean isFedBy(OAPCommandApplication update) {
			boolean kind = update instanceof OAPChangeCommand ? app instanceof OAPSubscribeCommand : app instanceof OAPRegisterCommand;
			return kind && update.getBinding().matchesAtLeast(app.getBinding()) && Objects.equals(update.getItemID(), app.getItemID());
		}
	}

	/** Reads a keys file: one {@code <identity> <64 hex digits>} line each; lines starting with # are skipped. */
	public static Map<AuthenticationID, byte[]> readKeys(String file) throws IOException {
		Map<AuthenticationID, byte[]> keys = new LinkedHashMap<>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && !fields[0].startsWith("#")) {
				keys.put(AuthenticationID.create(fields[0]), BinaryUtil.hexStringToBytes(fields[1]));
			}
		}
		return keys;
	}

	/** Usage: {@code <port> <domain> <keys-file>}, the keys file holding one {@code <identity> <64 hex digits>} line each. */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: DOFServer <port> <domain> <keys-file>");
			System.exit(2);
		}
		Map<AuthenticationID, byte[]> keys = readKeys(args[2]);
		DOFServer server = new DOFServer(Integer.parseInt(args[0]), DomainID.create(args[1]), keys);
		server.start();
		System.out.println("DOF stand-in server listening on 127.0.0.1:" + server.getPort() + " for " + keys.keySet());
		server.listener.closeFuture().sync();
	}
}
