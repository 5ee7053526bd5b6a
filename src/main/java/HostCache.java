final class HostCache { static void clear() { } }
