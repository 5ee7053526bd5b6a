// Device memory, sent as <MA n> in the handshake.
final class DeviceInfo {
    static int memorySize = (int) Runtime.getRuntime().totalMemory();
}
