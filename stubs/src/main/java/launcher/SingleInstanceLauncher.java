/*
 * Stand-in for the native launcher that keeps one MileNix running. The first start runs the main
 * class's main and listens on a loopback port, kept in the file launcher.port of the user's config
 * folder (-Dmilenix.config.dir, else ~/.milenix); a later start sends its arguments there and
 * exits, and the running one hands them to the main class's secondaryMain. The main class is named
 * by the first argument --main=CLASS or the setting -Dlauncher.main=CLASS and called by reflection.
 */
package launcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

public final class SingleInstanceLauncher {

    private SingleInstanceLauncher() {
    }

    public static void main(String[] args) throws Exception {
        String mainClass = System.getProperty("launcher.main");
        if (args.length > 0 && args[0].startsWith("--main=")) {
            mainClass = args[0].substring("--main=".length());
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        if (mainClass == null) {
            throw new IllegalArgumentException("Name the main class: --main=CLASS or -Dlauncher.main=CLASS");
        }
        String dir = System.getProperty("milenix.config.dir");
        File portFile = new File(dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".milenix"), "launcher.port");
        if (handOn(portFile, args)) {
            return;
        }
        Class<?> main = Class.forName(mainClass);
        Method secondaryMain = main.getMethod("secondaryMain", String[].class);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        portFile.getParentFile().mkdirs();
        Files.writeString(portFile.toPath(), String.valueOf(server.getLocalPort()));
        Thread listener = new Thread(() -> listen(server, secondaryMain), "Single instance listener");
        listener.setDaemon(true);
        listener.start();
        main.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /**
     * Sends the arguments to the running instance, files as absolute paths, since its working
     * folder may be another; no arguments go as one empty one. False when none is listening.
     */
    private static boolean handOn(File portFile, String[] args) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile.toPath()).trim()));
                DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            String[] sent = args.length > 0 ? args : new String[] { "" };
            out.writeInt(sent.length);
            for (String arg : sent) {
                File f = new File(arg);
                out.writeUTF(f.exists() ? f.getAbsolutePath() : arg);
            }
            return true;
        } catch (IOException | NumberFormatException ex) {
            return false;
        }
    }

    private static void listen(ServerSocket server, Method secondaryMain) {
        while (true) {
            try (Socket socket = server.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                String[] args = new String[in.readInt()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = in.readUTF();
                }
                secondaryMain.invoke(null, (Object) args);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
