// Stand-in for the chat (XMPP) server: an embedded Apache Vysper 0.7 on port 3222 with preset rosters.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterGroup;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.RosterStanzaUtils;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceState;

/**
 * Every member's roster holds every agent (fortune teller) in group "Fortune", every agent's
 * roster holds every member in group "Member", both ways subscribed. The keystore (JKS, password
 * "changeit") is made by keytool when absent; clients trust it as their trust store.
 */
public class XmppServer {

	private static final String STORE_PASSWORD = "changeit";

	private final String domain;
	private final File keystore;
	private final XMPPServer server;
	private final AccountManagement accounts;
	private final RosterManager rosters;
	// user -> display name
	private final Map<String, String> members = new LinkedHashMap<String, String>();
	private final Map<String, String> agents = new LinkedHashMap<String, String>();
	private volatile boolean started;

	public XmppServer(String domain, File keystore) {
		this.domain = domain;
		this.keystore = keystore;
		MemoryStorageProviderRegistry providers = new MemoryStorageProviderRegistry();
		providers.add(new MemoryOfflineStorageProvider());
		accounts = (AccountManagement) providers.retrieve(AccountManagement.class);
		rosters = (RosterManager) providers.retrieve(RosterManager.class);
		server = new XMPPServer(domain);
		server.setStorageProviderRegistry(providers);
		server.setSASLMechanisms(Collections.<SASLMechanism> singletonList(new Plain()));
		server.addEndpoint(new Endpoint());
	}

	/**
	 * Creates user@domain and links it with every account of the other kind. Once the server runs,
	 * the new item is pushed to the other accounts' online resources.
	 */
	public synchronized void addAccount(String user, String password, String name, boolean agent)
			throws Exception {
		Entity jid = jid(user);
		accounts.addUser(jid, password);
		Map<String, String> others = agent ? members : agents;
		for (Map.Entry<String, String> other : others.entrySet()) {
			Entity otherJid = jid(other.getKey());
			rosters.addContact(jid, item(otherJid, other.getValue(), agent ? "Member" : "Fortune"));
			RosterItem back = item(jid, name, agent ? "Fortune" : "Member");
			rosters.addContact(otherJid, back);
			if (started)
				push(otherJid, back);
		}
		(agent ? agents : members).put(user, name);
	}

	public synchronized void start() throws Exception {
		if (!keystore.exists())
			makeKeystore();
		server.setTLSCertificateInfo(keystore, STORE_PASSWORD);
		server.start();
		fullJidProbeAnswers();
		started = true;
	}

	/**
	 * Vysper answers a presence probe with the contact's latest presence sent from the bare JID.
	 * Smack keeps such a presence as available after the contact's resource goes offline, so the
	 * answer is sent from the contact's available resource instead.
	 */
	private void fullJidProbeAnswers() throws Exception {
		final DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) server
				.getServerRuntimeContext();
		final StanzaRelay relay = context.getStanzaRelay();
		Field field = DefaultServerRuntimeContext.class.getDeclaredField("stanzaRelay");
		field.setAccessible(true);
		field.set(context, new StanzaRelay() {
			public void relay(Entity to, Stanza stanza, DeliveryFailureStrategy failure)
					throws DeliveryException {
				Entity from = stanza.getFrom();
				if (PresenceStanza.isOfType(stanza) && stanza.getAttributeValue("type") == null
						&& from != null && from.getResource() == null) {
					List<String> resources = context.getResourceRegistry().getAvailableResources(from);
					if (!resources.isEmpty())
						stanza = StanzaBuilder.createForward(stanza,
								new EntityImpl(from, resources.get(0)), to).build();
				}
				relay.relay(to, stanza, failure);
			}
		});
	}

	private Entity jid(String user) throws Exception {
		return EntityImpl.parse(user + "@" + domain);
	}

	private static RosterItem item(Entity jid, String name, String group) {
		return new RosterItem(jid, name, SubscriptionType.BOTH, AskSubscriptionType.NOT_SET,
				Collections.singletonList(new RosterGroup(group)));
	}

	/** Roster push (RFC 6121 2.1.6) to each resource of owner that has asked for its roster. */
	private void push(Entity owner, RosterItem item) {
		ResourceRegistry registry = server.getServerRuntimeContext().getResourceRegistry();
		// getInterestedResources fails for an account with no resource bound, so filter here.
		for (String resource : registry.getBoundResources(owner, false)) {
			SessionContext session = registry.getSessionContext(resource);
			if (session == null || !ResourceState.isInterested(registry.getResourceState(resource)))
				continue;
			session.getResponseWriter().write(RosterStanzaUtils.createRosterItemPushIQ(
					new EntityImpl(owner, resource), session.nextSequenceValue(), item));
		}
	}

	private void makeKeystore() throws IOException, InterruptedException {
		File parent = keystore.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		String san = domain.matches("[0-9.]+|.*:.*") ? "ip:" + domain : "dns:" + domain;
		Process keytool = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "JKS",
				"-keystore", keystore.getPath(), "-storepass", STORE_PASSWORD, "-keypass",
				STORE_PASSWORD, "-dname", "CN=" + domain, "-validity", "3650", "-ext", "SAN=" + san)
				.redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed: " + output);
	}

	/**
	 * Vysper's TCPEndpoint on port 3222 plus one filter. Vysper marks the first write after each
	 * stream (re)start as the stream header (XML prolog, element left open) by a flag it sets only
	 * after handing the write over, while the next stanza may already be handled on another thread;
	 * now and then a reply such as <proceed/> or <success/> goes out as a header and the client's
	 * parser fails. The filter marks by the element instead: only stream:stream is a header. It is
	 * last in the chain, so it sees each write before the encoder.
	 */
	private static class Endpoint implements org.apache.vysper.xmpp.server.Endpoint {
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		public void start() throws IOException {
			DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
			filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			filters.addLast("loggingFilter", new StanzaLoggingFilter());
			filters.addLast("wholeStanzas", new IoFilterAdapter() {
				@Override
				public void filterWrite(NextFilter next, IoSession session, WriteRequest request)
						throws Exception {
					if (request.getMessage() instanceof StanzaWriteInfo) {
						Stanza stanza = ((StanzaWriteInfo) request.getMessage()).getStanza();
						request = new DefaultWriteRequest(
								new StanzaWriteInfo(stanza, "stream".equals(stanza.getName())),
								request.getFuture(), request.getDestination());
					}
					next.filterWrite(session, request);
				}
			});
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(context);
			acceptor = new NioSocketAcceptor();
			acceptor.setFilterChainBuilder(filters);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress(3222));
		}

		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}
	}
}
