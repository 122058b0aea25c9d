/*
 * Holds one reply's sender address as text and its payload bytes, both set once by
 * UdpDiscoveryClient.
 */
package unnamed;

public final class UdpReply {
    final String address;
    final byte[] data;

    UdpReply(String address, byte[] data) {
        this.address = address;
        this.data = data;
    }
}
