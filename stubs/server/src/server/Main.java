/*
 * Builds one Processor, lets each feature class register its commands on it, mounts it at
 * /processor beside the direct HTTP handlers, and starts the server on a cached thread pool; the
 * base URL is read from the bound socket, so a port of 0 gives the port actually chosen.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server: a small HTTP server on this machine (the JDK's
 * com.sun.net.httpserver) that does the server's work for the commands the app posts to its
 * processor URL, and answers at its own paths the AWS calls the AWS SDK makes once its endpoint
 * points here. It serves one app config, given as a JSON file, and keeps its data in memory and in
 * a data folder.
 *
 * <pre>java -cp classes:gson.jar server.Main [port] app-config.json dataDir</pre>
 *
 * The port defaults to 8080, the port of the app's processorUrl string resource.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 3) {
            System.err.println("usage: server.Main [port] app-config.json dataDir");
            System.exit(2);
        }
        int port = args.length == 3 ? Integer.parseInt(args[0]) : 8080;
        Path config = Paths.get(args[args.length - 2]);
        Path dataDir = Paths.get(args[args.length - 1]);
        start(port, config, dataDir);
        System.out.println("server: listening on http://127.0.0.1:" + port + "/processor, config " + config + ", data " + dataDir);
    }

    /**
     * Starts the server on the loopback address and returns it, so a caller in the same process
     * can stop it.
     */
    public static HttpServer start(int port, Path configFile, Path dataDir) throws IOException {
        Store store = new Store(dataDir);
        String config = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);

        Processor processor = new Processor();
        new AppCommands(config, store).register(processor);
        Amazon amazon = new Amazon(store);
        amazon.register(processor);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        new DataSources(config, store).register(processor);
        new Notifications(store).register(processor);
        new Community(store).register(processor);
        new Usage(store).register(processor);
        Submissions submissions = new Submissions(config, store, dataDir, baseUrl);
        submissions.register(processor);
        Users users = new Users(config, store, baseUrl);
        users.register(processor);
        Payments payments = new Payments(store);
        payments.register(processor);
        new QRCodes(store, baseUrl).register(processor);
        new SharedRows(config, store, dataDir, baseUrl).register(processor);
        new PdfForms(config, store, dataDir, baseUrl).register(processor);
        Places places = new Places(store, dataDir, configFile);
        places.register(processor);
        server.createContext("/processor", processor);
        server.createContext("/sts", amazon::handleSts);
        server.createContext("/reports", submissions::handleDownload);
        server.createContext("/oauth", users::handleProvider);
        server.createContext("/stripe", payments::handleStripe);
        server.createContext("/s3", new S3(store, dataDir)::handle);
        server.createContext("/dynamodb", new DynamoDB(config, store)::handle);
        server.createContext("/web", new WebService(store)::handle);
        server.createContext("/feeds/", new Feeds(dataDir)::handle);
        server.createContext("/fonts/", new Fonts(dataDir, configFile)::handle);
        server.createContext("/places/", places::handlePlaces);
        server.createContext("/websearch", places::handleWebSearch);
        server.createContext("/chart", new Charts()::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
