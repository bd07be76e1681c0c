/*
 * Finds devices on local networks by UDP broadcast: for each IPv4 address that has a broadcast
 * address, a worker sends a JSON discovery request to a fixed port and collects JSON replies until
 * a time window ends. Workers run on at most four threads and write into one shared concurrent map
 * keyed by serial number, host name or IP, so the first reply for a key wins. A reply is kept when
 * its type matches the expected response type or its device type or title contains a keyword, with
 * each field read from several alternative key names. scan then returns the devices sorted by
 * display name, then by IP.
 */
package melvavo.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkScanner {
	private static final int DISCOVERY_PORT=45892;
	/**
	 * Per-interface listening time in milliseconds, which also sets scan's overall wait budget.
	 */
	private static final int DISCOVERY_WINDOW_MS=1400;
	/**
	 * Each receive blocks at most this long, so the receive loop rechecks its deadline and the
	 * interrupt flag at least this often.
	 */
	private static final int SOCKET_TIMEOUT_MS=200;
	private static final int REQUEST_RETRIES=2;
	/**
	 * Datagram bytes beyond this are lost, and a reply cut short so that it no longer parses is
	 * skipped.
	 */
	private static final int MAX_PACKET_SIZE=4096;

	private static final String REQUEST_TYPE="velobox-discovery-request";
	private static final String RESPONSE_TYPE="velobox-discovery-response";
	/**
	 * Matched as substrings of the lowercased device type or title.
	 */
	private static final Set<String> KEYWORDS=Set.of("velobox","smartcube");

	/**
	 * One target per local IPv4 address with an IPv4 broadcast address; the interface names and
	 * type are copied onto every device found through it.
	 */
	static class InterfaceTarget {
		final InetAddress localAddress;
		final InetAddress broadcastAddress;
		final String ifName;
		final String ifDisplayName;
		final String ifType;

		InterfaceTarget(InetAddress localAddress, InetAddress broadcastAddress, String ifName, String ifDisplayName, String ifType) {
			this.localAddress=localAddress;
			this.broadcastAddress=broadcastAddress;
			this.ifName=ifName;
			this.ifDisplayName=ifDisplayName;
			this.ifType=ifType;
		}
	}

	public List<DeviceInfo> scan() throws Exception {
		// Interruption is checked before starting and again after the workers finish, surfacing as
		// InterruptedException.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("UDP discovery interrupted");
		}

		List<InterfaceTarget> targets=getTargets();
		if (targets.isEmpty()) {
			return List.of();
		}

		Map<String,DeviceInfo> found=new ConcurrentHashMap<>();
		ExecutorService exec=Executors.newFixedThreadPool(Math.min(4,targets.size()));
		try {
			for (InterfaceTarget target : targets) {
				exec.submit(() -> discoverOnInterface(target,found));
			}
			exec.shutdown();
			// Targets run in batches of four, each batch allowed window plus socket timeout plus
			// 200 ms. Example: 5 targets give 2 batches and a 3600 ms budget, after which
			// shutdownNow interrupts the workers, whose loops check the flag.
			long batches=(targets.size()+3L)/4L;
			if (!exec.awaitTermination(batches*(DISCOVERY_WINDOW_MS+SOCKET_TIMEOUT_MS+200L),TimeUnit.MILLISECONDS)) {
				exec.shutdownNow();
			}
		} finally {
			// Also stops the workers if awaitTermination is interrupted and throws.
			exec.shutdownNow();
		}

		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("UDP discovery interrupted");
		}

		List<DeviceInfo> devices=new ArrayList<>(found.values());
		// The sort key is title, else host name, else IP, trimmed and lowercased, with IP breaking
		// ties; a device with none of these sorts under the empty string.
		devices.sort(Comparator.comparing((DeviceInfo d)->normalize(firstNonBlank(d.getTitle(),d.getHostName(),d.getIp()))).thenComparing(d->normalize(d.getIp())));
		return devices;
	}

	private void discoverOnInterface(InterfaceTarget target, Map<String,DeviceInfo> found) {
		// Binding to the interface's own address, on an ephemeral port, sends the broadcast out
		// that interface and brings replies back to this socket.
		try (DatagramSocket socket=new DatagramSocket(new InetSocketAddress(target.localAddress,0))) {
			socket.setBroadcast(true);
			socket.setSoTimeout(SOCKET_TIMEOUT_MS);

			long overallDeadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(DISCOVERY_WINDOW_MS);
			// With a 1400 ms window and 2 requests the slice is 700 ms: send, listen about 700 ms,
			// send again, listen until the overall deadline, and the final call covers any time
			// still left.
			long sliceDuration=Math.max(250L,DISCOVERY_WINDOW_MS/REQUEST_RETRIES);
			for (int attempt=0;attempt<REQUEST_RETRIES&&!Thread.currentThread().isInterrupted();attempt++) {
				sendDiscoveryRequest(socket,target);
				long attemptDeadline=Math.min(overallDeadline,System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(sliceDuration));
				receiveResponses(socket,target,found,attemptDeadline);
			}
			receiveResponses(socket,target,found,overallDeadline);
		} catch (Exception e) {
			// A failure ends discovery on this interface only; other workers keep running.
			System.err.println("Discovery failed on "+target.ifName+": "+e.getMessage());
		}
	}

	private void sendDiscoveryRequest(DatagramSocket socket, InterfaceTarget target) throws Exception {
		// Built by concatenation; only the version is variable, and it is escaped for backslashes
		// and quotes.
		String payload="{\"type\":\""+REQUEST_TYPE+"\",\"app\":\"whereismyvelobox\",\"appVersion\":\""+escapeJson(UpdateManager.getCurrentVersion())+"\",\"responseFormat\":\"json\"}";
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet=new DatagramPacket(data,data.length,target.broadcastAddress,DISCOVERY_PORT);
		socket.send(packet);
	}

	private void receiveResponses(DatagramSocket socket, InterfaceTarget target, Map<String,DeviceInfo> found, long deadlineNanos) throws Exception {
		byte[] buffer=new byte[MAX_PACKET_SIZE];
		while (System.nanoTime()<deadlineNanos&&!Thread.currentThread().isInterrupted()) {
			// A new packet each time resets its length to the full buffer, since a receive shrinks
			// it to the size of the datagram received.
			DatagramPacket packet=new DatagramPacket(buffer,buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException ignored) {
                continue;
            }
            
            DeviceInfo info;
			try {
				info=parseResponse(packet,target);
			} catch (IllegalArgumentException | JSONException malformedResponse) {
				continue;
			}
            if (info==null) {
                continue;
			}
			
			// putIfAbsent keeps the first reply, so answers to the repeated request or the same
			// device heard on two interfaces are dropped.
			found.putIfAbsent(buildDeviceKey(info),info);
		}
	}

	DeviceInfo parseResponse(DatagramPacket packet, InterfaceTarget target) {
		String payload=new String(packet.getData(),packet.getOffset(),packet.getLength(),StandardCharsets.UTF_8).trim();
		// Anything not starting with a JSON object brace is ignored without parsing.
		if (payload.isEmpty()||payload.charAt(0)!='{') {
			return null;
		}

		Map<String,String> json=parseFlatJsonObject(payload);
		if (json.isEmpty()) {
			return null;
		}

		String responseType=firstNonBlank(json.get("type"),json.get("messageType"),json.get("kind"));
		String deviceType=firstNonBlank(json.get("deviceType"),json.get("product"),json.get("model"));
		String title=firstNonBlank(json.get("title"),json.get("name"),json.get("deviceName"));
		// A copy of our own request, if received, fails this test: its type is the request type
		// and it carries no device-type or title fields.
		boolean looksRelevant=RESPONSE_TYPE.equalsIgnoreCase(responseType)||containsKeyword(deviceType)||containsKeyword(title);
		if (!looksRelevant) {
			return null;
		}

		// An IP reported in the JSON takes precedence over the packet's source address.
		String ip=firstNonBlank(json.get("ip"),packet.getAddress().getHostAddress());
		String hostName=firstNonBlank(json.get("hostname"),json.get("hostName"));
		String serialNumber=firstNonBlank(json.get("serialNumber"),json.get("serial"));
		String firmwareVersion=firstNonBlank(json.get("firmwareVersion"),json.get("firmware"),json.get("version"));
		String resolvedDeviceType=firstNonBlank(deviceType,"Velobox");
		// A reply with no name fields is titled by its device type, which defaults to the fixed
		// string when absent.
		String resolvedTitle=firstNonBlank(title,resolvedDeviceType,hostName,ip);
		// An IllegalArgumentException thrown here makes the caller skip the whole reply.
		String webUrl=normalizeWebUrl(firstNonBlank(json.get("webUrl"),json.get("url")),ip);

		return new DeviceInfo(ip,resolvedTitle,hostName,serialNumber,webUrl,firmwareVersion,resolvedDeviceType,target.ifName,target.ifDisplayName,target.ifType);
	}

	/**
	 * Only interfaces that are up, non-loopback and non-virtual are used, and only addresses with
	 * an IPv4 broadcast address, so point-to-point links without one are skipped. Each accepted
	 * address is printed to standard output.
	 */
	private List<InterfaceTarget> getTargets() throws SocketException {
		List<InterfaceTarget> targets=new ArrayList<>();
		Enumeration<NetworkInterface> nets=NetworkInterface.getNetworkInterfaces();

		while (nets.hasMoreElements()) {
			NetworkInterface ni=nets.nextElement();
			if (!ni.isUp()||ni.isLoopback()||ni.isVirtual()) {
				continue;
			}
			String ifName=ni.getName();
			String ifDisplayName=Objects.toString(ni.getDisplayName(),ifName);
			String ifType=detectInterfaceType(ni);

			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (ia.getAddress() instanceof Inet4Address) {
					Inet4Address addr=(Inet4Address)ia.getAddress();
					if (!addr.isLoopbackAddress()&&!(addr.isLinkLocalAddress()&&ia.getBroadcast()==null)) {
						InetAddress broadcast=ia.getBroadcast();
						if (broadcast instanceof Inet4Address) {
							System.out.println(ia);

							targets.add(new InterfaceTarget(addr,broadcast,ifName,ifDisplayName,ifType));
						}
					}
				}
			}
		}
		return targets;
	}

	private String detectInterfaceType(NetworkInterface ni) {
		String name=ni.getName()!=null?ni.getName().toLowerCase(Locale.ROOT):"";
		String disp=ni.getDisplayName()!=null?ni.getDisplayName().toLowerCase(Locale.ROOT):"";
		// WLAN is tested first because a display name containing "wlan" or "wireless LAN" also
		// contains "lan". Example: "en0" is not WLAN and becomes LAN through the "en" prefix.
		if (name.contains("wl")||name.contains("wifi")||name.contains("wlan")||disp.contains("wi-fi")||disp.contains("wlan")||disp.contains("wireless")) {
			return "WLAN";
		}
		if (name.contains("eth")||name.startsWith("en")||disp.contains("ethernet")||disp.contains("lan")) {
			return "LAN";
		}
		return "OTHER";
	}

	private boolean containsKeyword(String value) {
		String lower=normalize(value);
		if (lower.isEmpty()) {
			return false;
		}
		for (String keyword : KEYWORDS) {
			if (lower.contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Priority is serial, then host name, then IP, each trimmed and lowercased. The prefix stops a
	 * serial number from colliding with an identical host name.
	 */
	private String buildDeviceKey(DeviceInfo info) {
		String serial=normalize(info.getSerialNumber());
		if (!serial.isEmpty()) {
			return "serial:"+serial;
		}
		String host=normalize(info.getHostName());
		if (!host.isEmpty()) {
			return "host:"+host;
		}
		return "ip:"+normalize(info.getIp());
	}

	private String normalizeWebUrl(String candidate, String ip) {
		return DeviceUrls.normalize(candidate,ip);
	}

	/**
	 * Only top-level strings, numbers and booleans are kept, as their string form; nested objects,
	 * arrays and JSON null are dropped, and key order follows the parsed object.
	 */
	private Map<String,String> parseFlatJsonObject(String json) {
		JSONObject object=new JSONObject(json);
		Map<String,String> values=new LinkedHashMap<>();
		for (String key:object.keySet()) {
			Object value=object.opt(key);
			if (value instanceof String||value instanceof Number||value instanceof Boolean) {
				values.put(key,value.toString());
			}
		}
		return values;
	}

	private String escapeJson(String value) {
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again.
		return value.replace("\\","\\\\").replace("\"","\\\"");
	}

	/**
	 * Returns the first argument that is non-null and not blank, trimmed, or null if none
	 * qualifies.
	 */
	private String firstNonBlank(String... values) {
		for (String value:values) {
			String trimmed=trimToNull(value);
			if (trimmed!=null) {
				return trimmed;
			}
		}
		return null;
	}

	private String trimToNull(String value) {
		if (value==null) {
			return null;
		}
		String trimmed=value.trim();
		return trimmed.isEmpty()?null:trimmed;
	}

	/**
	 * Null or blank becomes the empty string, so callers can test with isEmpty and compare without
	 * null checks.
	 */
	private String normalize(String value) {
		String trimmed=trimToNull(value);
		return trimmed==null?"":trimmed.toLowerCase(Locale.ROOT);
	}
}
