/*
 * Stand-in for the radio station (a Shoutcast-style ICY server), which can't be reached from here.
 * It streams the bytes of a file, over and over, at 16000 bytes a second, answering "ICY 200 OK"
 * with icy-name and, when the client asks for metadata, icy-metaint: after every METAINT bytes of
 * audio comes a metadata block, StreamTitle='…'; when the title changes, else an empty one.
 * The title is the next one given with each pass over the file.
 * By hand: java -cp target/classes standin.StationServer PORT FILE NAME TITLE...
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StationServer implements AutoCloseable {
    public static final int METAINT = 16000;
    private final ServerSocket server;
    private final byte[] audio;
    private final String name;
    private final String[] titles;
    private final String type;

    public StationServer(int port, String file, String name, String... titles) throws IOException {
        this.audio = Files.readAllBytes(Paths.get(file));
        this.name = name;
        this.titles = titles;
        this.type = file.endsWith(".aac") ? "audio/aacp" : "audio/mpeg";
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean withMeta = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                withMeta |= line.equalsIgnoreCase("Icy-MetaData: 1");
            OutputStream out = socket.getOutputStream();
            out.write(("ICY 200 OK\r\nicy-name:" + name + "\r\ncontent-type:" + type + "\r\n"
                    + (withMeta ? "icy-metaint:" + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long sent = 0;
            String announced = null;
            while (!server.isClosed()) {
                for (int i = 0; i < 10; i++) {
                    byte[] piece = new byte[METAINT / 10];
                    for (int j = 0; j < piece.length; j++)
                        piece[j] = audio[(int) (sent++ % audio.length)];
                    out.write(piece);
                    out.flush();
                    Thread.sleep(100);
                }
                if (withMeta) {
                    String title = titles[(int) ((sent - 1) / audio.length % titles.length)];
                    byte[] meta = title.equals(announced) ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.ISO_8859_1);
                    announced = title;
                    byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
                    block[0] = (byte) ((meta.length + 15) / 16);
                    System.arraycopy(meta, 0, block, 1, meta.length);
                    out.write(block);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        String[] titles = new String[args.length - 3];
        System.arraycopy(args, 3, titles, 0, titles.length);
        new StationServer(Integer.parseInt(args[0]), args[1], args[2], titles);
        System.out.println("station on http://127.0.0.1:" + args[0] + "/");
    }
}
