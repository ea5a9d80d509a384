// Stand-in for libhysteria.so and libdnstt.so (Android binaries that cannot run here), run by the
// launchers that src/build/native.sh writes. Neither speaks its real protocol (QUIC, DNS tunnelling):
//   hysteria client -c CONFIG: opens the SOCKS5 port of the config's socks5.listen and relays each
//     CONNECT straight to its destination;
//   dnstt -udp R:53 -pubkey K NS LISTEN: opens LISTEN and relays each connection to the upstream
//     that the setting RENLETOR_DNSTT_UPSTREAM (host:port, e.g. a local sshd) names.
import java.io.*;
import java.net.*;
import java.nio.file.*;

public class Relay {
    public static void main(String[] args) throws Exception {
        if (args.length > 1 && args[1].equals("version")) { System.out.println(args[0] + " stand-in (stubs/native/Relay.java)"); return; }
        if (args[0].equals("hysteria")) {
            String cfg = Files.readString(Path.of(args[args.length - 1]));
            String listen = cfg.replaceAll("(?s).*socks5:\\s*listen:\\s*(\\S+).*", "$1");
            serve(listen, null);
        } else {
            String upstream = System.getenv("RENLETOR_DNSTT_UPSTREAM");
            if (upstream == null) { System.out.println("RENLETOR_DNSTT_UPSTREAM is not set"); System.exit(1); }
            serve(args[args.length - 1], upstream);
        }
    }

    static InetSocketAddress address(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
    }

    static void serve(String listen, String upstream) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(address(listen));
        System.out.println("listening on " + listen);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> {
                try (client) {
                    Socket remote = upstream != null ? new Socket(address(upstream).getAddress(), address(upstream).getPort()) : socks(client);
                    if (remote == null) return;
                    try (remote) {
                        Thread back = new Thread(() -> pump(remote, client));
                        back.start();
                        pump(client, remote);
                        back.join();
                    }
                } catch (Exception e) {
                    System.out.println("relay: " + e);
                }
            }).start();
        }
    }

    /** SOCKS5 without authentication, CONNECT only; returns the connected destination or null. */
    static Socket socks(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        if (in.readUnsignedByte() != 5) return null;
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[] {5, 0});
        in.readUnsignedByte();
        int cmd = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        String host;
        if (type == 3) { byte[] b = new byte[in.readUnsignedByte()]; in.readFully(b); host = new String(b, "US-ASCII"); }
        else { byte[] b = new byte[type == 4 ? 16 : 4]; in.readFully(b); host = InetAddress.getByAddress(b).getHostAddress(); }
        int port = in.readUnsignedShort();
        Socket remote = null;
        try { if (cmd == 1) remote = new Socket(host, port); } catch (IOException e) { System.out.println("connect " + host + ":" + port + ": " + e); }
        out.write(new byte[] {5, (byte) (remote != null ? 0 : cmd == 1 ? 5 : 7), 0, 1, 0, 0, 0, 0, 0, 0});
        return remote;
    }

    static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
