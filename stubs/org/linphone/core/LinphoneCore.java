/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * The SIP stack itself is not rebuilt: no SIP message leaves the process. The core keeps the
 * settings it is given, and the cores of one process reach each other through an in-process
 * registrar: a core whose account registers is filed under its address of record (user@host),
 * and a call to that address rings there. Everything the listener hears is delivered from
 * iterate(), on the thread that drives the core.
 */
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LinphoneCore {

	/**
	 * Signalling ports per transport; 0 turns a transport off.
	 */
	public static final class Transports {
		public int udp;
		public int tcp;
		public int tls;

		public Transports() {
		}
	}

	public enum FirewallPolicy {
		NoFirewall,
		UseStun,
		UseIce
	}

	public enum RegistrationState {
		RegistrationNone,
		RegistrationProgress,
		RegistrationOk,
		RegistrationCleared,
		RegistrationFailed
	}

	/**
	 * The stand-in reports only that a core is on, from its first iterate().
	 */
	public enum GlobalState {
		GlobalOn
	}

	/**
	 * Address of record to the core registered under it; a later registration of the same address
	 * takes it over.
	 */
	private static final Map<String, LinphoneCore> REGISTRAR = new ConcurrentHashMap<String, LinphoneCore>();

	/**
	 * Caller identity of a core that has no account.
	 */
	private static final LinphoneAddress ANONYMOUS = new LinphoneAddress("anonymous", "anonymous.invalid", -1, null);

	private static final String DTMF_DIGITS = "0123456789*#ABCD";

	private enum Kind {
		INVITE,
		RINGING,
		ACCEPTED,
		REJECTED,
		BYE,
		DTMF
	}

	/**
	 * What one core hands to another. source is the sender's call; target is the receiver's call
	 * when the sender knows it.
	 */
	private static final class Message {
		final Kind kind;
		final LinphoneCore from;
		final LinphoneCall source;
		final LinphoneCall target;
		LinphoneAddress caller;
		boolean video;
		Set<String> audioMimes;
		Set<String> videoMimes;
		String text;

		Message(Kind kind, LinphoneCore from, LinphoneCall source, LinphoneCall target) {
			this.kind = kind;
			this.from = from;
			this.source = source;
			this.target = target;
		}
	}

	/**
	 * A state change waiting for the next iterate(): a call's when call is set, else an account's.
	 */
	private static final class Notice {
		final LinphoneCall call;
		final LinphoneCall.State callState;
		final LinphoneProxyConfig config;
		final RegistrationState registrationState;
		final String message;

		Notice(LinphoneCall call, LinphoneCall.State callState, LinphoneProxyConfig config,
				RegistrationState registrationState, String message) {
			this.call = call;
			this.callState = callState;
			this.config = config;
			this.registrationState = registrationState;
			this.message = message;
		}
	}

	private final LinphoneCoreFactory factory;
	private final LinphoneCoreListener listener;
	private final String userConfig;
	private final String factoryConfig;
	private final Object userdata;

	/**
	 * Filled by other cores' threads, emptied by this core's iterate().
	 */
	private final Queue<Message> inbox = new ConcurrentLinkedQueue<Message>();
	private final Queue<Notice> notices = new ArrayDeque<Notice>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();

	private final PayloadType[] audioCodecs = {
			new PayloadType("opus", 48000),
			new PayloadType("SILK", 16000),
			new PayloadType("speex", 16000),
			new PayloadType("speex", 8000),
			new PayloadType("PCMU", 8000),
			new PayloadType("PCMA", 8000),
			new PayloadType("G722", 8000),
			new PayloadType("GSM", 8000),
			new PayloadType("iLBC", 8000),
			new PayloadType("AMR", 8000),
			new PayloadType("mpeg4-generic", 16000)
	};
	private final PayloadType[] videoCodecs = {
			new PayloadType("VP8", 90000),
			new PayloadType("H264", 90000),
			new PayloadType("MP4V-ES", 90000)
	};

	private LinphoneProxyConfig defaultProxyConfig;
	private boolean started;
	private volatile boolean destroyed;

	private final Transports transports = new Transports();
	private boolean networkReachable = true;
	private int maxCalls = 5;
	private boolean videoCapture;
	private boolean videoDisplay;
	private Object context;
	private int deviceRotation;
	private String userAgentName;
	private String userAgentVersion;
	private String ring;
	private String playFile;
	private int cpuCount = 1;
	private String preferredVideoSize;
	private int videoDevice;
	private boolean adaptiveRateControl;
	private String rootCA;
	private FirewallPolicy firewallPolicy = FirewallPolicy.NoFirewall;
	private String stunServer;
	private boolean micMuted;
	private Object videoWindow;
	private Object previewWindow;

	LinphoneCore(LinphoneCoreFactory factory, LinphoneCoreListener listener, String userConfig, String factoryConfig,
			Object userdata, Object context) {
		this.factory = factory;
		this.listener = listener;
		this.userConfig = userConfig;
		this.factoryConfig = factoryConfig;
		this.userdata = userdata;
		this.context = context;
		transports.udp = 5060;
		transports.tcp = 5060;
		transports.tls = 5061;
	}

	//
	// Driving
	//

	/**
	 * One step: reports the core on the first time, moves each registering account one state on,
	 * handles what other cores sent, then delivers the waiting state changes in order.
	 */
	public void iterate() {
		if (destroyed) {
			return;
		}
		if (!started) {
			started = true;
			listener.globalState(this, GlobalState.GlobalOn, "Ready");
		}
		updateRegistrations();
		Message message;
		while ((message = inbox.poll()) != null) {
			handle(message);
		}
		Notice notice;
		while (!destroyed && (notice = notices.poll()) != null) {
			if (notice.call != null) {
				listener.callState(this, notice.call, notice.callState, notice.message);
			} else {
				listener.registrationState(this, notice.config, notice.registrationState, notice.message);
			}
		}
	}

	/**
	 * Ends every call (the other ends hear of it), withdraws the registrations and makes the core
	 * unusable. Nothing more is delivered to the listener.
	 */
	public void destroy() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		for (LinphoneCall call : calls) {
			notifyHangUp(call);
		}
		calls.clear();
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			unregister(cfg);
		}
		proxyConfigs.clear();
		defaultProxyConfig = null;
		notices.clear();
		inbox.clear();
		factory.log("Core destroyed");
	}

	private void checkAlive() throws LinphoneCoreException {
		if (destroyed) {
			throw new LinphoneCoreException("The core is destroyed");
		}
	}

	//
	// Settings
	//

	public void setDeviceRotation(int rotation) {
		deviceRotation = rotation;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public void setUserAgent(String name, String version) {
		userAgentName = name;
		userAgentVersion = version;
	}

	public void setRing(String path) {
		ring = path;
	}

	public void setPlayFile(String path) {
		playFile = path;
	}

	public void setCpuCount(int count) {
		cpuCount = count;
	}

	public void setSignalingTransportPorts(Transports ports) {
		transports.udp = ports.udp;
		transports.tcp = ports.tcp;
		transports.tls = ports.tls;
	}

	public void setPreferredVideoSizeByName(String name) {
		preferredVideoSize = name;
	}

	public void setVideoDevice(int id) {
		videoDevice = id;
		factory.log("Video device " + id);
	}

	/**
	 * While unreachable no account registers and no call can be placed.
	 */
	public void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
	}

	/**
	 * Calls beyond this number are refused: outgoing ones at once, incoming ones as busy.
	 */
	public void setMaxCalls(int max) {
		maxCalls = max;
	}

	public void enableAdaptiveRateControl(boolean enable) {
		adaptiveRateControl = enable;
	}

	/**
	 * A call carries video only when both ends have video on and share an enabled video codec.
	 */
	public void enableVideo(boolean capture, boolean display) {
		videoCapture = capture;
		videoDisplay = display;
	}

	public void setRootCA(String path) {
		rootCA = path;
	}

	public void setFirewallPolicy(FirewallPolicy policy) {
		firewallPolicy = policy;
	}

	public void setStunServer(String server) {
		stunServer = server;
	}

	public PayloadType[] getAudioCodecs() {
		return audioCodecs.clone();
	}

	public PayloadType[] getVideoCodecs() {
		return videoCodecs.clone();
	}

	/**
	 * Only enabled codecs are offered and accepted; a call whose ends share no audio codec is
	 * refused.
	 */
	public void enablePayloadType(PayloadType type, boolean enable) throws LinphoneCoreException {
		if (!contains(audioCodecs, type) && !contains(videoCodecs, type)) {
			throw new LinphoneCoreException("Unknown payload type " + type);
		}
		type.enabled = enable;
	}

	private static boolean contains(PayloadType[] types, PayloadType type) {
		for (PayloadType candidate : types) {
			if (candidate == type) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> enabledMimes(PayloadType[] types) {
		Set<String> mimes = new HashSet<String>();
		for (PayloadType type : types) {
			if (type.enabled) {
				mimes.add(type.getMime().toLowerCase(Locale.US));
			}
		}
		return mimes;
	}

	private static boolean sharesCodec(PayloadType[] types, Set<String> offered) {
		for (String mime : enabledMimes(types)) {
			if (offered.contains(mime)) {
				return true;
			}
		}
		return false;
	}

	private boolean isVideoOn() {
		return videoCapture || videoDisplay;
	}

	public void muteMic(boolean mute) {
		micMuted = mute;
		factory.log("Microphone " + (mute ? "muted" : "on"));
	}

	public void setVideoWindow(Object window) {
		videoWindow = window;
	}

	public void setPreviewWindow(Object window) {
		previewWindow = window;
	}

	//
	// Accounts
	//

	public void clearAuthInfos() {
		authInfos.clear();
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	/**
	 * The texts are checked when the config is added, not here.
	 */
	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
			throws LinphoneCoreException {
		checkAlive();
		if (identity == null || proxy == null) {
			throw new LinphoneCoreException("A proxy config needs an identity and a proxy");
		}
		return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
	}

	/**
	 * Refuses an identity without user or host, a proxy without host, and a route that does not
	 * read as an address. An added config that registers does so over the next iterate() calls.
	 */
	public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		checkAlive();
		if (cfg == null || cfg.identityAddress == null || cfg.identityAddress.getUserName() == null) {
			throw new LinphoneCoreException("Invalid identity: " + (cfg == null ? null : cfg.identity));
		}
		if (cfg.proxyAddress == null) {
			throw new LinphoneCoreException("Invalid proxy: " + cfg.proxy);
		}
		if (cfg.route != null && !cfg.route.isEmpty() && LinphoneAddress.parse(cfg.route) == null) {
			throw new LinphoneCoreException("Invalid route: " + cfg.route);
		}
		if (!proxyConfigs.contains(cfg)) {
			proxyConfigs.add(cfg);
		}
	}

	/**
	 * Only a config added before can be the default; anything else leaves no default.
	 */
	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = proxyConfigs.contains(cfg) ? cfg : null;
	}

	/**
	 * Registered accounts are withdrawn and reported cleared.
	 */
	public void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			if (cfg.state == RegistrationState.RegistrationOk) {
				unregister(cfg);
				setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
			}
		}
		proxyConfigs.clear();
		defaultProxyConfig = null;
	}

	private void updateRegistrations() {
		if (!networkReachable) {
			return;
		}
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			if (!cfg.registerEnabled) {
				continue;
			}
			if (cfg.state == RegistrationState.RegistrationNone) {
				setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
			} else if (cfg.state == RegistrationState.RegistrationProgress) {
				String failure = checkAccount(cfg);
				if (failure == null) {
					REGISTRAR.put(cfg.identityAddress.getAddressOfRecord(), this);
					setRegistrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
				} else {
					setRegistrationState(cfg, RegistrationState.RegistrationFailed, failure);
				}
			}
		}
	}

	/**
	 * Null when the account can register: credentials exist for its user and the proxy's transport
	 * has a signalling port. Otherwise the reason it cannot.
	 */
	private String checkAccount(LinphoneProxyConfig cfg) {
		String user = cfg.identityAddress.getUserName();
		boolean hasCredentials = false;
		for (LinphoneAuthInfo info : authInfos) {
			if (user.equals(info.username)) {
				hasCredentials = true;
			}
		}
		if (!hasCredentials) {
			return "Unauthorized";
		}
		int port;
		switch (cfg.proxyAddress.getTransport()) {
			case LinphoneTransportTcp:
				port = transports.tcp;
				break;
			case LinphoneTransportTls:
				port = transports.tls;
				break;
			default:
				port = transports.udp;
				break;
		}
		return port == 0 ? "Transport disabled" : null;
	}

	private void unregister(LinphoneProxyConfig cfg) {
		if (cfg.identityAddress != null) {
			REGISTRAR.remove(cfg.identityAddress.getAddressOfRecord(), this);
		}
	}

	private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.state = state;
		notices.add(new Notice(null, null, cfg, state, message));
		factory.log("Registration of " + cfg + ": " + message);
	}

	//
	// Calls
	//

	/**
	 * A bare user name is completed with the host of the default account's identity.
	 */
	public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		String text = url == null ? "" : url.trim();
		if (text.isEmpty()) {
			throw new LinphoneCoreException("Empty address");
		}
		String lower = text.toLowerCase(Locale.US);
		LinphoneAddress address;
		if (text.indexOf('@') < 0 && text.indexOf('<') < 0 && !lower.startsWith("sip:") && !lower.startsWith("sips:")) {
			if (defaultProxyConfig == null) {
				throw new LinphoneCoreException("No account domain to complete " + text);
			}
			address = LinphoneAddress.fromHostPort(text, defaultProxyConfig.identityAddress.getHost(), null);
		} else {
			address = LinphoneAddress.parse(text);
		}
		if (address == null) {
			throw new LinphoneCoreException("Cannot read address " + text);
		}
		return address;
	}

	/**
	 * Video is asked for by the params, and then only when this core has video on.
	 */
	public LinphoneCallParams createCallParams(LinphoneCall call) {
		return new LinphoneCallParams(call == null ? isVideoOn() : call.getCurrentParamsCopy().getVideoEnabled());
	}

	/**
	 * The first call the core holds, or null.
	 */
	public LinphoneCall getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(0);
	}

	/**
	 * Re-offers a running call with the core's current settings, such as the video device; no
	 * media flows here, so nothing else changes.
	 */
	public int updateCall(LinphoneCall call, LinphoneCallParams params) {
		factory.log("Call updated, video device " + videoDevice);
		return 0;
	}

	/**
	 * Rings the core registered under the address; with none, the call fails as not found.
	 */
	public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params)
			throws LinphoneCoreException {
		checkAlive();
		if (to == null) {
			throw new LinphoneCoreException("No address to call");
		}
		if (!networkReachable) {
			throw new LinphoneCoreException("Network is unreachable");
		}
		if (calls.size() >= maxCalls) {
			throw new LinphoneCoreException("Too many calls");
		}
		Set<String> videoMimes = enabledMimes(videoCodecs);
		boolean video = params != null && params.getVideoEnabled() && isVideoOn() && !videoMimes.isEmpty();
		LinphoneCall call = new LinphoneCall(true, to, video);
		calls.add(call);
		setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");

		LinphoneCore callee = REGISTRAR.get(to.getAddressOfRecord());
		if (callee == null || callee.destroyed) {
			endCall(call, LinphoneCall.State.Error, "Not Found");
		} else {
			call.peerCore = callee;
			Message invite = new Message(Kind.INVITE, this, call, null);
			invite.caller = defaultProxyConfig != null ? defaultProxyConfig.identityAddress : ANONYMOUS;
			invite.video = video;
			invite.audioMimes = enabledMimes(audioCodecs);
			invite.videoMimes = videoMimes;
			callee.inbox.add(invite);
		}
		return call;
	}

	/**
	 * Answers an incoming call; it carries video if the caller offered it and the params ask for
	 * it.
	 */
	public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		checkAlive();
		if (call == null || !calls.contains(call) || call.state != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		boolean video = call.videoOffered && params != null && params.getVideoEnabled();
		call.currentParams.setVideoEnabled(video);
		setCallState(call, LinphoneCall.State.Connected, "Connected");
		setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
		Message accepted = new Message(Kind.ACCEPTED, this, call, call.peer);
		accepted.video = video;
		call.peerCore.inbox.add(accepted);
	}

	/**
	 * Ends the call; an incoming call not yet answered is declined.
	 */
	public void terminateCall(LinphoneCall call) {
		if (call == null || !calls.contains(call)) {
			return;
		}
		boolean declined = !call.outgoing && call.state == LinphoneCall.State.IncomingReceived;
		notifyHangUp(call);
		endCall(call, LinphoneCall.State.CallEnd, declined ? "Call declined" : "Call terminated");
	}

	/**
	 * Sends a digit to the other end of a running call. Other characters, or no running call, send
	 * nothing.
	 */
	public void sendDtmf(char digit) {
		LinphoneCall call = getCurrentCall();
		if (call == null || call.state != LinphoneCall.State.StreamsRunning || DTMF_DIGITS.indexOf(digit) < 0) {
			factory.log("DTMF " + digit + " not sent");
			return;
		}
		Message dtmf = new Message(Kind.DTMF, this, call, call.peer);
		dtmf.text = String.valueOf(digit);
		call.peerCore.inbox.add(dtmf);
	}

	private void notifyHangUp(LinphoneCall call) {
		if (call.peerCore == null) {
			return;
		}
		Message message;
		if (!call.outgoing && call.state == LinphoneCall.State.IncomingReceived) {
			message = new Message(Kind.REJECTED, this, call, call.peer);
			message.text = "Declined";
		} else {
			message = new Message(Kind.BYE, this, call, call.peer);
		}
		call.peerCore.inbox.add(message);
	}

	private void handle(Message message) {
		if (message.kind == Kind.INVITE) {
			receiveInvite(message);
			return;
		}
		LinphoneCall call = findCall(message);
		if (call == null) {
			factory.log("Ignoring " + message.kind + " for a call that is gone");
		} else if (message.kind == Kind.RINGING) {
			call.peer = message.source;
			setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		} else if (message.kind == Kind.ACCEPTED) {
			call.peer = message.source;
			call.currentParams.setVideoEnabled(message.video);
			setCallState(call, LinphoneCall.State.Connected, "Connected");
			setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
		} else if (message.kind == Kind.REJECTED) {
			endCall(call, LinphoneCall.State.Error, message.text);
		} else if (message.kind == Kind.BYE) {
			endCall(call, LinphoneCall.State.CallEnd,
					call.state == LinphoneCall.State.IncomingReceived ? "Call missed" : "Call ended by the other end");
		} else if (message.kind == Kind.DTMF) {
			factory.log("DTMF received: " + message.text);
		}
	}

	private void receiveInvite(Message invite) {
		String refusal = null;
		if (calls.size() >= maxCalls) {
			refusal = "Busy Here";
		} else if (!sharesCodec(audioCodecs, invite.audioMimes)) {
			refusal = "Not Acceptable Here";
		}
		if (refusal != null) {
			Message rejected = new Message(Kind.REJECTED, this, null, invite.source);
			rejected.text = refusal;
			invite.from.inbox.add(rejected);
			return;
		}
		boolean video = invite.video && isVideoOn() && sharesCodec(videoCodecs, invite.videoMimes);
		LinphoneCall call = new LinphoneCall(false, invite.caller, video);
		call.peerCore = invite.from;
		call.peer = invite.source;
		calls.add(call);
		setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		invite.from.inbox.add(new Message(Kind.RINGING, this, call, invite.source));
	}

	private LinphoneCall findCall(Message message) {
		if (message.target != null) {
			return calls.contains(message.target) ? message.target : null;
		}
		for (LinphoneCall call : calls) {
			if (call.peer == message.source) {
				return call;
			}
		}
		return null;
	}

	private void endCall(LinphoneCall call, LinphoneCall.State state, String message) {
		calls.remove(call);
		setCallState(call, state, message);
		setCallState(call, LinphoneCall.State.CallReleased, "Call released");
	}

	private void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		notices.add(new Notice(call, state, null, null, message));
		factory.log("Call with " + call.getRemoteAddress() + ": " + state + " (" + message + ")");
	}
}
