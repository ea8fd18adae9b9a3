/*
 * Runs one command: set and setmap print a read back after writing, setmap splits each argument at
 * its first "=" and fails on a repeated name, and watch joins the main thread to itself, so it
 * waits until the process is stopped.
 */
package standin;

import com.torrotra.configuration.configservice.ConfigServiceStore;
import com.torrotra.configuration.configservice.ConfigServiceStoreFactory;
import com.torrotra.tenant.TenantContext;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the host program that loads this plug-in, doing the host's part and no more: reads a
 * properties file, sets the tenant named by its "example.tenant" in TenantContext, builds the store
 * with ConfigServiceStoreFactory and runs one command, printing the result.
 * Usage: PROPERTIES_FILE (get|contains|map|watch|health|set|setmap) [KEY] [VALUE | NAME=VALUE ...]
 */
public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(reader);
        }
        TenantContext.setExternalPodId(properties.getProperty("example.tenant"));
        ConfigServiceStore store = (ConfigServiceStore) new ConfigServiceStoreFactory().getImplementation(properties);
        String key = args.length > 2 ? args[2] : null;
        switch (args[1]) {
            case "get":
                System.out.println(store.getProperty(key).getValue());
                break;
            case "contains":
                System.out.println(store.containsProperty(key));
                break;
            case "map":
                System.out.println(new TreeMap<>(store.getMap(key)));
                break;
            case "set":
                store.setProperty(key, args[3]);
                System.out.println(store.getProperty(key).getValue());
                break;
            case "setmap":
                Map<String, String> map = Arrays.stream(args, 3, args.length).map(entry -> entry.split("=", 2))
                        .collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
                store.setProperty(key, map);
                System.out.println(new TreeMap<>(store.getMap(key)));
                break;
            case "watch":
                store.watchProperty(key, (name, value) -> System.out.println(name + "=" + value.getValue()));
                System.out.println("Watching " + key + "; Ctrl-C stops.");
                Thread.currentThread().join();
                break;
            case "health":
                System.out.println(store.isHealthy());
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + args[1]);
        }
        System.exit(0);
    }
}
