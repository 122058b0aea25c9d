package unnamed;

// Plays the home-network server's part: hands runDiscovery a request and prints its answer.
public final class DiscoveryExample {
    public static void main(String[] args) {
        System.out.println(DiscoveryService.runDiscovery(args[0], args.length > 1 ? args[1] : ""));
    }
}
