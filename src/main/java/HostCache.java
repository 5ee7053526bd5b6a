// Called by HttpSession after the first failed handshake has switched the
// saved host (SettingsStore.gatewayHost): starts a new handshake with it.
final class HostCache {
    static void reconnect() {
        new Thread(new HttpSession()).start();
    }
}
